// The stand-in server's console: the host that Paper would be, reduced to what a person needs to act as players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/** Starts the server with a plug-in jar (data in ./plugins) and reads actions, one a line, until "stop" or the end of input. */
public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-standin-server.jar <plugin jar>");
            System.exit(2);
        }
        Server server = new Server();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader())) {
            server.load(loader, new File("plugins"));
            System.out.println("Ready: join <name> [op], then <name> /kit ..., click, view, inv ... ('stop' ends)");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Input ends at the first line that trims to "stop" or at end of input; either way the
            // server is stopped.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
                try {
                    run(server, line);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
            server.stop();
        }
    }

    private static void run(Server server, String line) {
        String[] w = line.stripLeading().split("\\s+", 3);
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        // "alice click 12 right" gives w = [alice, click, "12 right"], rest "click 12 right" and
        // arg "12 right".
        String rest = line.stripLeading().substring(w[0].length()).trim(), arg = w.length > 2 ? w[2] : "";
        if (w[0].equals("join")) { server.join(w[1], arg.equals("op")); return; }
        if (w[0].equals("console")) { server.command(server.getConsoleSender(), rest); return; }
        Player player = server.getPlayer(w[0]);
        if (player == null) throw new IllegalArgumentException("no player " + w[0] + ": join <name> [op]");
        if (rest.startsWith("/")) { server.command(player, rest); return; }
        String[] a = arg.trim().split("\\s+");
        switch (w.length > 1 ? w[1] : "") {
            case "tab" -> System.out.println(server.tabComplete(player, arg));
            case "click" -> {
                // Without a second word the click is LEFT; an unknown type throws from valueOf and
                // is reported.
                if (!server.click(player, Integer.parseInt(a[0]), a.length > 1 ? ClickType.valueOf(a[1].toUpperCase()) : ClickType.LEFT)) System.out.println("(click refused)");
            }
            case "drag" -> System.out.println(server.drag(player, Arrays.stream(a).map(Integer::valueOf).collect(Collectors.toSet())) ? "(drag let through)" : "(drag refused)");
            case "close" -> server.close(player);
            case "chat" -> server.chat(player, arg);
            case "use" -> server.rightClick(player);
            case "give" -> give(player, arg.trim().split("\\s+", 4));
            case "perm" -> player.grant(arg.trim());
            case "world" -> player.setWorld(server.getWorld(arg.trim()));
            case "view" -> showView(player);
            case "inv" -> {
                show(player.getInventory());
                System.out.println("  cursor: " + (player.getItemOnCursor() == null ? "empty" : describe(player.getItemOnCursor())));
                System.out.println("  effects: " + player.getActivePotionEffects());
            }
            default -> System.out.println("verbs: join, /command, tab, click, drag, close, chat, use, give, perm, world, view, inv, stop");
        }
    }

    /** give &lt;slot|cursor&gt; &lt;MATERIAL[:POTION_TYPE]&gt; [amount] [name with &amp; colours] */
    private static void give(Player player, String[] a) {
        String[] type = a[1].toUpperCase().split(":");
        ItemStack item = new ItemStack(Material.valueOf(type[0]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
        ItemMeta meta = item.getItemMeta();
        if (a.length > 3) meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(a[3]));
        if (type.length > 1 && meta instanceof PotionMeta potion) potion.setBasePotionType(PotionType.valueOf(type[1]));
        item.setItemMeta(meta);
        if (a[0].equals("cursor")) player.setItemOnCursor(item);
        else player.getInventory().setItem(Integer.parseInt(a[0]), item);
    }

    private static void showView(Player player) {
        if (player.getOpenInventory() == null) { System.out.println("(no chest open)"); return; }
        Inventory top = player.getOpenInventory().getTopInventory();
        System.out.println("\"" + plain(player.getOpenInventory().title()) + "\", " + top.getSize() + " slots (raw slots " + top.getSize() + "+ are the player's 0-35):");
        show(top);
    }

    /** Each item with its slot, name and lore; blank-named panes are only counted. */
    private static void show(Inventory inventory) {
        int panes = 0;
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null) continue;
            // Items whose display name renders blank are only counted.
            if (item.getItemMeta().hasDisplayName() && plain(item.getItemMeta().displayName()).isBlank()) panes++;
            else System.out.println("  " + i + ": " + describe(item));
        }
        if (panes > 0) System.out.println("  and " + panes + " blank panes");
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        StringBuilder text = new StringBuilder(item.getType().name());
        if (meta instanceof PotionMeta potion && potion.getBasePotionType() != null) text.append(':').append(potion.getBasePotionType());
        text.append(" x").append(item.getAmount());
        if (meta.hasDisplayName()) text.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta.lore() != null) for (Component line : meta.lore()) text.append(" | ").append(plain(line));
        return text.toString();
    }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }
}
