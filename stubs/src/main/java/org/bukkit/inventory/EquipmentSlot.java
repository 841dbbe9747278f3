// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
