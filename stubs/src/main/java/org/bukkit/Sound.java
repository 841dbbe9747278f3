// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN, UI_BUTTON_CLICK, ITEM_BOOK_PAGE_TURN, ENTITY_VILLAGER_NO, ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP
}
