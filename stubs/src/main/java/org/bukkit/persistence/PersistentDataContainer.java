// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Values by key, kept in memory. */
public class PersistentDataContainer implements Cloneable {
    private HashMap<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value stored under another type gives null here, where Bukkit throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    public void remove(NamespacedKey key) { values.remove(key); }

    @SuppressWarnings("unchecked")
    @Override public PersistentDataContainer clone() {
        try {
            PersistentDataContainer copy = (PersistentDataContainer) super.clone();
            copy.values = (HashMap<NamespacedKey, Object>) values.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer other && values.equals(other.values); }
    @Override public int hashCode() { return values.hashCode(); }
}
