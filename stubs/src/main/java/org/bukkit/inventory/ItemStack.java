// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /**
     * Only materials ending in POTION get PotionMeta; Bukkit also gives it to tipped arrows, which
     * get plain meta here.
     */
    private ItemMeta emptyMeta() { return type.name().endsWith("POTION") ? new PotionMeta() : new ItemMeta(); }

    /** A copy of the item's meta, or null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta != null ? meta.clone() : emptyMeta(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta != null ? meta.clone() : null; return true; }
    public boolean hasItemMeta() { return meta != null && !meta.equals(emptyMeta()); }

    /** Same type and meta; the amount does not count. */
    public boolean isSimilar(ItemStack other) { return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta()); }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta != null ? meta.clone() : null;
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack other && isSimilar(other) && amount == other.amount; }
    @Override public int hashCode() { return Objects.hash(type, amount); }
    @Override public String toString() { return amount + " x " + type; }
}
