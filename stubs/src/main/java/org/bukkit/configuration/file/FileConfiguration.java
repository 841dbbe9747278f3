// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Settings by dotted path, kept in a YAML file through SnakeYAML; sections are FileConfigurations too.
 * An ItemStack is written as a map marked {@code ==} with its type, amount, display name and lore (as JSON) and potion type.
 */
public class FileConfiguration {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private final Map<String, Object> values = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public static FileConfiguration load(Reader reader) {
        Object root = new Yaml().load(reader);
        return root instanceof Map ? (FileConfiguration) fromYaml(root) : new FileConfiguration();
    }

    /** The file's settings; none when there is no file. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(toYaml(this), writer);
        }
    }

    /** Where a path is not set here, it is read from the defaults. */
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    private Object find(String path) {
        FileConfiguration section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1 && section != null; i++) section = section.values.get(keys[i]) instanceof FileConfiguration child ? child : null;
        return section == null ? null : section.values.get(keys[keys.length - 1]);
    }

    public Object get(String path) {
        Object value = find(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** Sets a value, making the sections on its path; null removes it. */
    public void set(String path, Object value) {
        FileConfiguration section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.values.get(keys[i]);
            if (!(child instanceof FileConfiguration)) {
                if (value == null) return;
                child = new FileConfiguration();
                section.values.put(keys[i], child);
            }
            section = (FileConfiguration) child;
        }
        if (value == null) section.values.remove(keys[keys.length - 1]);
        else section.values.put(keys[keys.length - 1], value);
    }

    public boolean isSet(String path) { return find(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof FileConfiguration; }
    public FileConfiguration getConfigurationSection(String path) { return get(path) instanceof FileConfiguration section ? section : null; }
    /** The keys directly under this section (the stand-in does not list deeper ones). */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof FileConfiguration ? def : value.toString();
    }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        // Every non-null element becomes its toString here, maps and sections included, whereas
        // Bukkit keeps only strings and primitive values.
        return list == null ? new ArrayList<>() : list.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toCollection(ArrayList::new));
    }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack item ? item : null; }

    private static Object toYaml(Object value) {
        if (value instanceof FileConfiguration section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.values.forEach((key, child) -> map.put(key, toYaml(child)));
            return map;
        }
        if (value instanceof List<?> list) return list.stream().map(FileConfiguration::toYaml).toList();
        if (!(value instanceof ItemStack item)) return value;
        // Written flat, with the name, lore and potion beside type and amount; a real server's
        // ItemStack map instead carries a data version and puts the meta in its own nested map.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "org.bukkit.inventory.ItemStack");
        map.put("type", item.getType().name());
        map.put("amount", item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) map.put("name", JSON.serialize(meta.displayName()));
        if (meta != null && meta.lore() != null) map.put("lore", meta.lore().stream().map(JSON::serialize).toList());
        if (meta instanceof PotionMeta potion && potion.getBasePotionType() != null) map.put("potion", potion.getBasePotionType().name());
        return map;
    }

    private static Object fromYaml(Object value) {
        // A map inside a list becomes a section here unless it is marked ==; Bukkit leaves such
        // maps as plain maps.
        if (value instanceof List<?> list) return list.stream().map(FileConfiguration::fromYaml).collect(Collectors.toCollection(ArrayList::new));
        if (!(value instanceof Map<?, ?> map)) return value;
        if (!map.containsKey("==")) {
            FileConfiguration section = new FileConfiguration();
            map.forEach((key, child) -> section.values.put(String.valueOf(key), fromYaml(child)));
            return section;
        }
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), map.get("amount") instanceof Integer amount ? amount : 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        if (map.get("name") instanceof String name) meta.displayName(JSON.deserialize(name));
        if (map.get("lore") instanceof List<?> lore) meta.lore(lore.stream().map(line -> JSON.deserialize(String.valueOf(line))).toList());
        if (meta instanceof PotionMeta potion && map.get("potion") instanceof String type) potion.setBasePotionType(PotionType.valueOf(type));
        item.setItemMeta(meta);
        return item;
    }
}
