// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.potion;

import java.util.List;

/** Base potion types with the effect each one gives (durations in ticks). */
public enum PotionType {
    /**
     * Only a few of Paper's types; no long or strong variants.
     */
    WATER(null, 0), SWIFTNESS(PotionEffectType.SPEED, 3600), STRENGTH(PotionEffectType.STRENGTH, 3600), HEALING(PotionEffectType.INSTANT_HEALTH, 1),
    REGENERATION(PotionEffectType.REGENERATION, 900), FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE, 3600), NIGHT_VISION(PotionEffectType.NIGHT_VISION, 3600),
    INVISIBILITY(PotionEffectType.INVISIBILITY, 3600), WATER_BREATHING(PotionEffectType.WATER_BREATHING, 3600);

    private final PotionEffectType effect;
    private final int duration;

    PotionType(PotionEffectType effect, int duration) { this.effect = effect; this.duration = duration; }

    public List<PotionEffect> getPotionEffects() { return effect == null ? List.of() : List.of(new PotionEffect(effect, duration, 0)); }
}
