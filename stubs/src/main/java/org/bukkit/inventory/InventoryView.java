// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** A chest open on a player's screen: raw slots count the top inventory first, then the player's 36 storage slots. */
public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) { this.top = top; this.player = player; }

    public Inventory getTopInventory() { return top; }
    public PlayerInventory getBottomInventory() { return player.getInventory(); }
    public Player getPlayer() { return player; }
    public Component title() { return top.title(); }
}
