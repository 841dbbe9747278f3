// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOWNESS, STRENGTH, INSTANT_HEALTH, REGENERATION, FIRE_RESISTANCE, NIGHT_VISION, INVISIBILITY, WATER_BREATHING
}
