// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit;

/**
 * This stub has only a few of Bukkit's materials; the real enum has far more.
 */
public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, OAK_LOG, OAK_PLANKS, TORCH, ARROW, BREAD, APPLE, COOKED_BEEF, GOLDEN_APPLE, TRIPWIRE_HOOK, PAPER, REDSTONE, EMERALD, DIAMOND, IRON_INGOT, GLASS_BOTTLE,
    CHEST, NAME_TAG, BARRIER, CLOCK, ITEM_FRAME, BOOK, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, ENDER_PEARL(16), ENDER_EYE,
    WRITABLE_BOOK(1), POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), BOW(1), SHIELD(1), ELYTRA(1), PLAYER_HEAD, IRON_SWORD(1), DIAMOND_SWORD(1), IRON_PICKAXE(1), IRON_AXE(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1), DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1);

    private final int maxStackSize;

    Material() { this(64); }
    Material(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isAir() { return this == AIR; }
}
