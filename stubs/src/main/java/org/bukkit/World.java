// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public List<Player> getPlayers() { return Bukkit.getServer().getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList(); }
    /** The stand-in has no ground to drop on: it tells the console what fell. */
    public void dropItemNaturally(Location location, ItemStack item) { System.out.println("(" + item + " dropped in " + name + ")"); }
}
