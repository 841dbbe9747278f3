// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/** The meta of potions; the stand-in's potions carry a base type and no custom effects. */
public class PotionMeta extends ItemMeta {
    private PotionType basePotionType;

    public PotionType getBasePotionType() { return basePotionType; }
    public void setBasePotionType(PotionType type) { basePotionType = type; }
    public List<PotionEffect> getCustomEffects() { return List.of(); }

    @Override public PotionMeta clone() { return (PotionMeta) super.clone(); }
    @Override public boolean equals(Object o) { return super.equals(o) && basePotionType == ((PotionMeta) o).basePotionType; }
    @Override public int hashCode() { return Objects.hash(super.hashCode(), basePotionType); }
}
