// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

/** 41 slots: 0-35 storage (0 is the main hand), 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off-hand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(null, 41, Component.text("Inventory")); }

    @Override protected int storageSize() { return 36; }

    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }
    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
    public ItemStack getItemInMainHand() { return getItem(0); }
    public ItemStack getItemInOffHand() { return getItem(40); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public ItemStack getBoots() { return getItem(36); }
    public void setBoots(ItemStack item) { setItem(36, item); }
    public ItemStack getLeggings() { return getItem(37); }
    public void setLeggings(ItemStack item) { setItem(37, item); }
    public ItemStack getChestplate() { return getItem(38); }
    public void setChestplate(ItemStack item) { setItem(38, item); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack item) { setItem(39, item); }
}
