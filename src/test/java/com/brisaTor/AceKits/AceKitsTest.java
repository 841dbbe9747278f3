package com.brisaTor.AceKits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AceKits as the stand-in server loads it from plugin.yml, driven as players would. */
class AceKitsTest {
    /**
     * JUnit gives each test its own empty folder, and the plug-in keeps its data folder beneath it
     * as AceKits.
     */
    @TempDir File plugins;
    Server server;
    Player admin, bob;

    @BeforeEach
    void start() throws Exception {
        server = new Server();
        server.load(getClass().getClassLoader(), plugins);
        // Admin joins as an op, so every permission check passes for Admin, while Bob holds only
        // what a test grants.
        admin = server.join("Admin", true);
        bob = server.join("Bob", false);
    }

    // --- Helpers ---
    static String text(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }
    static String name(ItemStack item) { return text(item.getItemMeta().displayName()); }
    /**
     * Lore lines are joined with "|", so an empty lore line shows up as two bars next to each
     * other, as in "|Ready||Click to claim!".
     */
    static String lore(ItemStack item) { return item.getItemMeta().lore().stream().map(AceKitsTest::text).collect(Collectors.joining("|")); }
    /**
     * Throws IndexOutOfBoundsException if the player has been told nothing yet.
     */
    static String last(Player player) { return player.getMessages().get(player.getMessages().size() - 1); }
    /** Types a command and returns what the player was told last. */
    String type(Player player, String line) { server.command(player, line); return last(player); }
    /**
     * Gives null when no chest is open, which lets tests check that a claim closed the chest.
     */
    static String title(Player player) { return player.getOpenInventory() == null ? null : text(player.getOpenInventory().title()); }
    /**
     * Needs an open chest; with none, getOpenInventory() is null and this throws
     * NullPointerException.
     */
    static ItemStack top(Player player, int slot) { return player.getOpenInventory().getTopInventory().getItem(slot); }

    /**
     * A null name or lore leaves that part of the meta unset, so a plain item built here equals
     * one from new ItemStack(type) in the assertions.
     */
    static ItemStack item(Material type, String name, String lore) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        if (name != null) meta.displayName(Component.text(name));
        if (lore != null) meta.lore(List.of(Component.text(lore)));
        item.setItemMeta(meta);
        return item;
    }

    static ItemStack potion(PotionType type) {
        ItemStack item = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        meta.setBasePotionType(type);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The folder name AceKits comes from plugin.yml, because Server.load names the data folder
     * after the plug-in.
     */
    File configFile() { return new File(plugins, "AceKits/config.yml"); }
    FileConfiguration saved() { return FileConfiguration.load(configFile()); }

    /** Changes config.yml as a person would by hand, then reloads it. */
    void editConfig(String path, Object value) throws IOException {
        FileConfiguration config = saved();
        config.set(path, value);
        config.save(configFile());
        // Admin runs the reload, so the plug-in's reload message lands in Admin's messages, where
        // reloadReadsHandEditedSettingsMessagesAndKits reads it.
        server.command(admin, "/kit reload");
    }

    /** Creates a kit of the admin's inventory, left-clicks the editor's slots in turn, then empties the admin's inventory. */
    void kit(String name, int... editorClicks) {
        server.command(admin, "/kit create " + name);
        for (int slot : editorClicks) server.click(admin, slot, ClickType.LEFT);
        server.close(admin);
        // Slots 0–40 cover the whole player inventory: storage is 0–35, armour is 36–39 (the
        // helmet is 39) and the off hand is 40.
        for (int i = 0; i < 41; i++) admin.getInventory().setItem(i, null);
    }

    /** The kit "pvp": a sword named Excalibur, 16 bread and an iron helmet. */
    void pvp(int... editorClicks) {
        admin.getInventory().setItem(0, item(Material.IRON_SWORD, "Excalibur", null));
        admin.getInventory().setItem(1, new ItemStack(Material.BREAD, 16));
        admin.getInventory().setItem(39, new ItemStack(Material.IRON_HELMET));
        kit("pvp", editorClicks);
    }

    /** Puts an item into a raw slot of the open chest with the cursor. */
    void put(Player player, int rawSlot, ItemStack item) {
        // Server.click swaps the cursor with the slot, unless the slot holds a similar stack,
        // which it tops up instead. Clearing the cursor afterwards drops whatever came out of the
        // slot.
        player.setItemOnCursor(item);
        server.click(player, rawSlot, ClickType.LEFT);
        player.setItemOnCursor(null);
    }

    // --- Jobs ---
    @Test
    void enableWritesTheDefaultConfigAndDisableKeepsKits() throws Exception {
        assertEquals("&aYou claimed the {kit} kit!", saved().getString("messages.claim-success"));
        // Writes a kit, then stops and reloads from the same folder, so the kit that Bob sees can
        // only come from what onDisable or create saved to disk.
        pvp();
        server.stop();
        server = new Server();
        server.load(getClass().getClassLoader(), plugins);
        // The new Server has no players, so Bob has to join again.
        bob = server.join("Bob", false);
        server.command(bob, "/kits");
        assertEquals("pvp", name(top(bob, 0)));
    }

    @Test
    void kitListShowsVisibleKitsAtTheirSlotsAndKeepsItsItems() {
        // Slot 23 makes pvp require a permission that Bob lacks. Food is put at list slot 0
        // through the slot picker (21, then 0), and secret is hidden with slot 25. Only food and
        // pvp should show.
        pvp(23);
        admin.getInventory().setItem(0, new ItemStack(Material.APPLE));
        kit("food", 21, 0);
        admin.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        kit("secret", 25);
        server.command(bob, "/kit");
        assertEquals("Available Kits", title(bob));
        assertEquals("|Ready||Click to claim!|Right-Click to preview!", lore(top(bob, 0)));
        assertEquals("pvp", name(top(bob, 1)));
        assertEquals("|Locked (No Permission)", lore(top(bob, 1)));
        // Every slot must hold an item, because a null slot would make getType() throw. The 52
        // panes are the filler around the two kit icons.
        assertEquals(52, Arrays.stream(bob.getOpenInventory().getTopInventory().getContents()).filter(i -> i.getType() == Material.BLACK_STAINED_GLASS_PANE).count());
        assertFalse(server.click(bob, 1, ClickType.LEFT));
        assertFalse(server.drag(bob, Set.of(1)));
        // A cancelled click must not leave the kit icon on Bob's cursor.
        assertNull(bob.getItemOnCursor());
    }

    @Test
    void claimFromTheListGivesItemsArmourAndEffectsAndStartsTheCooldown() throws InterruptedException {
        admin.getInventory().setItem(2, potion(PotionType.SWIFTNESS));
        admin.getInventory().setItem(40, new ItemStack(Material.SHIELD));
        // Slot 32 turns on potion effects, so the swiftness potion at slot 2 is expected to become
        // a SPEED effect instead of an item check.
        pvp(32);
        // Bob already wears a helmet, so the kit's iron helmet is expected in free storage slot 3
        // and not in the armour slot.
        bob.getInventory().setItem(39, new ItemStack(Material.DIAMOND_HELMET));
        server.command(bob, "/kit");
        server.click(bob, 0, ClickType.LEFT);
        assertEquals("Excalibur", name(bob.getInventory().getItem(0)));
        assertEquals(16, bob.getInventory().getItem(1).getAmount());
        assertEquals(Material.SHIELD, bob.getInventory().getItemInOffHand().getType());
        assertEquals(Material.DIAMOND_HELMET, bob.getInventory().getHelmet().getType());
        assertEquals(Material.IRON_HELMET, bob.getInventory().getItem(3).getType());
        assertEquals(PotionEffectType.SPEED, bob.getActivePotionEffects().get(0).type());
        assertEquals("You claimed the pvp kit!", last(bob));
        // The recorded format is "SOUND volume pitch", so this default sound plays at volume 0.5
        // and pitch 1.5.
        assertTrue(bob.getSounds().contains("ENTITY_PLAYER_LEVELUP 0.5 1.5"));
        assertNull(bob.getOpenInventory());
        Thread.sleep(5); // a whole second is then no longer left
        server.command(bob, "/kit");
        // The default cooldown is 3600 s, and with part of a second gone the remaining time shows
        // as 59m 59s.
        assertTrue(lore(top(bob, 0)).startsWith("|59m 59s|"));
    }

    @Test
    void claimIsRefusedWithoutPermissionDuringTheCooldownAndWithoutSpace() throws Exception {
        pvp(23);
        // Setting a cooldown of 3730 s lets the last step check the time text. Just after a claim,
        // 3729 whole seconds remain, which is 3600 + 120 + 9, shown as 1h 2m 9s.
        editConfig("kits.pvp.cooldown", 3730);
        server.command(bob, "/kit");
        server.click(bob, 0, ClickType.LEFT);
        assertEquals("You don't have permission to claim this kit.", last(bob));
        assertTrue(bob.getSounds().contains("ENTITY_VILLAGER_NO 0.5 1.0"));
        bob.grant("acekits.kit.pvp");
        // Stone fills storage slots 0–33, leaving 34 and 35 free. The sword and bread need those
        // two slots, so with the helmet slot also taken, the iron helmet has nowhere to go and the
        // claim is refused. Clearing the helmet slot lets the claim through.
        for (int i = 0; i < 34; i++) bob.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        bob.getInventory().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        server.click(bob, 0, ClickType.LEFT);
        assertEquals("You don't have enough inventory space for this kit.", last(bob));
        bob.getInventory().setHelmet(null);
        server.click(bob, 0, ClickType.LEFT);
        assertEquals("You claimed the pvp kit!", last(bob));
        Thread.sleep(5);
        server.command(bob, "/kit");
        server.click(bob, 0, ClickType.LEFT);
        assertEquals("You can claim this kit again in 1h 2m 9s.", last(bob));
    }

    @Test
    void rightClickPreviewsAndClosingGoesBackToTheList() {
        pvp();
        server.command(bob, "/kit");
        server.click(bob, 0, ClickType.RIGHT);
        assertEquals("Preview: pvp", title(bob));
        assertEquals("Excalibur", name(top(bob, 0)));
        // The preview chest is expected to refuse clicks, so its items can't be taken.
        assertFalse(server.click(bob, 0, ClickType.LEFT));
        server.close(bob);
        assertEquals("Available Kits", title(bob));
    }

    @Test
    void createTakesTheAdminsItemsAndOpensTheEditor() {
        admin.getInventory().setItem(0, new ItemStack(Material.ARROW, 32));
        admin.getInventory().setItem(36, new ItemStack(Material.IRON_BOOTS));
        admin.getInventory().setItem(40, new ItemStack(Material.SHIELD));
        // The name is stored in lower case, and the message names the world Admin stands in, which
        // Server.join sets to "world".
        assertEquals("Kit pvp created in world world.", type(admin, "/kit create PvP"));
        assertEquals("Editing Kit: pvp", title(admin));
        FileConfiguration config = saved();
        assertEquals(3600, config.getInt("kits.pvp.cooldown", 0));
        List<?> items = config.getList("kits.pvp.items");
        // The saved item list keeps inventory slot indexes, so the boots sit at 36 and the shield
        // at 40.
        assertEquals(List.of(new ItemStack(Material.ARROW, 32), new ItemStack(Material.IRON_BOOTS), new ItemStack(Material.SHIELD)), List.of(items.get(0), items.get(36), items.get(40)));
        assertEquals("Usage: /kit create <name>", type(admin, "/kit create"));
        assertEquals("A kit named pvp already exists.", type(admin, "/kit create pvp"));
        assertEquals("You don't have permission to do that.", type(bob, "/kit create mine"));
    }

    @Test
    void editorRenamesAndSetsLoreDisplayItemClaimItemAndItems() {
        pvp();
        server.command(admin, "/kit edit pvp");
        server.click(admin, 10, ClickType.LEFT);
        // The display name is taken from Admin's next chat line after clicking slot 10. The &
        // colour code is saved as typed.
        server.chat(admin, "&6PvP");
        assertEquals("Display name updated.", last(admin));
        server.click(admin, 13, ClickType.LEFT);
        server.chat(admin, "Fight!");
        server.click(admin, 13, ClickType.LEFT);
        server.chat(admin, "Gone");
        // After the lines "Fight!" and "Gone" are added, a right click is expected to drop the
        // last lore line. The following "cancel" must leave the lore unchanged, so only "Fight!"
        // is added to the defaults.
        server.click(admin, 13, ClickType.RIGHT);
        server.click(admin, 13, ClickType.LEFT);
        server.chat(admin, "cancel");
        admin.setItemOnCursor(new ItemStack(Material.DIAMOND, 5));
        // Five diamonds are on the cursor, but the saved display item is checked against a single
        // diamond.
        server.click(admin, 12, ClickType.LEFT);
        admin.setItemOnCursor(new ItemStack(Material.TRIPWIRE_HOOK));
        server.click(admin, 14, ClickType.LEFT);
        admin.setItemOnCursor(null);
        assertEquals("Current: TRIPWIRE_HOOK||Click with an item on your cursor|to set it as the claim item!|Right-click to clear!", lore(top(admin, 14)));
        server.click(admin, 14, ClickType.RIGHT);
        server.click(admin, 16, ClickType.LEFT);
        assertEquals("Edit Items: pvp", title(admin));
        // Armour appears in the items chest starting at raw slot 45, and the helmet is there.
        assertEquals(Material.IRON_HELMET, top(admin, 45).getType());
        assertFalse(server.click(admin, 40, ClickType.LEFT));
        put(admin, 5, new ItemStack(Material.APPLE));
        server.close(admin);
        // The message uses the display name with its colour code stripped, not the kit id.
        assertEquals("Items of PvP saved.", last(admin));
        assertEquals("Editing Kit: pvp", title(admin));
        FileConfiguration config = saved();
        assertEquals("&6PvP", config.getString("kits.pvp.displayName"));
        assertEquals(List.of("&e%cooldown%", "", "&aClick to claim!", "&bRight-Click to preview!", "Fight!"), config.getStringList("kits.pvp.displayLore"));
        assertEquals(new ItemStack(Material.DIAMOND), config.getItemStack("kits.pvp.displayItem"));
        assertNull(config.getItemStack("kits.pvp.claimItem"));
        assertEquals(Material.APPLE, ((ItemStack) config.getList("kits.pvp.items").get(5)).getType());
    }

    @Test
    void editorChangesCooldownSlotAndToggles() {
        pvp();
        server.command(admin, "/kit edit pvp");
        // Starting from 3600 s, these three clicks together add 1110 s, giving 4710 s. The three
        // opposite clicks on the next line take the cooldown back to 3600 s.
        for (ClickType click : new ClickType[] {ClickType.LEFT, ClickType.SHIFT_LEFT, ClickType.DROP}) server.click(admin, 19, click);
        assertTrue(lore(top(admin, 19)).startsWith("Current: 4710s"));
        for (ClickType click : new ClickType[] {ClickType.RIGHT, ClickType.SHIFT_RIGHT, ClickType.CONTROL_DROP}) server.click(admin, 19, click);
        assertEquals(3600, saved().getInt("kits.pvp.cooldown", 0));
        for (int i = 0; i < 5; i++) server.click(admin, 19, ClickType.CONTROL_DROP);
        server.click(admin, 19, ClickType.RIGHT);
        // Five more CONTROL_DROP clicks and a RIGHT click would go below 0 from 3600 s if they
        // took away 1110 s each time, so the cooldown is expected to stop at 0.
        assertEquals(0, saved().getInt("kits.pvp.cooldown", -1));
        server.click(admin, 21, ClickType.LEFT);
        assertEquals("Pick a slot for: pvp", title(admin));
        server.click(admin, 9, ClickType.LEFT);
        assertEquals(9, saved().getInt("kits.pvp.slot", 0));
        server.click(admin, 21, ClickType.MIDDLE);
        // A middle click on slot 21 is expected to clear the chosen slot and save it as -1.
        assertEquals(-1, saved().getInt("kits.pvp.slot", 0));
        for (int slot : new int[] {23, 25, 30, 32}) server.click(admin, slot, ClickType.LEFT);
        FileConfiguration config = saved();
        for (String toggle : List.of("requiresPermission", "hidden", "allowModify", "applyPotionEffects")) assertTrue(config.getBoolean("kits.pvp." + toggle, false), toggle);
    }

    @Test
    void deleteRemovesTheKitFromTheListAndTheConfig() {
        pvp();
        assertEquals("Kit pvp deleted.", type(admin, "/kit delete pvp"));
        assertFalse(saved().isSet("kits.pvp"));
        server.command(bob, "/kit");
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top(bob, 0).getType());
    }

    @Test
    void reloadReadsHandEditedSettingsMessagesAndKits() throws IOException {
        pvp();
        editConfig("kits.pvp.displayName", "Hand Made");
        assertEquals("AceKits reloaded.", last(admin));
        editConfig("messages.plugin-reloaded", "&bFresh {kit}");
        assertEquals("Fresh {kit}", last(admin));
        editConfig("messages.plugin-reloaded", null);
        assertEquals("AceKits reloaded.", last(admin));
        server.command(bob, "/kit");
        assertEquals("Hand Made", name(top(bob, 0)));
    }

    @Test
    void resetLetsAPlayerClaimAgain() {
        pvp();
        server.command(bob, "/kit");
        server.click(bob, 0, ClickType.LEFT);
        // The player name is typed in lower case and still found, because the stub server looks
        // players up in lower case. The reply uses the name as Bob joined.
        assertEquals("Reset the pvp cooldown for Bob.", type(admin, "/kit reset pvp bob"));
        // Bob's inventory is emptied so that the second claim can't fail for lack of space.
        for (int i = 0; i < 41; i++) bob.getInventory().setItem(i, null);
        server.command(bob, "/kit");
        server.click(bob, 0, ClickType.LEFT);
        assertEquals("You claimed the pvp kit!", last(bob));
        // The "*" target counts the two players online, Admin and Bob.
        assertEquals("Reset the pvp cooldown for 2 players.", type(admin, "/kit reset pvp *"));
        assertEquals("That player is not online.", type(admin, "/kit reset pvp nobody"));
        assertEquals("Usage: /kit reset <kit> <player|*>", type(admin, "/kit reset pvp"));
        assertEquals("That kit does not exist.", type(admin, "/kit reset nope bob"));
    }

    @Test
    void personalLayoutIsSavedAndUsedWhenClaiming() {
        // Slot 30 lets players personalise pvp, and the food kit made later without it is refused.
        pvp(30);
        server.command(bob, "/kit modify pvp");
        assertEquals("Modify: pvp", title(bob));
        assertEquals(Material.IRON_HELMET, top(bob, 45).getType());
        // The first click takes the sword from slot 0 onto the cursor, and the second places it in
        // slot 10.
        server.click(bob, 0, ClickType.LEFT);
        server.click(bob, 10, ClickType.LEFT);
        server.close(bob);
        assertEquals("Your layout for pvp was saved.", last(bob));
        assertEquals("Available Kits", title(bob));
        assertTrue(saved().isSet("playerdata." + bob.getUniqueId() + ".pvp.items"));
        server.click(bob, 0, ClickType.LEFT);
        assertEquals("Excalibur", name(bob.getInventory().getItem(10)));
        // The claim follows Bob's saved layout, so kit slot 0 stays empty.
        assertNull(bob.getInventory().getItem(0));
        admin.getInventory().setItem(0, new ItemStack(Material.APPLE));
        kit("food");
        assertEquals("This kit can't be personalised.", type(bob, "/kit modify food"));
    }

    @Test
    void modifyChestAcceptsOnlyFittingArmourAndRefusesOtherMoves() {
        admin.getInventory().setItem(2, new ItemStack(Material.IRON_BOOTS));
        pvp(30);
        server.command(bob, "/kit modify pvp");
        server.click(bob, 0, ClickType.LEFT);
        // With the sword on the cursor, all four armour slots (45–48) are expected to refuse it.
        for (int slot = 45; slot <= 48; slot++) assertFalse(server.click(bob, slot, ClickType.LEFT));
        server.click(bob, 0, ClickType.LEFT);
        server.click(bob, 2, ClickType.LEFT);
        assertFalse(server.click(bob, 45, ClickType.LEFT));
        // Boots fit only slot 48, the last armour slot, and 45, the helmet's slot, refuses them.
        assertTrue(server.click(bob, 48, ClickType.LEFT));
        assertFalse(server.click(bob, 40, ClickType.LEFT));
        assertFalse(server.click(bob, 54, ClickType.LEFT));
        // Raw slot -999 is the stub's code for a click outside the chest.
        assertFalse(server.click(bob, -999, ClickType.LEFT));
        for (ClickType click : new ClickType[] {ClickType.SHIFT_LEFT, ClickType.DROP, ClickType.NUMBER_KEY, ClickType.DOUBLE_CLICK}) assertFalse(server.click(bob, 1, click), click.name());
        assertFalse(server.drag(bob, Set.of(5, 37)));
        assertTrue(server.drag(bob, Set.of(5, 6)));
        server.close(bob);
        // The boots' position in the modify chest (48) is saved as the index in Bob's layout list.
        assertEquals(Material.IRON_BOOTS, ((ItemStack) saved().getList("playerdata." + bob.getUniqueId() + ".pvp.items").get(48)).getType());
    }

    @Test
    void layoutMatchesExactlyThenByTypeAndNameThenByType() {
        // The kit holds a plain sword, a named sword with lore "old", two potions that differ only
        // in type, and an axe.
        ItemStack[] kitItems = {new ItemStack(Material.IRON_SWORD), item(Material.IRON_SWORD, "Excalibur", "old"), potion(PotionType.SWIFTNESS), potion(PotionType.STRENGTH), new ItemStack(Material.IRON_AXE)};
        for (int i = 0; i < kitItems.length; i++) admin.getInventory().setItem(i, kitItems[i]);
        kit("pvp", 30);
        server.command(bob, "/kit modify pvp");
        // Bob moves kit slots 1, 0, 4, 3 and 2 to 20, 21, 22, 23 and 24, leaving slots 0–4 empty
        // in his layout.
        for (int[] move : new int[][] {{1, 20}, {0, 21}, {4, 22}, {3, 23}, {2, 24}}) {
            server.click(bob, move[0], ClickType.LEFT);
            server.click(bob, move[1], ClickType.LEFT);
        }
        server.close(bob);
        server.command(admin, "/kit edit pvp");
        server.click(admin, 16, ClickType.LEFT);
        // After Bob saves his layout, Admin changes the named sword's lore, names the axe and adds
        // an apple at slot 5.
        put(admin, 1, item(Material.IRON_SWORD, "Excalibur", "new"));
        put(admin, 4, item(Material.IRON_AXE, "Chopper", null));
        put(admin, 5, new ItemStack(Material.APPLE));
        server.close(admin);
        server.command(bob, "/kit");
        server.click(bob, 0, ClickType.LEFT);
        ItemStack[] got = bob.getInventory().getContents();
        // The plain sword and the potions match exactly and keep their slots, and each potion type
        // stays distinct. The named sword still matches by type and name despite the new lore, and
        // the renamed axe matches by type alone. The apple has no place in the layout and is
        // expected in slot 0, not in its kit slot 5.
        assertEquals(List.of(new ItemStack(Material.APPLE), item(Material.IRON_SWORD, "Excalibur", "new"), new ItemStack(Material.IRON_SWORD), item(Material.IRON_AXE, "Chopper", null), potion(PotionType.STRENGTH), potion(PotionType.SWIFTNESS)),
                List.of(got[0], got[20], got[21], got[22], got[23], got[24]));
    }

    @Test
    void claimItemGivesTheKitAndIsUsedUpInItsWorldOnlyWithPerWorldKits() throws IOException {
        pvp();
        server.command(admin, "/kit edit pvp");
        admin.setItemOnCursor(item(Material.TRIPWIRE_HOOK, "Key", null));
        server.click(admin, 14, ClickType.LEFT);
        ItemStack keys = item(Material.TRIPWIRE_HOOK, "Key", null);
        keys.setAmount(3);
        // Storage slot 0 is the main hand in the stub server, so Bob holds the three keys when he
        // right-clicks.
        bob.getInventory().setItem(0, keys);
        bob.setWorld(server.getWorld("nether"));
        server.rightClick(bob);
        assertEquals(2, bob.getInventory().getItem(0).getAmount());
        // Slot 0 holds the keys, so the sword is expected in slot 1.
        assertEquals("Excalibur", name(bob.getInventory().getItem(1)));
        assertEquals("You used Key to claim the pvp kit!", last(bob));
        editConfig("settings.per-world-kits", true);
        // The cooldown is reset, so that a refused use below can only come from the per-world
        // rule, since pvp was made in "world" and Bob is in the nether.
        server.command(admin, "/kit reset pvp bob");
        server.rightClick(bob);
        assertEquals(2, bob.getInventory().getItem(0).getAmount());
        bob.setWorld(server.getWorld("world"));
        server.rightClick(bob);
        assertEquals(1, bob.getInventory().getItem(0).getAmount());
    }

    @Test
    void tabCompletionOffersSubCommandsKitsAndPlayers() {
        pvp();
        assertEquals(List.of("modify"), server.tabComplete(bob, "/kit "));
        assertEquals(List.of("create", "edit", "delete", "reset", "modify", "reload"), server.tabComplete(admin, "/kit "));
        assertEquals(List.of("pvp"), server.tabComplete(admin, "/kit edit p"));
        // Players are offered in join order after "*", because the stub server keeps them in a
        // LinkedHashMap.
        assertEquals(List.of("*", "Admin", "Bob"), server.tabComplete(admin, "/kit reset pvp "));
    }

    @Test
    void consoleUnknownSubCommandAndUnknownKitGetTheirMessages() {
        List<String> told = new ArrayList<>();
        // This sender is not a Player and collects what it is told in a list, standing in for the
        // console.
        server.command(new CommandSender() {
            @Override public String getName() { return "CONSOLE"; }
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public void sendMessage(Component message) { told.add(text(message)); }
        }, "/kit");
        assertEquals(List.of("Only players can use this command."), told);
        assertEquals("Unknown sub-command. Use create, edit, delete, reset, modify or reload.", type(admin, "/kit foo"));
        assertEquals("That kit does not exist.", type(admin, "/kit edit nope"));
    }

    @Test
    void soundsComeFromTheConfigOrStaySilent() throws IOException {
        pvp();
        editConfig("sounds.gui-open", "none");
        // Sounds are written as name;volume;pitch. "none" and an unknown sound name are both
        // expected to play nothing.
        editConfig("sounds.success", "UI_BUTTON_CLICK;2;0.5");
        editConfig("sounds.error", "NO_SUCH_SOUND;1;1");
        server.command(bob, "/kit");
        // The first claim succeeds and plays the success sound. The second one, during the
        // cooldown, would play the error sound, which is invalid, so only one sound is recorded.
        server.click(bob, 0, ClickType.LEFT);
        server.command(bob, "/kit");
        server.click(bob, 0, ClickType.LEFT);
        assertEquals(List.of("UI_BUTTON_CLICK 2.0 0.5"), bob.getSounds());
    }

    @Test
    void perWorldKitsListOnlyThePlayersWorld() throws IOException {
        pvp();
        // Admin creates food while in the nether, so food belongs to that world and pvp belongs to
        // "world".
        admin.setWorld(server.getWorld("nether"));
        admin.getInventory().setItem(0, new ItemStack(Material.APPLE));
        kit("food");
        editConfig("settings.per-world-kits", true);
        bob.setWorld(server.getWorld("nether"));
        server.command(bob, "/kit");
        assertEquals("food", name(top(bob, 0)));
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top(bob, 1).getType());
    }
}
