/*
 * Runs a kit plugin on a Paper server: admins capture their own inventory as a named kit and tune
 * it through chest menus, and players claim kits from a menu or by right-clicking a configured
 * claim item. Kit definitions live in the kits map, which is loaded from and written back to the
 * plugin config under "kits". Per-player cooldowns are stored in each player's persistent data
 * container as an expiry time in milliseconds, and personal layouts are stored in the config under
 * "playerdata". Each menu is tagged by its own InventoryHolder subclass, so the drag, click and
 * close handlers choose their behaviour by checking the holder type. Both claim entry points check
 * permission, then cooldown, then a simulated space check before giveKitItems runs and a new
 * cooldown is stamped; both use getMergedLayout to apply the player's saved arrangement.
 */
package com.brisaTor.AceKits;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves as the plugin, the event listener, the command executor and the tab
 * completer; onEnable registers this same object for every role.
 */
@SuppressWarnings("removal")
public class AceKits extends JavaPlugin implements Listener, CommandExecutor, org.bukkit.command.TabCompleter {

    // Using concurrent map for thread-safety during async saves
    private final Map<String, Kit> kits = new ConcurrentHashMap<>();
    /**
     * Players who clicked the rename button, mapped to the id of the kit being renamed. onChat
     * removes the entry on that player's next chat message, so each click allows exactly one
     * rename.
     */
    private final Map<UUID, String> renamingPlayers = new ConcurrentHashMap<>();
    /**
     * Players who left-clicked the lore button, mapped to the kit id. onChat removes the entry on
     * the next message, which either appends one lore line or, if it reads cancel, changes
     * nothing.
     */
    private final Map<UUID, String> editingLorePlayers = new ConcurrentHashMap<>();

    // Configurable Settings
    private boolean perWorldKits;
    /**
     * Raw "Name;Volume;Pitch" strings that playSound parses each time a sound plays. A value of
     * none, an empty value or a null value silences that sound.
     */
    private String soundGuiOpen, soundGuiClick, soundSuccess, soundError, soundSave;

    /**
     * Loads the general configuration settings like sounds and world-specific mechanics.
     *
     * <p>Sound format is "SoundName;Volume;Pitch". The values are cached in fields.</p>
     */
    private void loadConfigOptions() {
        // Every lookup has a default, so a missing key falls back to the built-in value. This runs
        // at enable and again in the reload subcommand after reloadConfig, so the cached values
        // follow the file on disk.
        perWorldKits = getConfig().getBoolean("settings.per-world-kits", false);
        soundGuiOpen = getConfig().getString("sounds.gui-open", "ITEM_BOOK_PAGE_TURN;0.5;1.2");
        soundGuiClick = getConfig().getString("sounds.gui-click", "UI_BUTTON_CLICK;0.5;1.5");
        soundSuccess = getConfig().getString("sounds.success", "ENTITY_PLAYER_LEVELUP;0.5;1.5");
        soundError = getConfig().getString("sounds.error", "ENTITY_VILLAGER_NO;0.5;1.0");
        soundSave = getConfig().getString("sounds.save", "ENTITY_EXPERIENCE_ORB_PICKUP;0.5;1.2");
    }

    @Override
    public void onEnable() {
        // The default config must be written before loadConfigOptions and loadKits read it, so
        // that a first start sees the bundled settings. Kits are loaded before listeners and
        // commands are bound, so no event sees an empty map.
        saveDefaultConfig();
        loadConfigOptions();
        loadKits();
        getServer().getPluginManager().registerEvents(this, this);
        // Binds to kit if the plugin declares it, and otherwise to acekits. If neither is
        // declared, no command opens a menu, but the listeners registered above still handle claim
        // items and any open menus.
        if (getCommand("kit") != null) {
            getCommand("kit").setExecutor(this);
            getCommand("kit").setTabCompleter(this);
        } else if (getCommand("acekits") != null) {
            getCommand("acekits").setExecutor(this);
            getCommand("acekits").setTabCompleter(this);
        }
        getLogger().info("AceKits has been enabled successfully! (Optimized for PaperMC)");
    }

    @Override
    public void onDisable() {
        // Writes the in-memory kits back into the config and saves the file, so kit changes not
        // yet written reach disk at shutdown.
        saveKits();
        getLogger().info("AceKits has been disabled.");
    }

    // --- Data Models ---
    public static class Kit {
        /**
         * Key in the kits map and name of the config section. The create command lowercases it. It
         * also forms the permission acekits.kit.<id> and, after filtering, the name of the
         * cooldown key.
         */
        String id;
        /**
         * Text with legacy & colour codes, rendered through color(). The rename flow in onChat
         * replaces it with the player's plain chat text.
         */
        String displayName;
        String world; // The world this kit belongs to
        /**
         * Seconds between claims. Claims multiply it by 1000 to stamp an expiry in milliseconds,
         * and the edit menu clamps it to zero or more.
         */
        int cooldown;
        boolean requiresPermission;
        /**
         * Gates the modify subcommand: openModifyGUI refuses to open a personal layout menu for a
         * kit where this is false.
         */
        boolean allowModify;
        /**
         * Hidden kits are skipped in the kit menu and the slot picker, but onPlayerInteract does
         * not check this flag, so a claim item still works for a hidden kit.
         */
        boolean hidden;
        boolean applyPotionEffects;
        /**
         * openKitGUI treats any value outside the menu's size as it treats -1, and appends the
         * icon to the first free slot.
         */
        int slot; // -1 for auto (append to end), 0-53 for specific slot
        /**
         * Armor follows getArmorContents order, so index 36 holds boots and 39 holds the helmet.
         * getMergedLayout, the preview and the item editor all rely on this order.
         */
        ItemStack[] items; // 41 slots (0-35 storage, 36-39 armor, 40 offhand)
        ItemStack displayItem;
        /**
         * Matched with isSimilar in onPlayerInteract, which ignores stack size but compares type
         * and meta. The edit menu stores it with an amount of 1.
         */
        ItemStack claimItem; // Optional item that claims the kit on right-click
        /**
         * Lines may contain %cooldown%, which createKitDisplayItem replaces with that player's
         * remaining time each time the kit menu is built.
         */
        java.util.List<String> displayLore; // Custom lore for the GUI button

        /**
         * Clones the display and claim items and copies the lore list, but keeps the items array
         * as passed, so later writes to that array change the kit. A null lore gets a four-line
         * default from Arrays.asList, which is fixed-size; the lore editors therefore copy it into
         * a new ArrayList before adding or removing lines.
         */
        public Kit(String id, String displayName, String world, int cooldown, boolean requiresPermission, boolean allowModify, boolean hidden, boolean applyPotionEffects, int slot, ItemStack[] items, ItemStack displayItem, ItemStack claimItem, java.util.List<String> displayLore) {
            this.id = id; this.displayName = displayName; this.world = world; this.cooldown = cooldown;
            this.requiresPermission = requiresPermission; this.allowModify = allowModify; this.hidden = hidden; this.applyPotionEffects = applyPotionEffects; this.slot = slot; this.items = items;
            // A null display item becomes a plain chest, so later code can call clone() and
            // getItemMeta() on displayItem without a null check.
            this.displayItem = displayItem != null ? displayItem.clone() : new ItemStack(Material.CHEST);
            this.claimItem = claimItem != null ? claimItem.clone() : null;
            this.displayLore = displayLore != null ? new java.util.ArrayList<>(displayLore) : java.util.Arrays.asList("&e%cooldown%", "", "&aClick to claim!", "&bRight-Click to preview!");
        }
    }

    // --- Config Loading/Saving ---
    private Component getMessage(String path, String... replacements) {
        // Looks up messages.<path> and treats the replacements as name/value pairs, each name
        // wrapped in braces. For example, ("kit-created", "kit", "pvp", "world", "world_nether")
        // turns {kit} into pvp and {world} into world_nether. A trailing name without a value is
        // skipped, and a missing message returns a visible red placeholder instead of null.
        String msg = getConfig().getString("messages." + path);
        if (msg == null) return color("&cMessage not found: " + path);
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                msg = msg.replace("{" + replacements[i] + "}", replacements[i + 1]);
            }
        }
        return color(msg);
    }

    /**
     * Rebuilds every Kit from the kits section and fills absent fields with defaults: the display
     * name falls back to the key, the world to "world", the cooldown to 3600 seconds, the slot to
     * -1, and every flag to false.
     */
    private void loadKits() {
        // Clear the map before loading to prevent ghost kits on reload
        kits.clear();
        if (!getConfig().isConfigurationSection("kits")) return;
        for (String key : getConfig().getConfigurationSection("kits").getKeys(false)) {
            String path = "kits." + key;
            String displayName = getConfig().getString(path + ".displayName", key);
            String world = getConfig().getString(path + ".world", "world"); // Default to 'world' if missing
            int cooldown = getConfig().getInt(path + ".cooldown", 3600);
            boolean reqPerm = getConfig().getBoolean(path + ".requiresPermission", false);
            boolean allowModify = getConfig().getBoolean(path + ".allowModify", false);
            boolean hidden = getConfig().getBoolean(path + ".hidden", false);
            boolean applyPotionEffects = getConfig().getBoolean(path + ".applyPotionEffects", false);
            int slot = getConfig().getInt(path + ".slot", -1);
            
            // Reads the raw list rather than a typed one, so each entry keeps its position. An
            // entry that does not parse as an ItemStack becomes an empty slot instead of shifting
            // later items into the wrong index.
            java.util.List<?> rawList = getConfig().getList(path + ".items");
            java.util.List<ItemStack> validItems = new java.util.ArrayList<>();
            if (rawList != null) {
                for (Object obj : rawList) {
                    if (obj instanceof ItemStack parsed) {
                        // AIR entries become empty slots
                        validItems.add(parsed.getType().isAir() ? null : parsed);
                    } else {
                        validItems.add(null);
                    }
                }
            }
            // Pad to 41 slots if shortened
            while (validItems.size() < 41) validItems.add(null);
            
            ItemStack[] items = validItems.toArray(new ItemStack[0]);

            ItemStack displayItem = getConfig().getItemStack(path + ".displayItem");
            if (displayItem == null) displayItem = new ItemStack(Material.CHEST);

            ItemStack claimItem = getConfig().getItemStack(path + ".claimItem"); // Can be null

            // getStringList returns an empty list both for a missing path and for an empty one, so
            // isSet tells the two apart. An explicitly empty lore stays empty; only an absent lore
            // falls back to the constructor's default.
            java.util.List<String> displayLore = getConfig().getStringList(path + ".displayLore");
            if (displayLore.isEmpty() && !getConfig().isSet(path + ".displayLore")) {
                displayLore = null; // Pass null to let the constructor apply defaults
            }
            // The map key is the config key exactly as written, with no lowercasing.
            kits.put(key, new Kit(key, displayName, world, cooldown, reqPerm, allowModify, hidden, applyPotionEffects, slot, items, displayItem, claimItem, displayLore));
        }
    }

    private void saveKits() {
        // Clears the whole kits section first, so kits removed from the map also disappear from
        // the file. Sections such as playerdata and messages are left untouched. Menu actions call
        // this on the main thread; onChat schedules it as an asynchronous task.
        getConfig().set("kits", null);
        for (Kit kit : kits.values()) {
            String path = "kits." + kit.id;
            getConfig().set(path + ".displayName", kit.displayName);
            getConfig().set(path + ".world", kit.world); // Save the world
            getConfig().set(path + ".cooldown", kit.cooldown);
            getConfig().set(path + ".requiresPermission", kit.requiresPermission);
            getConfig().set(path + ".allowModify", kit.allowModify);
            getConfig().set(path + ".hidden", kit.hidden);
            getConfig().set(path + ".applyPotionEffects", kit.applyPotionEffects);
            getConfig().set(path + ".slot", kit.slot);
            
            // Clone items and store empty slots as AIR
            java.util.List<ItemStack> saveItems = new java.util.ArrayList<>();
            // Empty slots are written as AIR so that every item keeps its index; loadKits reads
            // the list back by position and turns AIR into null again.
            for (ItemStack item : kit.items) {
                saveItems.add(item != null ? item.clone() : new ItemStack(Material.AIR));
            }
            getConfig().set(path + ".items", saveItems);
            
            getConfig().set(path + ".displayItem", kit.displayItem);
            getConfig().set(path + ".claimItem", kit.claimItem);
            getConfig().set(path + ".displayLore", kit.displayLore);
        }
        // Writes the entire config file, so any playerdata or other pending config changes are
        // saved along with the kits.
        saveConfig();
    }

    // --- Command Handling ---
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Every subcommand needs a player, because each one either opens a menu or reads the
        // sender's inventory or world.
        if (!(sender instanceof Player player)) { sender.sendMessage(getMessage("player-only")); return true; }
        // A bare command opens the claim menu, and no permission is checked for it.
        if (args.length == 0) { openKitGUI(player); return true; }

        // Subcommands are matched case-insensitively, and each kit-name argument is lowercased
        // before the map lookup.
        String subCommand = args[0].toLowerCase();
        
        // modify is handled before the admin permission check, so any player can use it;
        // openModifyGUI then refuses kits that do not allow modification.
        if (subCommand.equals("modify")) {
            if (args.length < 2) { player.sendMessage(getMessage("modify-usage")); return true; }
            String modifyName = args[1].toLowerCase();
            Kit kitToModify = kits.get(modifyName);
            if (kitToModify == null) { player.sendMessage(getMessage("kit-not-found")); return true; }
            openModifyGUI(player, kitToModify);
            return true;
        }

        // Every subcommand below this point, including unknown ones, needs acekits.admin; without
        // it the player gets only the no-permission message.
        if (!player.hasPermission("acekits.admin")) { player.sendMessage(getMessage("no-permission")); return true; }

        switch (subCommand) {
            case "create" -> {
                if (args.length < 2) { player.sendMessage(getMessage("create-usage")); return true; }
                String name = args[1].toLowerCase();
                if (kits.containsKey(name)) { player.sendMessage(getMessage("kit-already-exists", "kit", name)); return true; }
                
                // Copies the admin's current inventory into the 41-slot layout: storage into 0-35,
                // armor into 36-39 in getArmorContents order and the offhand into 40. Clones keep
                // later changes to the admin's own items from reaching the kit.
                ItemStack[] contents = new ItemStack[41];
                ItemStack[] storage = player.getInventory().getStorageContents();
                ItemStack[] armor = player.getInventory().getArmorContents();
                ItemStack offhand = player.getInventory().getItemInOffHand();
                
                for (int i = 0; i < storage.length; i++) contents[i] = storage[i] != null ? storage[i].clone() : null;
                for (int i = 0; i < armor.length; i++) contents[36 + i] = armor[i] != null ? armor[i].clone() : null;
                contents[40] = offhand != null ? offhand.clone() : null;
                
                // A new kit takes the admin's current world, a 3600-second cooldown, every flag
                // off, automatic slot placement, a chest icon, no claim item and the default lore.
                Kit newKit = new Kit(name, name, player.getWorld().getName(), 3600, false, false, false, false, -1, contents, new ItemStack(Material.CHEST), null, null);
                kits.put(name, newKit);
                // Saved before the edit menu opens, so the kit is on disk even if the admin closes
                // the menu without changing anything.
                saveKits();
                player.sendMessage(getMessage("kit-created", "kit", name, "world", player.getWorld().getName()));
                openEditGUI(player, newKit);
            }
            case "edit" -> {
                if (args.length < 2) { player.sendMessage(getMessage("edit-usage")); return true; }
                String editName = args[1].toLowerCase();
                Kit kitToEdit = kits.get(editName);
                if (kitToEdit == null) { player.sendMessage(getMessage("kit-not-found")); return true; }
                openEditGUI(player, kitToEdit);
            }
            case "delete" -> {
                if (args.length < 2) { player.sendMessage(getMessage("delete-usage")); return true; }
                String deleteName = args[1].toLowerCase();
                if (!kits.containsKey(deleteName)) { player.sendMessage(getMessage("kit-not-found")); return true; }
                // Drops only this kit's config section and saves, rather than rewriting all kits.
                // Any playerdata layouts for the kit stay in the config.
                kits.remove(deleteName);
                getConfig().set("kits." + deleteName, null);
                saveConfig();
                player.sendMessage(getMessage("kit-deleted", "kit", deleteName));
            }
            case "reload" -> {
                // reloadConfig must run first so that both loaders read the file from disk.
                // loadKits clears the map, so in-memory kit changes not yet saved are replaced by
                // the file's contents.
                reloadConfig();
                loadConfigOptions(); // Reload sound and world settings
                loadKits();
                player.sendMessage(getMessage("plugin-reloaded"));
            }
            case "reset" -> {
                if (args.length < 3) { player.sendMessage(getMessage("reset-usage")); return true; }
                String kitName = args[1].toLowerCase();
                Kit targetKit = kits.get(kitName);
                if (targetKit == null) { player.sendMessage(getMessage("kit-not-found")); return true; }

                String target = args[2];
                // Builds the same key as the claim paths: the id is lowercased, then every
                // character outside a-z, 0-9, slash, dot, underscore and hyphen is dropped. For
                // example, an id of "PvP Kit!" gives cooldown_pvpkit.
                NamespacedKey cdKey = new NamespacedKey(this, "cooldown_" + targetKit.id.toLowerCase().replaceAll("[^a-z0-9/._-]", ""));

                // The * target clears the key only for players in the sender's current world. The
                // count reported is the number of those players, whether or not each one had a
                // cooldown.
                if (target.equals("*")) {
                    int count = 0;
                    for (Player p : player.getWorld().getPlayers()) {
                        p.getPersistentDataContainer().remove(cdKey);
                        count++;
                    }
                    player.sendMessage(getMessage("reset-all", "kit", targetKit.displayName, "count", String.valueOf(count)));
                } else {
                    // Bukkit.getPlayer looks only at online players, so a player who is offline
                    // gets the not-found message and keeps their cooldown.
                    Player p = Bukkit.getPlayer(target);
                    if (p != null) {
                        p.getPersistentDataContainer().remove(cdKey);
                        player.sendMessage(getMessage("reset-player", "kit", targetKit.displayName, "player", p.getName()));
                    } else {
                        player.sendMessage(getMessage("player-not-found"));
                    }
                }
            }
            default -> player.sendMessage(getMessage("unknown-command"));
        }
        return true;
    }

    @Override
    @Nullable
    @SuppressWarnings("deprecation")
    public java.util.List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Suggests subcommands by permission for the first argument, kit ids for the second, and *
        // plus online player names for the third argument of reset. copyPartialMatches keeps only
        // the entries that start with what has been typed, ignoring case.
        java.util.List<String> completions = new java.util.ArrayList<>();
        if (args.length == 1) {
            if (sender.hasPermission("acekits.admin")) {
                completions.addAll(java.util.Arrays.asList("create", "edit", "delete", "reset", "modify", "reload"));
            } else {
                completions.add("modify");
            }
            return org.bukkit.util.StringUtil.copyPartialMatches(args[0], completions, new java.util.ArrayList<>());
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // create is left out here because it takes a new name, not an existing kit id.
            if (sub.equals("edit") || sub.equals("delete") || sub.equals("reset") || sub.equals("modify")) {
                completions.addAll(kits.keySet());
                return org.bukkit.util.StringUtil.copyPartialMatches(args[1], completions, new java.util.ArrayList<>());
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("reset")) {
            completions.add("*");
            for (Player p : Bukkit.getOnlinePlayers()) {
                completions.add(p.getName());
            }
            return org.bukkit.util.StringUtil.copyPartialMatches(args[2], completions, new java.util.ArrayList<>());
        }
        // Other positions return an empty list rather than null; a null would make Bukkit suggest
        // player names.
        return completions;
    }

    // --- Custom Inventory Holders ---
    private static class SlotPickerGUIHolder implements InventoryHolder {
        private final Inventory inventory;
        public final Kit kit;
        /**
         * The holder creates its own inventory with itself as holder, so getHolder() on that
         * inventory identifies the slot picker and gives back the kit it was opened for.
         */
        public SlotPickerGUIHolder(Kit kit) { this.kit = kit; this.inventory = Bukkit.createInventory(this, 54, Component.text("Pick a slot for: " + kit.id)); }
        @Override public @NotNull Inventory getInventory() { return inventory; }
    }

    /**
     * Holds no kit, because the claim menu identifies each kit from the kit_id tag that
     * createKitDisplayItem writes into the icon.
     */
    private static class KitGUIHolder implements InventoryHolder {
        private final Inventory inventory = Bukkit.createInventory(this, 54, Component.text("Available Kits"));
        @Override public @NotNull Inventory getInventory() { return inventory; }
    }
    private static class EditGUIHolder implements InventoryHolder {
        private final Inventory inventory;
        public final Kit kit;
        /**
         * The edit menu is 45 slots, and its buttons sit at fixed indexes that the edit branch of
         * onInventoryClick matches by slot number.
         */
        public EditGUIHolder(Kit kit) { this.kit = kit; this.inventory = Bukkit.createInventory(this, 45, Component.text("Editing Kit: " + kit.id)); }
        @Override public @NotNull Inventory getInventory() { return inventory; }
    }
    private static class KitPreviewGUIHolder implements InventoryHolder {
        private final Inventory inventory;
        /**
         * Keeps no reference to the kit, because every click in the preview is cancelled and
         * closing it only reopens the kit menu.
         */
        public KitPreviewGUIHolder(Kit kit) { this.inventory = Bukkit.createInventory(this, 54, Component.text("Preview: " + kit.id)); }
        @Override public @NotNull Inventory getInventory() { return inventory; }
    }
    private static class KitModifyGUIHolder implements InventoryHolder {
        private final Inventory inventory;
        public final Kit kit;
        /**
         * The kit field lets onInventoryClose know which kit's playerdata entry receives the saved
         * layout.
         */
        public KitModifyGUIHolder(Kit kit) { this.kit = kit; this.inventory = Bukkit.createInventory(this, 54, Component.text("Modify: " + kit.id)); }
        @Override public @NotNull Inventory getInventory() { return inventory; }
    }
    private static class KitEditItemsGUIHolder implements InventoryHolder {
        private final Inventory inventory;
        public final Kit kit;
        /**
         * The kit field lets onInventoryClose write the edited items back into this kit.
         */
        public KitEditItemsGUIHolder(Kit kit) { this.kit = kit; this.inventory = Bukkit.createInventory(this, 54, Component.text("Edit Items: " + kit.id)); }
        @Override public @NotNull Inventory getInventory() { return inventory; }
    }

    // --- GUI Helpers ---
    
    /**
     * Formats a raw time value in seconds into a human-readable duration string.
     * @param seconds The number of seconds to format.
     * @return A formatted string (e.g., "1d 2h 3m 4s").
     */
    private String formatTime(long seconds) {
        // Splits the seconds into days, hours, minutes and seconds and leaves out any part that is
        // zero. For example, 90061 gives "1d 1h 1m 1s" and 3600 gives "1h"; zero or a negative
        // value gives "Ready".
        if (seconds <= 0) return "Ready";
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (secs > 0) sb.append(secs).append("s");
        
        // trim removes the trailing space left when the last part shown is not seconds; for
        // example, 3600 would otherwise end as "1h ".
        return sb.toString().trim();
    }

    /**
     * Creates the GUI icon for a given kit, reading the player's cooldown from their PDC.
     *
     * @param player The player whose PDC we are reading cooldowns from.
     * @param kit The kit model containing display data.
     * @param now The current system time in milliseconds.
     * @return The fully-formatted ItemStack.
     */
    private ItemStack createKitDisplayItem(Player player, Kit kit, long now) {
        // If displayItem is AIR for some reason, clamp to CHEST
        ItemStack item = kit.displayItem.clone();
        // Works on a clone, so the kit's stored display item is not changed by the name and lore
        // written here.
        if (item.getType().isAir()) item.setType(Material.CHEST);
        
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The kit's display name is used only when the display item has no name of its own, so
            // a renamed icon keeps its item name.
            if (!meta.hasDisplayName()) meta.displayName(color(kit.displayName).decoration(TextDecoration.ITALIC, false));
            
            // The lore is built as the display item's own lore, then a blank line, then either the
            // locked line or the kit's display lore lines.
            java.util.List<Component> lore = new java.util.ArrayList<>();
            if (meta.hasLore() && meta.lore() != null) {
                for (Component comp : meta.lore()) {
                    if (comp != null) lore.add(comp);
                }
            }
            lore.add(Component.empty());
            
            NamespacedKey cdKey = new NamespacedKey(this, "cooldown_" + kit.id.toLowerCase().replaceAll("[^a-z0-9/._-]", ""));
            // A missing key reads as 0, which is always in the past, so a player who has never
            // claimed the kit sees Ready.
            long nextAvailable = player.getPersistentDataContainer().getOrDefault(cdKey, PersistentDataType.LONG, 0L); // Read from the specific player's PDC
            
            // Check Permission First (Locked)
            if (kit.requiresPermission && !player.hasPermission("acekits.kit." + kit.id)) {
                lore.add(color("&c&lLocked &7(No Permission)").decoration(TextDecoration.ITALIC, false));
            } else {
                // Integer division truncates, and max keeps the value from going negative. For
                // example, 1500 ms left shows "1s", and 900 ms left shows "Ready".
                long remainingSecs = Math.max(0, (nextAvailable - now) / 1000L);
                
                // Render Custom Lore
                for (String line : kit.displayLore) {
                    String finalLine = line.replace("%cooldown%", formatTime(remainingSecs));
                    lore.add(color(finalLine).decoration(TextDecoration.ITALIC, false));
                }
            }
            
            meta.lore(lore);
            // Tags the icon with the kit id, so onInventoryClick finds the kit from the clicked
            // stack, not from its slot or name.
            meta.getPersistentDataContainer().set(new NamespacedKey(this, "kit_id"), PersistentDataType.STRING, kit.id);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Dynamically plays sounds based on parsed user configurations.
     */
    private void playSound(Player player, Sound sound) {
        // The Sound argument only selects one of the five configured strings; the sound actually
        // played is whatever that string names. Any other constant leaves soundData empty, so
        // nothing plays.
        String soundData = "";
        if (sound == Sound.BLOCK_CHEST_OPEN) soundData = soundGuiOpen;
        else if (sound == Sound.UI_BUTTON_CLICK) soundData = soundGuiClick;
        else if (sound == Sound.ENTITY_VILLAGER_NO) soundData = soundError;
        else if (sound == Sound.ENTITY_PLAYER_LEVELUP) soundData = soundSuccess;
        else if (sound == Sound.ENTITY_EXPERIENCE_ORB_PICKUP) soundData = soundSave;

        if (soundData == null || soundData.equalsIgnoreCase("none") || soundData.trim().isEmpty()) return;
        String[] parts = soundData.split(";");
        // An unknown sound name or a number that will not parse throws IllegalArgumentException
        // (NumberFormatException is a subclass of it), and the sound is skipped without a message.
        try {
            Sound configSound = Sound.valueOf(parts[0].toUpperCase().trim());
            float volume = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 1.0f;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 1.0f;
            player.playSound(player.getLocation(), configSound, volume, pitch);
        } catch (IllegalArgumentException ignored) {}
    }

    // --- GUI Openers ---
    private void openKitGUI(Player player) { openKitGUI(player, true); }
    /**
     * The flag is false when the kit menu is reopened after a preview or modify menu closes, so no
     * open sound plays over the previous one.
     */
    private void openKitGUI(Player player, boolean playSound) {
        KitGUIHolder holder = new KitGUIHolder();
        Inventory inv = holder.getInventory();
        String currentWorld = player.getWorld().getName();
        // The current time is read once, so every icon's remaining time is computed from the same
        // instant.
        long now = System.currentTimeMillis(); // Fetch time once for all kits

        for (Kit kit : kits.values()) {
            if (kit.hidden) continue;
            
            // Skip if Per-World Kits is enabled and we aren't in the correct world
            if (perWorldKits && !kit.world.equals(currentWorld)) continue;
            
            ItemStack item = createKitDisplayItem(player, kit, now);
            
            // A fixed slot overwrites whatever was auto-placed there, and the displaced icon is
            // re-added to the first free slot. Map iteration order decides contested slots: if two
            // kits both ask for slot 5, the later one keeps it and the earlier one moves to the
            // first free slot.
            if (kit.slot >= 0 && kit.slot < inv.getSize()) {
                // Admin forced this kit into a specific slot. Place it there; an auto-placed kit already there moves on.
                ItemStack displaced = inv.getItem(kit.slot);
                inv.setItem(kit.slot, item);
                if (displaced != null) inv.addItem(displaced);
            } else {
                // Auto-append into the first available empty slot.
                // If the menu is full, addItem returns the leftover and the kit is not shown.
                inv.addItem(item);
            }
        }
        // Panes are filled in after all icons are placed, so they occupy only the slots no kit
        // uses.
        fillInventory(inv, Material.BLACK_STAINED_GLASS_PANE);
        if (playSound) playSound(player, Sound.BLOCK_CHEST_OPEN);
        player.openInventory(inv);
    }
    private void openEditGUI(Player player, Kit kit) { openEditGUI(player, kit, true); }
    /**
     * Puts buttons at slots 10, 12, 13, 14, 16, 19, 21, 23, 25, 30 and 32; these must match the
     * slot checks in the edit branch of onInventoryClick.
     */
    private void openEditGUI(Player player, Kit kit, boolean playSound) {
        EditGUIHolder holder = new EditGUIHolder(kit);
        Inventory inv = holder.getInventory();
        
        ItemStack nameItem = new ItemStack(Material.NAME_TAG);
        ItemMeta nameMeta = nameItem.getItemMeta();
        nameMeta.displayName(color("&eChange Display Name").decoration(TextDecoration.ITALIC, false));
        nameMeta.lore(java.util.List.of(color("&7Current: &f" + kit.displayName).decoration(TextDecoration.ITALIC, false), Component.empty(), color("&aClick to rename in chat!").decoration(TextDecoration.ITALIC, false)));
        nameItem.setItemMeta(nameMeta);
        inv.setItem(10, nameItem);

        ItemStack displayItem = kit.displayItem.clone();
        if (displayItem.getType().isAir()) displayItem.setType(Material.CHEST);
        ItemMeta displayMeta = displayItem.getItemMeta();
        if (displayMeta != null) {
            displayMeta.displayName(color("&eChange Display Item").decoration(TextDecoration.ITALIC, false));
            ItemMeta kitDisplayMeta = kit.displayItem.getItemMeta();
            // Shows the display item's own name as plain text, or its material name when it has
            // none.
            String currentDisplayName = (kitDisplayMeta != null && kitDisplayMeta.hasDisplayName()) ? PlainTextComponentSerializer.plainText().serialize(kitDisplayMeta.displayName()) : kit.displayItem.getType().name();
            displayMeta.lore(java.util.List.of(color("&7Current: &f" + currentDisplayName).decoration(TextDecoration.ITALIC, false), Component.empty(), color("&aClick with an item on your cursor").decoration(TextDecoration.ITALIC, false), color("&ato set it as the display item!").decoration(TextDecoration.ITALIC, false)));
            displayItem.setItemMeta(displayMeta);
        }
        inv.setItem(12, displayItem);

        // Display Lore Item
        ItemStack loreItem = new ItemStack(Material.PAPER);
        ItemMeta loreMeta = loreItem.getItemMeta();
        loreMeta.displayName(color("&eChange Display Lore").decoration(TextDecoration.ITALIC, false));
        java.util.List<Component> currentLoreText = new java.util.ArrayList<>();
        currentLoreText.add(color("&7Current Lore:").decoration(TextDecoration.ITALIC, false));
        // Lore lines are shown raw, with an & colour code in front, so placeholders such as
        // %cooldown% appear unreplaced.
        for (String line : kit.displayLore) currentLoreText.add(color("&f" + line).decoration(TextDecoration.ITALIC, false));
        currentLoreText.add(Component.empty());
        currentLoreText.add(color("&aLeft-Click: &7Add a new line!").decoration(TextDecoration.ITALIC, false));
        currentLoreText.add(color("&cRight-Click: &7Remove the last line!").decoration(TextDecoration.ITALIC, false));
        loreMeta.lore(currentLoreText);
        loreItem.setItemMeta(loreMeta);
        inv.setItem(13, loreItem);

        // Claim Item Button
        ItemStack claimItem = kit.claimItem != null ? kit.claimItem.clone() : new ItemStack(Material.BARRIER);
        // A barrier stands in for the button when no claim item is set or the stored one is air.
        if (claimItem.getType().isAir()) claimItem.setType(Material.BARRIER);
        ItemMeta claimMeta = claimItem.getItemMeta();
        if (claimMeta != null) {
            claimMeta.displayName(color("&eChange Claim Item").decoration(TextDecoration.ITALIC, false));
            String currentClaimName = "None";
            if (kit.claimItem != null) {
                ItemMeta kitClaimMeta = kit.claimItem.getItemMeta();
                currentClaimName = (kitClaimMeta != null && kitClaimMeta.hasDisplayName()) ? PlainTextComponentSerializer.plainText().serialize(kitClaimMeta.displayName()) : kit.claimItem.getType().name();
            }
            claimMeta.lore(java.util.List.of(
                color("&7Current: &f" + currentClaimName).decoration(TextDecoration.ITALIC, false),
                Component.empty(),
                color("&aClick with an item on your cursor").decoration(TextDecoration.ITALIC, false),
                color("&ato set it as the claim item!").decoration(TextDecoration.ITALIC, false),
                color("&cRight-click to clear!").decoration(TextDecoration.ITALIC, false)
            ));
            claimItem.setItemMeta(claimMeta);
        }
        inv.setItem(14, claimItem);

        // Edit Items Button
        ItemStack editItems = new ItemStack(Material.CHEST);
        ItemMeta editItemsMeta = editItems.getItemMeta();
        editItemsMeta.displayName(color("&eEdit Kit Items").decoration(TextDecoration.ITALIC, false));
        editItemsMeta.lore(java.util.List.of(color("&7Modify the items given by this kit.").decoration(TextDecoration.ITALIC, false), Component.empty(), color("&aClick to open the item editor!").decoration(TextDecoration.ITALIC, false)));
        editItems.setItemMeta(editItemsMeta);
        inv.setItem(16, editItems);
        ItemStack cdItem = new ItemStack(Material.CLOCK);
        ItemMeta cdMeta = cdItem.getItemMeta();
        cdMeta.displayName(color("&eChange Cooldown").decoration(TextDecoration.ITALIC, false));
        // The lore lists the click controls that the edit branch of onInventoryClick applies to
        // the cooldown value.
        cdMeta.lore(java.util.List.of(color("&7Current: &f" + kit.cooldown + "s").decoration(TextDecoration.ITALIC, false), Component.empty(), color("&aLeft-Click: &7+10s &8(Shift: +100s)").decoration(TextDecoration.ITALIC, false), color("&cRight-Click: &7-10s &8(Shift: -100s)").decoration(TextDecoration.ITALIC, false), color("&bDrop: &7+1000s &8(Ctrl+Drop: -1000s)").decoration(TextDecoration.ITALIC, false)));
        cdItem.setItemMeta(cdMeta);
        inv.setItem(19, cdItem);
        
        ItemStack slotItem = new ItemStack(Material.ITEM_FRAME);
        ItemMeta slotMeta = slotItem.getItemMeta();
        slotMeta.displayName(color("&eChange GUI Slot").decoration(TextDecoration.ITALIC, false));
        // Provide clear instructions for the Slot Picker
        slotMeta.lore(java.util.List.of(color("&7Current: &f" + (kit.slot >= 0 ? kit.slot : "Auto")).decoration(TextDecoration.ITALIC, false), Component.empty(), color("&aClick to open Slot Picker!").decoration(TextDecoration.ITALIC, false), color("&aLeft/Right/Middle clicks also work.").decoration(TextDecoration.ITALIC, false)));
        slotItem.setItemMeta(slotMeta);
        inv.setItem(21, slotItem);

        // The button's material follows the current value, emerald for yes and redstone for no, so
        // the admin can see the state without reading the lore.
        ItemStack permItem = new ItemStack(kit.requiresPermission ? Material.EMERALD : Material.REDSTONE);
        ItemMeta permMeta = permItem.getItemMeta();
        permMeta.displayName(color("&eRequire Permission").decoration(TextDecoration.ITALIC, false));
        permMeta.lore(java.util.List.of(color("&7Current: &f" + (kit.requiresPermission ? "&aYes" : "&cNo")).decoration(TextDecoration.ITALIC, false), color("&7Permission: &facekits.kit." + kit.id).decoration(TextDecoration.ITALIC, false), Component.empty(), color("&aClick to toggle!").decoration(TextDecoration.ITALIC, false)));
        permItem.setItemMeta(permMeta);
        inv.setItem(23, permItem);

        ItemStack hiddenItem = new ItemStack(kit.hidden ? Material.ENDER_PEARL : Material.ENDER_EYE);
        ItemMeta hiddenMeta = hiddenItem.getItemMeta();
        hiddenMeta.displayName(color("&eHide from /kits").decoration(TextDecoration.ITALIC, false));
        hiddenMeta.lore(java.util.List.of(color("&7Current: &f" + (kit.hidden ? "&cHidden" : "&aVisible")).decoration(TextDecoration.ITALIC, false), Component.empty(), color("&aClick to toggle visibility!").decoration(TextDecoration.ITALIC, false)));
        hiddenItem.setItemMeta(hiddenMeta);
        inv.setItem(25, hiddenItem);

        ItemStack modifyItem = new ItemStack(kit.allowModify ? Material.WRITABLE_BOOK : Material.BOOK);
        ItemMeta modifyMeta = modifyItem.getItemMeta();
        modifyMeta.displayName(color("&eAllow Personal Modification").decoration(TextDecoration.ITALIC, false));
        modifyMeta.lore(java.util.List.of(color("&7Current: &f" + (kit.allowModify ? "&aYes" : "&cNo")).decoration(TextDecoration.ITALIC, false), Component.empty(), color("&aClick to toggle!").decoration(TextDecoration.ITALIC, false)));
        modifyItem.setItemMeta(modifyMeta);
        inv.setItem(30, modifyItem);

        ItemStack potionItem = new ItemStack(kit.applyPotionEffects ? Material.POTION : Material.GLASS_BOTTLE);
        ItemMeta potionMeta = potionItem.getItemMeta();
        potionMeta.displayName(color("&eApply Potion Effects").decoration(TextDecoration.ITALIC, false));
        potionMeta.lore(java.util.List.of(
            color("&7Current: &f" + (kit.applyPotionEffects ? "&aYes" : "&cNo")).decoration(TextDecoration.ITALIC, false),
            color("&7If yes, potion effects in the kit").decoration(TextDecoration.ITALIC, false),
            color("&7are applied instantly!").decoration(TextDecoration.ITALIC, false),
            Component.empty(),
            color("&aClick to toggle!").decoration(TextDecoration.ITALIC, false)
        ));
        potionItem.setItemMeta(potionMeta);
        inv.setItem(32, potionItem);

        fillInventory(inv, Material.BLACK_STAINED_GLASS_PANE);
        playSound(player, Sound.BLOCK_CHEST_OPEN);
        player.openInventory(inv);
    }

    /**
     * Lays kit.items out by raw index, so armor and offhand appear in slots 36-40 below the
     * storage rows. The player's personal layout is not applied in the preview.
     */
    private void openPreviewGUI(Player player, Kit kit) {
        KitPreviewGUIHolder holder = new KitPreviewGUIHolder(kit);
        Inventory inv = holder.getInventory();
        
        for (int i = 0; i < kit.items.length && i < 54; i++) {
            if (kit.items[i] != null && !kit.items[i].getType().isAir()) {
                inv.setItem(i, kit.items[i].clone());
            }
        }
        
        playSound(player, Sound.BLOCK_CHEST_OPEN);
        player.openInventory(inv);
    }

    private void openModifyGUI(Player player, Kit kit) {
        // The check runs inside the opener, so the modify subcommand stops here for kits without
        // allowModify.
        if (!kit.allowModify) { player.sendMessage(getMessage("modify-disabled")); return; }

        KitModifyGUIHolder holder = new KitModifyGUIHolder(kit);
        Inventory inv = holder.getInventory();

        // Starts from the player's merged layout rather than kit.items, so the menu shows the
        // arrangement the player saved earlier.
        ItemStack[] merged = getMergedLayout(player, kit);
        
        // Storage (0-35)
        for (int i = 0; i < 36; i++) {
            if (merged[i] != null && !merged[i].getType().isAir()) {
                inv.setItem(i, merged[i].clone());
            }
        }
        
        // Visual Separator and Labels
        ItemStack separator = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = separator.getItemMeta();
        meta.displayName(Component.text(" "));
        separator.setItemMeta(meta);
        // Row 36-44 is a separator with labels over the equipment row 45-49, which runs helmet,
        // chestplate, leggings, boots, offhand. onInventoryClose saves the menu in this same slot
        // scheme, which getMergedLayout reads back.
        for (int i = 36; i < 45; i++) inv.setItem(i, separator);

        inv.setItem(36, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aHelmet ↓"));
        inv.setItem(37, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aChestplate ↓"));
        inv.setItem(38, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aLeggings ↓"));
        inv.setItem(39, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aBoots ↓"));
        inv.setItem(40, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aOffhand ↓"));

        // Interactive Equipment Slots
        // Use merged array instead of kit.items so it respects player's layout
        if (merged.length >= 41) {
            if (merged[39] != null) inv.setItem(45, merged[39].clone());
            if (merged[38] != null) inv.setItem(46, merged[38].clone());
            if (merged[37] != null) inv.setItem(47, merged[37].clone());
            if (merged[36] != null) inv.setItem(48, merged[36].clone());
            if (merged[40] != null) inv.setItem(49, merged[40].clone());
        }
        playSound(player, Sound.BLOCK_CHEST_OPEN);
        player.openInventory(inv);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent e) {
        InventoryHolder holder = e.getInventory().getHolder();
        // Any drag in the claim, edit or preview menus is cancelled outright.
        if (holder instanceof KitGUIHolder || holder instanceof EditGUIHolder || holder instanceof KitPreviewGUIHolder) {
            e.setCancelled(true);
        } else if (holder instanceof KitModifyGUIHolder) {
            // Block dragging across the visual separator
            int topSize = e.getView().getTopInventory().getSize();
            for (int slot : e.getRawSlots()) {
                // Allow drag only if all affected slots are in the top inventory, and not in the separator or equipment rows (36-49)
                if (slot >= topSize || slot < 0 || (slot >= 36 && slot <= 49)) {
                    e.setCancelled(true);
                    break;
                }
            }
        } else if (holder instanceof KitEditItemsGUIHolder) {
            // In the item editor only the label row is protected; drags into storage, equipment or
            // the player's inventory are allowed.
            for (int slot : e.getRawSlots()) {
                if (slot >= 36 && slot <= 44) {
                    e.setCancelled(true);
                    break;
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        // The modify branch only cancels. An allowed click passes through untouched, and none of
        // the later holder branches match a modify menu.
        if (e.getInventory().getHolder() instanceof KitModifyGUIHolder) {
            // Stop Shift-Click exploit from bottom inventory
            if (e.getClickedInventory() != null && e.getClickedInventory().equals(player.getInventory())) {
                e.setCancelled(true);
                return;
            }

            // Block cursor-drop exploits outside the GUI
            if (e.getSlot() == -999 || e.getAction() == org.bukkit.event.inventory.InventoryAction.HOTBAR_SWAP || 
                e.getAction() == org.bukkit.event.inventory.InventoryAction.HOTBAR_MOVE_AND_READD ||
                e.getAction() == org.bukkit.event.inventory.InventoryAction.MOVE_TO_OTHER_INVENTORY ||
                e.getAction() == org.bukkit.event.inventory.InventoryAction.COLLECT_TO_CURSOR ||
                e.getAction().name().contains("DROP")) {
                e.setCancelled(true);
                return;
            }

            // Block clicking the visual separator / label row
            if (e.getSlot() >= 36 && e.getSlot() <= 44) {
                e.setCancelled(true);
                return;
            }

            // Validate the item being placed actually fits the armor slot
            ItemStack cursor = e.getCursor();
            // Checks only the material name of the cursor item: slot 45 accepts names containing
            // HELMET, SKULL or HEAD; slot 46 accepts CHESTPLATE or exactly ELYTRA; slots 47 and 48
            // need LEGGINGS or BOOTS. The offhand slot 49 and an empty cursor are not restricted.
            if (cursor != null && !cursor.getType().isAir()) {
                String type = cursor.getType().name();
                if (e.getSlot() == 45 && !(type.contains("HELMET") || type.contains("SKULL") || type.contains("HEAD"))) e.setCancelled(true); // Helmet-ish
                
                if (e.getSlot() == 46 && !(type.contains("CHESTPLATE") || type.equals("ELYTRA"))) e.setCancelled(true); // Chestplate-ish
                
                if (e.getSlot() == 47 && !type.contains("LEGGINGS")) e.setCancelled(true); // Leggings
                
                if (e.getSlot() == 48 && !type.contains("BOOTS")) e.setCancelled(true); // Boots
            }
        }

        if (e.getInventory().getHolder() instanceof KitGUIHolder) {
            e.setCancelled(true);
            // Filler panes have meta but no kit_id tag, so clicks on them end at the null check
            // below.
            if (e.getCurrentItem() == null || !e.getCurrentItem().hasItemMeta()) return;
            String kitId = e.getCurrentItem().getItemMeta().getPersistentDataContainer().get(new NamespacedKey(this, "kit_id"), PersistentDataType.STRING);
            if (kitId == null) return;
            Kit kit = kits.get(kitId);
            if (kit == null) return;

            // A right-click only previews, so no permission or cooldown is checked for it.
            if (e.isRightClick()) {
                playSound(player, Sound.UI_BUTTON_CLICK);
                openPreviewGUI(player, kit);
                return;
            }

            // Check Permission
            if (kit.requiresPermission && !player.hasPermission("acekits.kit." + kit.id)) {
                playSound(player, Sound.ENTITY_VILLAGER_NO);
                player.sendMessage(getMessage("claim-no-permission"));
                return;
            }

            // Check Cooldown
            NamespacedKey cdKey = new NamespacedKey(this, "cooldown_" + kit.id.toLowerCase().replaceAll("[^a-z0-9/._-]", ""));
            long nextAvailable = player.getPersistentDataContainer().getOrDefault(cdKey, PersistentDataType.LONG, 0L);
            long now = System.currentTimeMillis();
            if (now < nextAvailable) {
                playSound(player, Sound.ENTITY_VILLAGER_NO);
                // Truncated to whole seconds; for example, 59.9 s left is shown as 59s.
                long remainingSecs = (nextAvailable - now) / 1000L;
                player.sendMessage(getMessage("claim-cooldown", "time", formatTime(remainingSecs)));
                return;
            }

            // Check Inventory Space (including Armor & Offhand)
            if (!hasSpaceForKit(player, kit)) {
                playSound(player, Sound.ENTITY_VILLAGER_NO);
                player.sendMessage(getMessage("claim-no-space"));
                return;
            }

            giveKitItems(player, kit);
            // Stamps the expiry as now plus the cooldown in milliseconds; for example, a
            // 3600-second cooldown stores now + 3,600,000. The long literal makes the
            // multiplication use long arithmetic, so large cooldowns do not overflow int.
            player.getPersistentDataContainer().set(cdKey, PersistentDataType.LONG, now + (kit.cooldown * 1000L));
            playSound(player, Sound.ENTITY_PLAYER_LEVELUP);
            player.sendMessage(getMessage("claim-success", "kit", kit.displayName));
            player.closeInventory();
        } else if (e.getInventory().getHolder() instanceof KitPreviewGUIHolder) {
            e.setCancelled(true); // Just prevent taking items
        } else if (e.getInventory().getHolder() instanceof KitEditItemsGUIHolder) {
            // Raw slots 0-53 are the editor itself. Only its label row is locked, so storage,
            // equipment and the player's own inventory can be changed freely. onInventoryClose
            // reads back only slots 0-35 and 45-49.
            int rawSlot = e.getRawSlot();
            // Prevent editing the separator / label row
            if (rawSlot >= 36 && rawSlot <= 44) {
                e.setCancelled(true);
            }
        } else if (e.getInventory().getHolder() instanceof SlotPickerGUIHolder holder) {
            e.setCancelled(true); // ALWAYS prevent stealing, even if player clicks their own inventory
            // Ensure the click was actually happening inside the SlotPicker GUI, not the player's inventory
            if (e.getClickedInventory() == null || !e.getClickedInventory().equals(e.getInventory())) return;
            
            Kit kit = holder.kit;
            int slot = e.getRawSlot();
            // Every slot of the 54-slot picker is accepted, including one showing another kit's
            // icon; the picker only marks those slots so the admin can avoid them.
            if (slot < 54) {
                kit.slot = slot;
                playSound(player, Sound.UI_BUTTON_CLICK);
                saveKits();
                openEditGUI(player, kit);
            }
        } else if (e.getInventory().getHolder() instanceof EditGUIHolder holder) {
            // Prevent shift-clicking items from the bottom inventory into the EditGUI
            if (e.getClickedInventory() != null && e.getClickedInventory().equals(player.getInventory())) {
                // If they are trying to shift-click, cancel it so they don't accidentally dump items into the menu
                if (e.getAction() == org.bukkit.event.inventory.InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                    // A shift-click from the player's inventory is cancelled. Other clicks down
                    // there stay allowed, so the admin can pick up an item onto the cursor and
                    // then click slot 12 or 14 with it.
                    e.setCancelled(true);
                }
                return;
            }

            // Every click in the top menu is cancelled, so the buttons are never taken and the
            // cursor item stays on the cursor after setting a display or claim item.
            e.setCancelled(true);
            Kit kit = holder.kit;
            
            if (e.getSlot() == 10) {
                playSound(player, Sound.UI_BUTTON_CLICK);
                // The rename finishes in onChat, which reads the player's next chat message as the
                // new display name.
                renamingPlayers.put(player.getUniqueId(), kit.id);
                player.closeInventory();
                player.sendMessage(getMessage("edit-name-prompt"));
            } else if (e.getSlot() == 19) {
                // Each click type maps to one step. For example, a cooldown of 50 after a shift
                // right-click becomes max(0, 50 - 100) = 0. Click types that match none of these
                // leave change at 0, so nothing is saved and the menu is not reopened.
                int change = 0;
                if (e.getClick() == ClickType.DROP) change = 1000;
                else if (e.getClick() == ClickType.CONTROL_DROP) change = -1000;
                else if (e.isLeftClick()) change = e.isShiftClick() ? 100 : 10;
                else if (e.isRightClick()) change = e.isShiftClick() ? -100 : -10;
                
                if (change != 0) {
                    kit.cooldown = Math.max(0, kit.cooldown + change);
                    playSound(player, Sound.UI_BUTTON_CLICK);
                    saveKits();
                    openEditGUI(player, kit);
                }
            } else if (e.getSlot() == 23) {
                kit.requiresPermission = !kit.requiresPermission;
                playSound(player, Sound.UI_BUTTON_CLICK);
                saveKits();
                openEditGUI(player, kit);
            } else if (e.getSlot() == 25) {
                kit.hidden = !kit.hidden;
                playSound(player, Sound.UI_BUTTON_CLICK);
                saveKits();
                openEditGUI(player, kit);
            } else if (e.getSlot() == 12) {
                ItemStack cursor = e.getCursor();
                if (cursor != null && !cursor.getType().isAir()) {
                    // Stores a copy of the cursor item with the amount set to 1; the cursor itself
                    // is unchanged because the click was cancelled. An empty cursor does nothing.
                    kit.displayItem = cursor.clone();
                    kit.displayItem.setAmount(1);
                    playSound(player, Sound.UI_BUTTON_CLICK);
                    saveKits();
                    openEditGUI(player, kit);
                }
            } else if (e.getSlot() == 13) {
                if (e.isRightClick()) {
                    // Removes the last lore line through a fresh copy, because the default lore
                    // list is fixed-size and cannot be changed in place.
                    if (kit.displayLore != null && !kit.displayLore.isEmpty()) {
                        java.util.List<String> newLore = new java.util.ArrayList<>(kit.displayLore);
                        newLore.remove(newLore.size() - 1);
                        kit.displayLore = newLore;
                        playSound(player, Sound.UI_BUTTON_CLICK);
                        saveKits();
                        openEditGUI(player, kit);
                    }
                } else {
                    playSound(player, Sound.UI_BUTTON_CLICK);
                    // Left-click defers to onChat, which appends the next chat message as one new
                    // lore line.
                    editingLorePlayers.put(player.getUniqueId(), kit.id);
                    player.closeInventory();
                    player.sendMessage(color("&e[AceKits] &aType the new display lore line in chat. Use %cooldown% to show the cooldown. Type 'cancel' to abort."));
                }
            } else if (e.getSlot() == 14) {
                if (e.isRightClick()) {
                    // A right-click clears the claim item, after which right-clicking any item no
                    // longer claims this kit.
                    kit.claimItem = null;
                    playSound(player, Sound.UI_BUTTON_CLICK);
                    saveKits();
                    openEditGUI(player, kit);
                } else {
                    ItemStack cursor = e.getCursor();
                    if (cursor != null && !cursor.getType().isAir()) {
                        kit.claimItem = cursor.clone();
                        kit.claimItem.setAmount(1); // Store a single item as the claim item
                        playSound(player, Sound.UI_BUTTON_CLICK);
                        saveKits();
                        openEditGUI(player, kit);
                    }
                }
            } else if (e.getSlot() == 16) {
                playSound(player, Sound.UI_BUTTON_CLICK);
                openEditItemsGUI(player, kit);
            } else if (e.getSlot() == 30) {
                kit.allowModify = !kit.allowModify;
                playSound(player, Sound.UI_BUTTON_CLICK);
                saveKits();
                openEditGUI(player, kit);
            } else if (e.getSlot() == 32) {
                kit.applyPotionEffects = !kit.applyPotionEffects;
                playSound(player, Sound.UI_BUTTON_CLICK);
                saveKits();
                openEditGUI(player, kit);
            } else if (e.getSlot() == 21) {
                playSound(player, Sound.UI_BUTTON_CLICK);
                if (e.getClick() == ClickType.MIDDLE) {
                    // A middle-click resets the slot to automatic placement without opening the
                    // picker.
                    kit.slot = -1; // Quick Reset
                    saveKits();
                    openEditGUI(player, kit);
                } else {
                    // Open the Slot Picker for smart collision prevention!
                    openSlotPickerGUI(player, kit);
                }
            }
        }
    }

    /**
     * Shows the other visible kits that have a fixed slot, limited to the edited kit's world when
     * per-world kits are on, then fills the rest with panes. The edited kit's own current slot
     * shows as a pane.
     */
    private void openSlotPickerGUI(Player player, Kit kit) {
        SlotPickerGUIHolder holder = new SlotPickerGUIHolder(kit);
        Inventory inv = holder.getInventory();
        long now = System.currentTimeMillis();
        
        // Map out existing kits so the Admin knows what not to click
        for (Kit otherKit : kits.values()) {
            if (otherKit.hidden) continue; // Skip hidden kits
            if (otherKit.id.equals(kit.id)) continue; // Don't show the kit currently being edited
            if (perWorldKits && !otherKit.world.equals(kit.world)) continue; // Respect per-world kits
            
            if (otherKit.slot >= 0 && otherKit.slot < 54) {
                inv.setItem(otherKit.slot, createKitDisplayItem(player, otherKit, now));
            }
        }
        
        // Fill empty space so they don't accidentally grab items
        fillInventory(inv, Material.BLACK_STAINED_GLASS_PANE);
        
        playSound(player, Sound.BLOCK_CHEST_OPEN);
        player.openInventory(inv);
    }

    private void openEditItemsGUI(Player player, Kit kit) {
        // Uses the same slot scheme as the modify menu, but fills it from kit.items instead of a
        // player's layout. onInventoryClose reads the items back from the same slots.
        Inventory inv = Bukkit.createInventory(new KitEditItemsGUIHolder(kit), 54, Component.text("Edit Items: " + kit.id));
        
        // Storage (0-35)
        for (int i = 0; i < 36; i++) if (i < kit.items.length && kit.items[i] != null) inv.setItem(i, kit.items[i].clone());
        
        ItemStack separator = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = separator.getItemMeta();
        meta.displayName(Component.text(" "));
        separator.setItemMeta(meta);
        for (int i = 36; i < 45; i++) inv.setItem(i, separator);

        inv.setItem(36, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aHelmet ↓"));
        inv.setItem(37, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aChestplate ↓"));
        inv.setItem(38, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aLeggings ↓"));
        inv.setItem(39, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aBoots ↓"));
        inv.setItem(40, createLabel(Material.LIME_STAINED_GLASS_PANE, "&aOffhand ↓"));

        // Equipment goes into the row below the labels in helmet, chestplate, leggings, boots,
        // offhand order, reversing the boots-first order of indexes 36-39.
        if (kit.items.length >= 41) {
            if (kit.items[39] != null) inv.setItem(45, kit.items[39].clone());
            if (kit.items[38] != null) inv.setItem(46, kit.items[38].clone());
            if (kit.items[37] != null) inv.setItem(47, kit.items[37].clone());
            if (kit.items[36] != null) inv.setItem(48, kit.items[36].clone());
            if (kit.items[40] != null) inv.setItem(49, kit.items[40].clone());
        }
        
        playSound(player, Sound.BLOCK_CHEST_OPEN);
        player.openInventory(inv);
    }

    /**
     * Builds a named item with italics turned off, since item display names would otherwise render
     * in italics.
     */
    private ItemStack createLabel(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(color(name).decoration(TextDecoration.ITALIC, false));
        item.setItemMeta(meta);
        return item;
    }

    private void fillInventory(Inventory inv, Material material) {
        // Fills only empty or air slots, with a stack named by a single space, so buttons and
        // icons already placed stay; each opener calls this last for that reason.
        ItemStack filler = createLabel(material, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null || inv.getItem(i).getType().isAir()) inv.setItem(i, filler);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // Three kinds of menu act on close: the modify menu saves the player's layout, the preview
        // returns to the kit menu, and the item editor writes the new kit items.
        if (e.getInventory().getHolder() instanceof KitModifyGUIHolder holder) {
            Player player = (Player) e.getPlayer();
            Kit kit = holder.kit;

            // Return item held on cursor
            ItemStack cursor = player.getItemOnCursor();
            // Whatever is left on the cursor goes into the first empty storage slot of the menu
            // before the contents are saved, so it becomes part of the saved layout. If slots 0-35
            // are all full, it is dropped at the player's feet.
            if (cursor != null && !cursor.getType().isAir()) {
                boolean added = false;
                for (int i = 0; i < 36; i++) {
                    if (e.getInventory().getItem(i) == null) {
                        e.getInventory().setItem(i, cursor);
                        added = true;
                        break;
                    }
                }
                if (!added) player.getWorld().dropItemNaturally(player.getLocation(), cursor);
                player.setItemOnCursor(null);
            }

            // Saves all 54 slots, separator panes included, in menu order with AIR for empty
            // slots. getMergedLayout reads only 0-35 and 45-49 and matches saved items against the
            // current kit, so these saved copies decide only positions, not what a claim gives.
            java.util.List<ItemStack> modifySave = new java.util.ArrayList<>();
            for (ItemStack item : e.getInventory().getContents()) {
                modifySave.add(item != null ? item.clone() : new ItemStack(Material.AIR));
            }
            getConfig().set("playerdata." + player.getUniqueId() + "." + kit.id + ".items", modifySave);
            saveConfig();
            playSound(player, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
            player.sendMessage(getMessage("modify-saved", "kit", kit.id));
            
            // Reopen the Kit GUI on the next tick
            Bukkit.getScheduler().runTask(this, () -> openKitGUI(player, false));
            
        } else if (e.getInventory().getHolder() instanceof KitPreviewGUIHolder) {
            Player player = (Player) e.getPlayer();
            // Return to the Kit GUI instead of popping completely out of the inventory
            Bukkit.getScheduler().runTask(this, () -> openKitGUI(player, false));
            
        } else if (e.getInventory().getHolder() instanceof KitEditItemsGUIHolder editItemsHolder) {
            Player player = (Player) e.getPlayer();
            Kit kit = editItemsHolder.kit;
            // Maps the editor back into the 41-slot kit array: 45 helmet to 39, 46 chestplate to
            // 38, 47 leggings to 37, 48 boots to 36 and 49 offhand to 40.
            ItemStack[] newItems = new ItemStack[41];
            
            for (int i = 0; i < 36; i++) newItems[i] = e.getInventory().getItem(i);
            newItems[39] = e.getInventory().getItem(45);
            newItems[38] = e.getInventory().getItem(46);
            newItems[37] = e.getInventory().getItem(47);
            newItems[36] = e.getInventory().getItem(48);
            newItems[40] = e.getInventory().getItem(49);
            
            // Replaces the whole array. Personal layouts saved earlier are matched against the new
            // items by getMergedLayout the next time they are used.
            kit.items = newItems;
            saveKits();
            playSound(player, Sound.ENTITY_PLAYER_LEVELUP);
            player.sendMessage(getMessage("edit-items-success", "kit", kit.displayName));
            
            // Return to the Edit Menu on the next tick
            Bukkit.getScheduler().runTask(this, () -> openEditGUI(player, kit, false));
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerInteract(PlayerInteractEvent e) {
        // Only right-clicks count; e.getItem() is the item in the hand that fired the event.
        if (!e.getAction().isRightClick()) return;
        ItemStack item = e.getItem();
        if (item == null || item.getType().isAir()) return;

        Player player = e.getPlayer();
        String currentWorld = player.getWorld().getName();

        for (Kit kit : kits.values()) {
            // Kits are scanned in map order; the first kit whose claim item matches and whose
            // world passes the per-world check handles the click, and the return statements stop
            // the scan. The hidden flag is not checked.
            if (kit.claimItem != null && item.isSimilar(kit.claimItem)) {
                // Check world restrictions before claiming
                if (perWorldKits && !kit.world.equals(currentWorld)) continue;
                
                // Cancelled as soon as a kit matches, so the item's normal use does not happen
                // even when the claim is then refused.
                e.setCancelled(true);

                if (kit.requiresPermission && !player.hasPermission("acekits.kit." + kit.id)) {
                    playSound(player, Sound.ENTITY_VILLAGER_NO);
                    player.sendMessage(getMessage("claim-no-permission"));
                    return;
                }

                NamespacedKey cdKey = new NamespacedKey(this, "cooldown_" + kit.id.toLowerCase().replaceAll("[^a-z0-9/._-]", ""));
                // Reads the same cooldown key as the kit menu, so claiming by item and claiming
                // from the menu share one cooldown.
                long nextAvailable = player.getPersistentDataContainer().getOrDefault(cdKey, PersistentDataType.LONG, 0L);
                long now = System.currentTimeMillis();
                
                if (now < nextAvailable) {
                    long remainingSecs = (nextAvailable - now) / 1000L;
                    playSound(player, Sound.ENTITY_VILLAGER_NO);
                    player.sendMessage(getMessage("claim-cooldown", "time", formatTime(remainingSecs)));
                    return;
                }

                if (!hasSpaceForKit(player, kit)) {
                    playSound(player, Sound.ENTITY_VILLAGER_NO);
                    player.sendMessage(getMessage("claim-no-space"));
                    return;
                }

                // Consume 1 of the physical key item (Held in Main Hand or Off Hand)
                item.setAmount(item.getAmount() - 1);

                giveKitItems(player, kit);
                player.getPersistentDataContainer().set(cdKey, PersistentDataType.LONG, now + (kit.cooldown * 1000L));
                
                // Names the claim item in the message by its display name as plain text, or by its
                // material name.
                String itemName = "Unknown";
                if (kit.claimItem != null) {
                    ItemMeta claimMeta = kit.claimItem.getItemMeta();
                    itemName = (claimMeta != null && claimMeta.hasDisplayName()) ? PlainTextComponentSerializer.plainText().serialize(claimMeta.displayName()) : kit.claimItem.getType().name();
                }
                playSound(player, Sound.ENTITY_PLAYER_LEVELUP);
                player.sendMessage(getMessage("claim-item-success", "kit", kit.displayName, "item", itemName));
                return;
            }
        }
    }

    /**
     * LOWEST puts this handler early in the order, so the message is cancelled before listeners at
     * higher priorities handle it. The event may arrive off the main thread, which is why menu
     * work below is scheduled back with runTask.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(io.papermc.paper.event.player.AsyncChatEvent e) {
        Player p = e.getPlayer();
        if (renamingPlayers.containsKey(p.getUniqueId())) {
            e.setCancelled(true);
            // remove returns the kit id and clears the pending state in one step, so only this
            // message is taken as the name.
            String kitId = renamingPlayers.remove(p.getUniqueId());
            Kit kit = kits.get(kitId);
            if (kit != null) {
                // The message is taken as plain text; & codes typed by the player stay in the
                // string and are rendered later by color().
                String input = PlainTextComponentSerializer.plainText().serialize(e.message());
                kit.displayName = input;
                // Run save async to avoid blocking the main thread
                Bukkit.getScheduler().runTaskAsynchronously(this, this::saveKits);
                
                // Bridge back to the main thread to safely open the GUI
                Bukkit.getScheduler().runTask(this, () -> {
                    p.sendMessage(getMessage("edit-name-success"));
                    openEditGUI(p, kit);
                });
            }
        } else if (editingLorePlayers.containsKey(p.getUniqueId())) {
            e.setCancelled(true);
            String input = PlainTextComponentSerializer.plainText().serialize(e.message());
            String kitId = editingLorePlayers.remove(p.getUniqueId());
            Kit kit = kits.get(kitId);
            if (kit != null) {
                // cancel is matched ignoring case, and the edit menu reopens whether the line was
                // added or cancelled.
                if (input.equalsIgnoreCase("cancel")) {
                    p.sendMessage(color("&cCancelled lore edit."));
                } else {
                    // Copies before appending, because the default lore list is fixed-size.
                    java.util.List<String> newLore = new java.util.ArrayList<>(kit.displayLore);
                    newLore.add(input);
                    kit.displayLore = newLore;
                    p.sendMessage(color("&aDisplay lore updated!"));
                    Bukkit.getScheduler().runTaskAsynchronously(this, this::saveKits);
                }
                Bukkit.getScheduler().runTask(this, () -> openEditGUI(p, kit));
            }
        }
    }

    // --- Helpers ---
    
    /**
     * Checks if a player has enough space to claim a kit without items dropping.
     * Copies the player's storage into a temporary inventory, inserts the kit's items and
     * checks whether armor and offhand items can be equipped or stored.
     */
    private boolean hasSpaceForKit(Player player, Kit kit) {
        // Create a temporary inventory (36 slots for Main Inventory) to simulate adding items
        Inventory tempInv = Bukkit.createInventory(null, 36);
        
        // Copy only the Main Inventory (0-35) from player
        ItemStack[] storage = player.getInventory().getStorageContents();
        // Copies clones, so the simulation never changes the player's real inventory.
        for (int i = 0; i < 36 && i < storage.length; i++) tempInv.setItem(i, storage[i] != null ? storage[i].clone() : null);

        // Try to add all Kit items to the temp inventory
        // Use the merged layout so custom rearrangements are respected
        ItemStack[] merged = getMergedLayout(player, kit);
        // Mirrors giveKitItems: each item first tries its own index and otherwise goes through
        // addItem. For example, 64 arrows meant for an occupied slot 5 fail the check only if the
        // other slots cannot take all 64.
        for (int i = 0; i < 36; i++) {
            ItemStack item = merged[i];
            if (item == null || item.getType().isAir()) continue;
            
            // Try to place in specific slot if available
            if (tempInv.getItem(i) == null || tempInv.getItem(i).getType().isAir()) {
                tempInv.setItem(i, item.clone());
            } else {
                // Slot occupied, find new spot
                HashMap<Integer, ItemStack> leftover = tempInv.addItem(item.clone());
                if (!leftover.isEmpty()) return false; // Main Inventory is full
            }
        }

        // Check Armor & Offhand (using the same merged layout)
        if (merged.length >= 41) {
            // Armor and offhand are checked after storage, so a kit item that will go to the
            // inventory must fit into what the kit's storage items left free.
            if (!canEquipOrGive(player, tempInv, merged[39], EquipmentSlot.HEAD)) return false;
            if (!canEquipOrGive(player, tempInv, merged[38], EquipmentSlot.CHEST)) return false;
            if (!canEquipOrGive(player, tempInv, merged[37], EquipmentSlot.LEGS)) return false;
            if (!canEquipOrGive(player, tempInv, merged[36], EquipmentSlot.FEET)) return false;
            if (!canEquipOrGive(player, tempInv, merged[40], EquipmentSlot.OFF_HAND)) return false;
        }

        return true;
    }

    /**
     * Simulates equipping an item for {@link #hasSpaceForKit(Player, Kit)}: if the slot is occupied,
     * the item must fit into the temporary inventory.
     */
    private boolean canEquipOrGive(Player player, Inventory tempInv, ItemStack item, EquipmentSlot slot) {
        // An empty kit item for this slot needs no room.
        if (item == null || item.getType().isAir()) return true;
        
        ItemStack current = null;
        switch (slot) {
            case HEAD -> current = player.getInventory().getHelmet();
            case CHEST -> current = player.getInventory().getChestplate();
            case LEGS -> current = player.getInventory().getLeggings();
            case FEET -> current = player.getInventory().getBoots();
            case OFF_HAND -> current = player.getInventory().getItemInOffHand();
        }

        // If we currently have an item there, it needs to be stored in the inventory
        if (current != null && !current.getType().isAir()) {
            // When the slot is already worn, the existing item stays where it is, as in
            // equipOrGive, and the kit item must fit into the temporary inventory instead.
            HashMap<Integer, ItemStack> leftover = tempInv.addItem(item.clone());
            return leftover.isEmpty();
        }
        
        // If armor slot is empty, it's guaranteed to fit
        return true;
    }

    /**
     * Runs after hasSpaceForKit has passed, but still drops any leftover at the player's location
     * rather than losing it.
     */
    private void giveKitItems(Player player, Kit kit) {
        // Use the player's merged layout
        ItemStack[] merged = getMergedLayout(player, kit);

        // Give Main Inventory items
        for (int i = 0; i < 36; i++) {
            ItemStack item = merged[i];
            if (item == null || item.getType().isAir()) continue;
            
            // Apply potion effects if enabled
            if (kit.applyPotionEffects && (item.getType() == Material.POTION || item.getType() == Material.SPLASH_POTION || item.getType() == Material.LINGERING_POTION) && item.hasItemMeta()) {
                if (item.getItemMeta() instanceof PotionMeta potionMeta) {
                    if (potionMeta.getBasePotionType() != null) {
                        for (org.bukkit.potion.PotionEffect effect : potionMeta.getBasePotionType().getPotionEffects()) {
                            player.addPotionEffect(effect);
                        }
                    }
                    for (org.bukkit.potion.PotionEffect effect : potionMeta.getCustomEffects()) {
                        player.addPotionEffect(effect);
                    }
                }
            }
            
            // Only a null slot counts as free here; an occupied index sends the item through
            // addItem, and anything that does not fit is dropped.
            if (player.getInventory().getItem(i) == null) {
                player.getInventory().setItem(i, item.clone());
            } else {
                // Slot is taken, use addItem to find the next available slot and handle drops
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
                for (ItemStack drop : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
            }
        }

        // Give Armor and Offhand; items for occupied slots go to the inventory instead
        // Note: The merged array maps armor to 36(Boots), 37(Legs), 38(Chest), 39(Head), 40(Offhand)
        if (merged.length >= 41) {
            // Kit indexes are passed in helmet-to-offhand order, each with its matching equipment
            // slot.
            equipOrGive(player, merged[39], EquipmentSlot.HEAD, kit.applyPotionEffects);
            equipOrGive(player, merged[38], EquipmentSlot.CHEST, kit.applyPotionEffects);
            equipOrGive(player, merged[37], EquipmentSlot.LEGS, kit.applyPotionEffects);
            equipOrGive(player, merged[36], EquipmentSlot.FEET, kit.applyPotionEffects);
            equipOrGive(player, merged[40], EquipmentSlot.OFF_HAND, kit.applyPotionEffects);
        }
        
        // Pushes the changed inventory to the client after all items have been placed.
        player.updateInventory(); // Sync the client inventory
    }
    
    /**
     * Applies a potion's effects for armor and offhand items, in the same way as for storage
     * items, then hands placement to the three-argument overload.
     */
    private void equipOrGive(Player player, ItemStack item, EquipmentSlot slot, boolean applyPotionEffects) {
        if (item == null || item.getType().isAir()) return;
        
        // Apply potion effects if enabled
        if (applyPotionEffects && (item.getType() == Material.POTION || item.getType() == Material.SPLASH_POTION || item.getType() == Material.LINGERING_POTION) && item.hasItemMeta()) {
            if (item.getItemMeta() instanceof PotionMeta potionMeta) {
                if (potionMeta.getBasePotionType() != null) {
                    for (org.bukkit.potion.PotionEffect effect : potionMeta.getBasePotionType().getPotionEffects()) {
                        player.addPotionEffect(effect);
                    }
                }
                for (org.bukkit.potion.PotionEffect effect : potionMeta.getCustomEffects()) {
                    player.addPotionEffect(effect);
                }
            }
        }

        equipOrGive(player, item, slot);
    }

    /**
     * Builds the kit layout for a player by applying their saved personal layout to the current kit items.
     * Saved slots are matched against the kit's items; any kit items left unmatched are placed
     * into the first empty slots.
     * @param player The player to fetch persistent layout for.
     * @param kit The master template.
     * @return A merged array exactly 41 long (Storage 0-35, Armor 36-39, Offhand 40).
     */
    private ItemStack[] getMergedLayout(Player player, Kit kit) {
        // Every index starts null; a slot that ends up empty stays null, and AIR is never placed
        // in it.
        ItemStack[] merged = new ItemStack[41];
        
        // Split global items into a "master list" so we know exactly what's left over at the end
        java.util.List<ItemStack> masterItems = new java.util.ArrayList<>();
        // Clones every non-empty kit item into a pool; matched items are removed from it, so
        // whatever remains at the end is what no saved slot claimed.
        for (int i = 0; i < 41; i++) {
            if (i < kit.items.length && kit.items[i] != null && !kit.items[i].getType().isAir()) {
                masterItems.add(kit.items[i].clone());
            }
        }

        // Read the raw list so AIR entries stay as empty slots
        java.util.List<?> rawLayout = getConfig().getList("playerdata." + player.getUniqueId() + "." + kit.id + ".items");
        
        // No personal save exists? Return a clean copy of the master template.
        if (rawLayout == null) {
            // Without a saved layout the result is a copy of the kit's own items at their own
            // indexes.
            for (int i = 0; i < 41 && i < kit.items.length; i++) if (kit.items[i] != null && !kit.items[i].getType().isAir()) merged[i] = kit.items[i].clone();
            return merged;
        }

        java.util.List<ItemStack> personalLayout = new java.util.ArrayList<>();
        for (Object obj : rawLayout) {
            if (obj instanceof ItemStack parsed) {
                // AIR entries and entries that are not ItemStacks become null, so every later
                // entry keeps its menu slot index.
                personalLayout.add(parsed.getType().isAir() ? null : parsed.clone());
            } else {
                personalLayout.add(null);
            }
        }

        // Only the modify menu's 54 slots are read; the separator row 36-44 and slots 50-53 get
        // mergedIndex -1 and are ignored.
        int sizeToCheck = Math.min(personalLayout.size(), 54);
        for (int slot = 0; slot < sizeToCheck; slot++) {
            int mergedIndex = -1;
            if (slot >= 0 && slot < 36) mergedIndex = slot; // Storage
            else if (slot == 45) mergedIndex = 39;          // Helmet
            else if (slot == 46) mergedIndex = 38;          // Chest
            else if (slot == 47) mergedIndex = 37;          // Legs
            else if (slot == 48) mergedIndex = 36;          // Boots
            else if (slot == 49) mergedIndex = 40;          // Offhand

            if (mergedIndex != -1) {
                ItemStack savedItem = personalLayout.get(slot);
                if (savedItem != null && !savedItem.getType().isAir()) {
                    // Each pool item can be matched at most once, because findBestMatch removes
                    // it. A saved item with no counterpart in the current kit leaves its slot
                    // empty for now.
                    ItemStack match = findBestMatch(savedItem, masterItems);
                    if (match != null) merged[mergedIndex] = match;
                }
            }
        }

        // Place any remaining base kit items into the first available empty slots (0-40)
        for (ItemStack leftover : masterItems) {
            for (int i = 0; i < 41; i++) {
                if (merged[i] == null) {
                    merged[i] = leftover;
                    break;
                }
            }
        }
        
        return merged;
    }

    /**
     * Matches a saved personal item against the current master kit template.
     *
     * <p>1. Exact {@code isSimilar} match.
     * 2. Fallback: Type + display name match.
     * 3. Last fallback: Type match.</p>
     *
     * @param saved The item saved in the player's specific slot.
     * @param master The remaining insertion pool of master items.
     * @return The matched item stack from the master pool, or null if nothing fits.
     */
    private ItemStack findBestMatch(ItemStack saved, java.util.List<ItemStack> master) {
        // 1. Exact match
        for (int i = 0; i < master.size(); i++) {
            // The match is removed from the pool and returned, so later saved slots cannot claim
            // the same kit item.
            if (master.get(i).isSimilar(saved)) return master.remove(i);
        }

        // 2. Fallback 1: Type + NAME Match (ensures updates to enchantments/lore don't wipe personal info)
        for (int i = 0; i < master.size(); i++) {
            ItemStack m = master.get(i);
            if (m.getType() == saved.getType()) {
                boolean mHasName = m.hasItemMeta() && m.getItemMeta().hasDisplayName();
                boolean sHasName = saved.hasItemMeta() && saved.getItemMeta().hasDisplayName();
                if (mHasName == sHasName) {
                    // Two items without names count as a name match; two with names must have
                    // equal plain-text names.
                    if (!mHasName || PlainTextComponentSerializer.plainText()
                            .serialize(m.getItemMeta().displayName())
                            .equals(PlainTextComponentSerializer.plainText()
                            .serialize(saved.getItemMeta().displayName()))) {
                        return master.remove(i);
                    }
                }
            }
        }

        // 3. Fallback 2: Type Match
        // If the amount of an item changes, it still goes into the player's custom slot
        for (int i = 0; i < master.size(); i++) {
            // The last resort matches on material alone, so a saved slot keeps its position even
            // when the kit's amount or meta for that material has changed.
            if (master.get(i).getType() == saved.getType()) {
                return master.remove(i);
            }
        }
        
        return null;
    }

    /**
     * Puts the item on the matching equipment slot when that slot is empty. Otherwise it goes to
     * the inventory and any leftover is dropped, so the existing armor is never replaced.
     */
    private void equipOrGive(Player player, ItemStack item, EquipmentSlot slot) {
        if (item == null || item.getType().isAir()) return;
        
        ItemStack current = null;
        switch (slot) {
            case HEAD -> current = player.getInventory().getHelmet();
            case CHEST -> current = player.getInventory().getChestplate();
            case LEGS -> current = player.getInventory().getLeggings();
            case FEET -> current = player.getInventory().getBoots();
            case OFF_HAND -> current = player.getInventory().getItemInOffHand();
        }

        if (current == null || current.getType().isAir()) {
            switch (slot) {
                case HEAD -> player.getInventory().setHelmet(item.clone());
                case CHEST -> player.getInventory().setChestplate(item.clone());
                case LEGS -> player.getInventory().setLeggings(item.clone());
                case FEET -> player.getInventory().setBoots(item.clone());
                case OFF_HAND -> player.getInventory().setItemInOffHand(item.clone());
            }
        } else {
            // Slot occupied? Give to inventory safely
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
            for (ItemStack drop : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }
    }

    private Component color(String text) {
        // Parses & legacy colour codes into a component, so "&aHi" becomes green "Hi". A null text
        // gives an empty component.
        if (text == null) return Component.empty();
        return net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
}
