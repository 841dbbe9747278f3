// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit;

public record Location(World world) {
}
