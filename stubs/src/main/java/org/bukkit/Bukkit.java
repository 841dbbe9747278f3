// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static void setServer(Server server) { Bukkit.server = server; }

    public static Inventory createInventory(InventoryHolder holder, int size) { return new Inventory(holder, size, Component.text("Chest")); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }
    /**
     * Only an exact name matches here (in any letter case), unlike Bukkit, which also finds a
     * player by name prefix.
     */
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
}
