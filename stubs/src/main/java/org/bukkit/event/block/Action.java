// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_AIR, RIGHT_CLICK_AIR;

    public boolean isRightClick() { return this == RIGHT_CLICK_AIR; }
}
