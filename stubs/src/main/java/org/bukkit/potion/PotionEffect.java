// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.potion;

/** An effect for {@code duration} ticks at level {@code amplifier} + 1. */
public record PotionEffect(PotionEffectType type, int duration, int amplifier) {
}
