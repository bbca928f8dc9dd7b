/*
 * Handles clicks in the health-sync group GUI. While the GUI is enabled in config, a click in a
 * view bearing the configured title is cancelled. A click on a player head then removes that
 * player from the clicker's group, if the clicker is allowed to. The head's player is read from
 * the skull owner, falling back to the last word of the display name. Messages go to the clicker
 * and, on a kick, also to the kicked player if they are online.
 */
package me.ug88.healthsync.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;
import me.ug88.healthsync.utils.SkullUtils;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class GuiListener implements Listener {

    private final HealthSync plugin;

    public GuiListener(HealthSync plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player))
            return;

        // Check if GUI is enabled
        if (!plugin.getConfigManager().getConfig().getBoolean("gui.enabled", true))
            return;

        // Check if it matches our GUI title
        String title = plugin.getConfigManager().color(
                plugin.getConfigManager().getConfig().getString("gui.title", "&8Health Sync Management"));

        // The view is recognised only by its colored title, so any inventory sharing that title is
        // handled here too.
        if (!event.getView().getTitle().equals(title))
            return;

        // Cancelling before the item checks blocks taking or moving any item in the view,
        // including panes and the book. It also blocks clicks in the player's own inventory while
        // the GUI is open.
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        ItemStack clicked = event.getCurrentItem();

        if (clicked == null || !clicked.hasItemMeta())
            return;
        // Only heads act; filler panes, the book and the barrier stop here.
        if (!(clicked.getItemMeta() instanceof SkullMeta))
            return;

        SkullMeta meta = (SkullMeta) clicked.getItemMeta();
        if (meta == null)
            return;

        // Resolve target from the skull's owner using SkullUtils
        OfflinePlayer target = SkullUtils.getSkullOwner(meta);
        UUID targetId = null;
        String targetName = "";

        if (target != null) {
            targetId = target.getUniqueId();
            targetName = target.getName();
            if (targetName == null)
                targetName = "Unknown";
        } else {
            // Fall back to the last word of the display name
            String cleanName = ChatColor.stripColor(meta.getDisplayName());
            // For example, a head named "[Member] Steve", once colors are stripped, yields Steve
            // as its last word.
            String[] parts = cleanName.split(" ");
            if (parts.length > 0) {
                String namePart = parts[parts.length - 1];
                target = Bukkit.getOfflinePlayer(namePart);
                if (target != null) {
                    targetId = target.getUniqueId();
                    targetName = target.getName();
                }
            }
        }

        Group group = plugin.getLinkManager().getPlayerGroup(player);
        if (group == null)
            return;

        if (targetId != null) {
            boolean isOwner = group.getOwnerId().equals(player.getUniqueId());
            boolean isSelf = player.getUniqueId().equals(targetId);

            // Owners may remove anyone, themselves included; other members may remove only
            // themselves, which is reported as leaving the group.
            if (isOwner || isSelf) {
                plugin.getLinkManager().kickPlayer(group, targetId);
                player.closeInventory();

                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", targetName);

                if (isSelf) {
                    player.sendMessage(plugin.getConfigManager().getMessage("success.group-left"));
                } else {
                    player.sendMessage(plugin.getConfigManager().getMessage("success.unlinked", placeholders));

                    Player targetOnline = Bukkit.getPlayer(targetId);
                    if (targetOnline != null && targetOnline.isOnline()) {
                        // The same map is reused: its player entry now holds the clicker's name
                        // for the message sent to the kicked player.
                        placeholders.put("player", player.getName());
                        targetOnline.sendMessage(plugin.getConfigManager()
                                .getMessage("success.unlinked-target", placeholders));
                    }
                }
            } else {
                player.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
            }
        } else {
            player.sendMessage(plugin.getConfigManager().color("&cCould not identify player from skull."));
        }
    }
}
