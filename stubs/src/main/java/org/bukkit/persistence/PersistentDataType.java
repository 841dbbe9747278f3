// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.persistence;

/** The kind of a value kept in a PersistentDataContainer. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Long, Long> LONG = () -> Long.class;
    PersistentDataType<String, String> STRING = () -> String.class;

    /**
     * Unlike Bukkit, no primitive type or value conversion.
     */
    Class<C> getComplexType();
}
