// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    /**
     * Bukkit rejects keys with characters outside a-z0-9._-/, while this stub accepts any.
     */
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }
}
