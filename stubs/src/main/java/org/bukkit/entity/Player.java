// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;

/** A player at the stand-in's console: what it is told, hears and gets is kept and printed after its name. */
public class Player implements HumanEntity {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<String> messages = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<PotionEffect> effects = new ArrayList<>();
    private World world;
    private ItemStack cursor;
    private InventoryView view;

    public Player(String name, boolean op, World world) {
        this.name = name; this.op = op; this.world = world;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public World getWorld() { return world; }
    /** Moves the player to another world. */
    public void setWorld(World world) { this.world = world; }
    public Location getLocation() { return new Location(world); }

    /**
     * An op has every permission and anyone else only those granted; Bukkit instead applies each
     * permission's declared default, so ops can lack some and non-ops hold others.
     */
    @Override public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
    /** Gives the player a permission, as a permissions plug-in would. */
    public void grant(String permission) { permissions.add(permission); }

    private void print(String text) { System.out.println("[" + name + "] " + text); }

    @Override public void sendMessage(Component message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
        print(messages.get(messages.size() - 1));
    }
    public List<String> getMessages() { return messages; }
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound + " " + volume + " " + pitch);
        print("hears " + sounds.get(sounds.size() - 1));
    }
    public List<String> getSounds() { return sounds; }
    public boolean addPotionEffect(PotionEffect effect) { effects.add(effect); print("gets " + effect); return true; }
    public List<PotionEffect> getActivePotionEffects() { return effects; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public PlayerInventory getInventory() { return inventory; }
    /**
     * Does nothing here; on a server it resends the inventory to the client.
     */
    public void updateInventory() {}
    /**
     * An empty cursor gives null here, where Paper returns an air stack.
     */
    public ItemStack getItemOnCursor() { return cursor == null || cursor.getType().isAir() || cursor.getAmount() <= 0 ? null : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }

    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(inventory, this);
        print("opens \"" + PlainTextComponentSerializer.plainText().serialize(inventory.title()) + "\"");
        return view;
    }

    public void closeInventory() {
        InventoryView closed = view;
        if (closed == null) return;
        view = null;
        Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(closed));
    }
}
