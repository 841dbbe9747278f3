// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) { super(view); this.rawSlots = rawSlots; }

    public Set<Integer> getRawSlots() { return rawSlots; }
}
