/*
 * Builds and refreshes a chest inventory that shows the viewer's health-sync group. Slot 4 holds a
 * summary book, and each member gets a player head starting at slot 10; the remaining slots hold
 * black glass panes. The first constructor creates the inventory from the configured title and row
 * count and fills it with panes. Calling open refreshes the contents for the viewing player before
 * showing them. Heads carry an owner or member tag and, for the owner, a kick hint; GuiListener
 * reads the skull owner back when a head is clicked.
 */
package me.ug88.healthsync.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;
import me.ug88.healthsync.utils.SkullUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class LinkManagementGUI {

    private final HealthSync plugin;
    private final Inventory inventory;
    // Whether the server predates the flattened material names
    private static final boolean IS_LEGACY = isLegacyVersion();

    public LinkManagementGUI(HealthSync plugin) {
        this.plugin = plugin;
        String title = plugin.getConfigManager().getConfig().getString("gui.title", "&8Health Sync Management");
        int rows = plugin.getConfigManager().getConfig().getInt("gui.rows", 3);
        // Size is rows * 9, so the default of 3 rows gives 27 slots. The title goes through the
        // config's color translation, and GuiListener recognises this GUI by comparing against
        // that same colored title.
        this.inventory = Bukkit.createInventory(null, rows * 9, plugin.getConfigManager().color(title));
        // A failure while filling is logged, with the stack trace printed only in debug mode, and
        // construction still completes, possibly with unfilled slots.
        try {
            initializeItems();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize GUI items: " + e.getMessage());
            if (plugin.getConfigManager().isDebug())
                e.printStackTrace();
        }
    }

    /**
     * Wraps an existing inventory as it is: no panes are placed, so contents appear only after
     * updateGroupInfo or open.
     */
    public LinkManagementGUI(HealthSync plugin, Inventory inventory) {
        this.plugin = plugin;
        this.inventory = inventory;
    }

    /**
     * Material.valueOf throws IllegalArgumentException for a name the running server's enum lacks,
     * so a missing flattened pane name marks the server as legacy; this runs once, when the class
     * loads.
     */
    private static boolean isLegacyVersion() {
        try {
            Material.valueOf("BLACK_STAINED_GLASS_PANE");
            return false;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    private Material getFillerMaterial() {
        if (IS_LEGACY)
            return Material.valueOf("STAINED_GLASS_PANE");
        return Material.valueOf("BLACK_STAINED_GLASS_PANE");
    }

    // Helper to create the black glass pane filler item
    private ItemStack createFillerItem() {
        ItemStack item;
        if (IS_LEGACY) {
            // 15 = Black data value on legacy versions
            item = new ItemStack(getFillerMaterial(), 1, (short) 15);
        } else {
            item = new ItemStack(getFillerMaterial());
        }
        // The meta gets a name that is only the &8 color code, so the pane shows no readable name.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getConfigManager().color("&8"));
            item.setItemMeta(meta);
        }
        return item;
    }

    private void initializeItems() {
        try {
            // Fill background with filler panes
            ItemStack filler = createFillerItem();
            for (int i = 0; i < inventory.getSize(); i++) {
                inventory.setItem(i, filler);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error initializing GUI items: " + e.getMessage());
            if (plugin.getConfigManager().isDebug())
                e.printStackTrace();
        }
    }

    public void open(Player player) {
        try {
            // Contents are rebuilt for this viewer before opening, so health, food and online
            // status are current at the moment the GUI appears.
            updateGroupInfo(player);
            player.openInventory(inventory);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to open GUI for player " + player.getName() + ": " + e.getMessage());
            player.sendMessage(plugin.getConfigManager().getMessage("errors.gui.open-failed"));
            if (plugin.getConfigManager().isDebug())
                e.printStackTrace();
        }
    }

    /**
     * The member slots are reset to filler first, so a member who left since the last call is no
     * longer shown.
     */
    public void updateGroupInfo(Player player) {
        try {
            ItemStack filler = createFillerItem();
            // Resets slots from 10 up to, but not including, the last row, which are the same
            // bounds the member loop uses; with 3 rows (27 slots) that is slots 10 to 17.
            for (int i = 10; i < inventory.getSize() - 9; i++) {
                inventory.setItem(i, filler);
            }

            Group group = plugin.getLinkManager().getPlayerGroup(player);
            // With no group, a barrier goes in slot 13, the centre of a 3-row layout, and no heads
            // are drawn.
            if (group == null) {
                inventory.setItem(13, createItem(Material.BARRIER, "&cNot in a Group",
                        "&7You are not currently linked linked with anyone."));
                return;
            }

            // Group Info
            // Slot 4 is the middle of the top row.
            inventory.setItem(4, createItem(Material.BOOK, "&eGroup: " + group.getName(),
                    "&7Owner: &f" + (group.getOwnerId().equals(player.getUniqueId()) ? "You" : getPlayerName(group.getOwnerId())),
                    "&7Members: &f" + group.getSize()));

            // Fill with Group Members
            int slot = 10;
            // Members fill consecutive slots from 10. Once the next slot would reach the last row,
            // the remaining members are dropped with a warning; for example, 8 heads fit in a
            // 3-row GUI.
            for (UUID memberId : group.getMembers()) {
                if (slot >= inventory.getSize() - 9) {
                    plugin.getLogger().warning("GUI ran out of space for linked players!");
                    break;
                }

                Player member = Bukkit.getPlayer(memberId);
                // Online players give their live name; otherwise the offline record is asked, and
                // a name it cannot supply is shown as Unknown.
                String name = member != null ? member.getName() : Bukkit.getOfflinePlayer(memberId).getName();
                if (name == null)
                    name = "Unknown";

                try {
                    // Use SkullUtils
                    ItemStack head = SkullUtils.getPlayerSkull(member != null ? member : Bukkit.getOfflinePlayer(memberId));
                    SkullMeta meta = (SkullMeta) head.getItemMeta();
                    // A skull without meta is skipped without advancing slot, so the next member
                    // takes that slot.
                    if (meta == null)
                        continue;

                    String role = group.getOwnerId().equals(memberId) ? "&c[Owner] " : "&7[Member] ";
                    meta.setDisplayName(plugin.getConfigManager().color(role + "&a" + name));

                    List<String> lore = new ArrayList<>();
                    // Health and food appear only for online members. Health is shown to one
                    // decimal against the version-specific maximum, and food against the fixed cap
                    // of 20.
                    if (member != null && member.isOnline()) {
                        lore.add(plugin.getConfigManager().color("&7Status: &aOnline"));
                        lore.add(plugin.getConfigManager().color("&7Health: &c"
                                + String.format("%.1f", member.getHealth()) + "&7/&c" + plugin.getVersionSupport().getMaxHealth(member)));
                        lore.add(plugin.getConfigManager().color("&7Food: &e" + member.getFoodLevel() + "&7/&e20"));
                    } else {
                        lore.add(plugin.getConfigManager().color("&7Status: &cOffline"));
                    }

                    // The kick hint is shown only to the group owner and never on the owner's own
                    // head; GuiListener applies the same owner check when a head is clicked.
                    if (group.getOwnerId().equals(player.getUniqueId())
                            && !memberId.equals(player.getUniqueId())) {
                        lore.add("");
                        lore.add(plugin.getConfigManager().color("&cClick to Kick"));
                    }

                    meta.setLore(lore);
                    head.setItemMeta(meta);
                    inventory.setItem(slot++, head);
                } catch (Exception e) {
                    // A member whose head fails to build still gets a paper placeholder that uses
                    // up a slot, so later members keep their order.
                    inventory.setItem(slot++, createItem(Material.PAPER, name, "&cError loading skull"));
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to update group info in GUI: " + e.getMessage());
            if (plugin.getConfigManager().isDebug())
                e.printStackTrace();
        }
    }

    /**
     * Prefers the online player's name and falls back to the offline record.
     */
    private String getPlayerName(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) return p.getName();
        return Bukkit.getOfflinePlayer(uuid).getName();
    }

    private ItemStack createItem(Material material, String name, String... lore) {
        try {
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getConfigManager().color(name));
                // Lore is set only when lines are passed, and each line is color-translated.
                if (lore.length > 0) {
                    List<String> loreList = new ArrayList<>();
                    for (String line : lore)
                        loreList.add(plugin.getConfigManager().color(line));
                    meta.setLore(loreList);
                }
                item.setItemMeta(meta);
            }
            return item;
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to create item: " + e.getMessage());
            if (plugin.getConfigManager().isDebug())
                e.printStackTrace();
            // On failure a stone item is returned, so callers still get a non-null stack to place.
            return new ItemStack(Material.STONE);
        }
    }
}
