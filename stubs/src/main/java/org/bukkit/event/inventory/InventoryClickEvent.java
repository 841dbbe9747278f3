// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    /** The action is the one the click type makes with the cursor and the clicked slot as they are now. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view); this.rawSlot = rawSlot; this.click = click;
        ItemStack current = getCurrentItem(), cursor = getCursor();
        this.action = switch (click) {
            case SHIFT_LEFT, SHIFT_RIGHT -> InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case NUMBER_KEY -> InventoryAction.HOTBAR_SWAP;
            case DOUBLE_CLICK -> InventoryAction.COLLECT_TO_CURSOR;
            case MIDDLE -> InventoryAction.CLONE_STACK;
            case DROP -> InventoryAction.DROP_ONE_SLOT;
            case CONTROL_DROP -> InventoryAction.DROP_ALL_SLOT;
            default -> rawSlot < 0 ? (cursor == null ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_CURSOR)
                : cursor == null ? (current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                : current == null || current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        };
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    /** The top inventory for raw slots below its size, the player's inventory above; null outside (-999). */
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : rawSlot < getInventory().getSize() ? getInventory() : getView().getBottomInventory(); }
    public int getSlot() { return rawSlot < getInventory().getSize() ? rawSlot : rawSlot - getInventory().getSize(); }
    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : getClickedInventory().getItem(getSlot()); }
    public ItemStack getCursor() { return getView().getPlayer().getItemOnCursor(); }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
}
