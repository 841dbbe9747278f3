// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.event;

/** Handlers are called from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
