// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) { this.holder = holder; this.items = new ItemStack[size]; this.title = title; }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public Component title() { return title; }

    /** The live stack in a slot; null when the slot is empty, holds air or a stack used up to 0. */
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    /**
     * Keeps the given stack itself, so later changes to it show in the slot, while Bukkit's
     * inventories store a copy.
     */
    public void setItem(int index, ItemStack item) { items[index] = item; }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) contents[i] = getItem(i);
        return contents;
    }

    /** The slots that addItem fills. */
    protected int storageSize() { return items.length; }

    /** Tops up similar stacks to their stack size, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            // A null stack throws NullPointerException here, while Bukkit rejects it with
            // IllegalArgumentException.
            ItemStack stack = stacks[n];
            int amount = stack.getAmount(), max = stack.getType().getMaxStackSize();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack item = getItem(i);
                if (item != null && item.isSimilar(stack) && item.getAmount() < max) {
                    int put = Math.min(amount, max - item.getAmount());
                    item.setAmount(item.getAmount() + put);
                    amount -= put;
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack item = stack.clone();
                item.setAmount(Math.min(amount, max));
                setItem(i, item);
                amount -= item.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }
}
