// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }
    public List<Component> lore() { return lore; }
    public void lore(List<? extends Component> lines) { lore = lines != null ? List.copyOf(lines) : null; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            // Persistent data is cloned separately because the shallow copy from super.clone would
            // otherwise share one container with the original.
            copy.data = data.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && data.equals(m.data);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore); }
}
