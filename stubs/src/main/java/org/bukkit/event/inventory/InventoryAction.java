// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, HOTBAR_MOVE_AND_READD, COLLECT_TO_CURSOR, CLONE_STACK, DROP_ALL_CURSOR, DROP_ONE_SLOT, DROP_ALL_SLOT
}
