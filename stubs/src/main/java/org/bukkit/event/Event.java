// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.event;

/** Base of the stand-in's events; any of them can be cancelled. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
