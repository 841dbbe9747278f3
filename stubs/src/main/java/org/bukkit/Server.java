// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: loads one plug-in through its plugin.yml, keeps players and worlds, and carries out what the players do.
 * Each action ends with a tick that runs the tasks it scheduled.
 */
public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { System.out.println("[CONSOLE] " + PlainTextComponentSerializer.plainText().serialize(message)); }
    };
    private JavaPlugin plugin;

    public Server() { Bukkit.setServer(this); }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public Player getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public List<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public World getWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** Reads plugin.yml through the loader, registers its commands and aliases, creates its main class with the data folder pluginsFolder/name and enables it. */
    public void load(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("no plugin.yml");
            description = new Yaml().load(in);
        }
        if (description.get("commands") instanceof Map<?, ?> declared) declared.forEach((name, options) -> {
            PluginCommand command = new PluginCommand(name.toString());
            commands.put(command.getName(), command);
            if (options instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> aliases) aliases.forEach(alias -> commands.put(alias.toString(), command));
        });
        String name = description.get("name").toString();
        plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugin.onEnable();
        scheduler.tick();
    }

    public void stop() {
        plugin.onDisable();
        scheduler.tick();
    }

    /** A player joins in the world "world"; an op has every permission. */
    public Player join(String name, boolean op) {
        Player player = new Player(name, op, getWorld("world"));
        players.put(name.toLowerCase(Locale.ROOT), player);
        return player;
    }

    /** Runs a typed command line such as "/kit create pvp". */
    public void command(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage(Component.text("Unknown command: /" + words[0]));
        else command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        scheduler.tick();
    }

    /** What the tab completer offers for a partly typed line; a line that ends in a space asks for the next word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> offered = command == null ? null : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return offered != null ? offered : List.of();
    }

    private InventoryView view(Player player) {
        if (player.getOpenInventory() == null) throw new IllegalStateException(player.getName() + " has no chest open");
        return player.getOpenInventory();
    }

    /**
     * Clicks a raw slot of the open view (-999: outside it). Unless a handler cancels it, a left click swaps the cursor
     * with the slot, or tops up a similar stack. Returns whether the click was let through.
     */
    public boolean click(Player player, int rawSlot, ClickType click) {
        InventoryView view = view(player);
        if (rawSlot != -999 && (rawSlot < 0 || rawSlot >= view.getTopInventory().getSize() + 36)) throw new IllegalArgumentException("no raw slot " + rawSlot);
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && click == ClickType.LEFT && event.getClickedInventory() != null) {
            ItemStack current = event.getCurrentItem(), cursor = player.getItemOnCursor();
            if (current != null && current.isSimilar(cursor)) {
                int put = Math.min(cursor.getAmount(), current.getType().getMaxStackSize() - current.getAmount());
                current.setAmount(current.getAmount() + put);
                cursor.setAmount(cursor.getAmount() - put);
            } else {
                event.getClickedInventory().setItem(event.getSlot(), cursor);
                player.setItemOnCursor(current);
            }
        }
        scheduler.tick();
        return !event.isCancelled();
    }

    /** Drags the cursor over raw slots of the open view; returns whether the drag was let through. */
    public boolean drag(Player player, Set<Integer> rawSlots) {
        InventoryDragEvent event = new InventoryDragEvent(view(player), rawSlots);
        pluginManager.callEvent(event);
        scheduler.tick();
        return !event.isCancelled();
    }

    public void close(Player player) {
        player.closeInventory();
        scheduler.tick();
    }

    /** A chat line: printed to everyone unless a handler cancels it. */
    public void chat(Player player, String message) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(message));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) System.out.println("<" + player.getName() + "> " + message);
        scheduler.tick();
    }

    /** Right-clicks the air with the item in the main hand (storage slot 0). */
    public void rightClick(Player player) {
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand()));
        scheduler.tick();
    }
}
