/*
 * Meant to run repeatedly on the scheduler, it rebuilds the group info in the link management GUI
 * for every online player whose open inventory title equals the configured gui.title. The title is
 * colored once at construction, so a changed title needs a new task.
 */
package me.ug88.healthsync.tasks;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.gui.LinkManagementGUI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class GuiUpdateTask extends BukkitRunnable {
    private final HealthSync plugin;
    private final String guiTitle;

    public GuiUpdateTask(HealthSync plugin) {
        this.plugin = plugin;
        this.guiTitle = plugin.getConfigManager().color(plugin.getConfigManager().getConfig().getString("gui.title", "&8Health Sync Management"));
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                if (player.getOpenInventory() != null) {
                    if (player.getOpenInventory().getTitle().equals(guiTitle)) {
                        // Wraps the player's existing top inventory in a new GUI object on each
                        // run instead of opening a new window.
                        new LinkManagementGUI(plugin, player.getOpenInventory().getTopInventory()).updateGroupInfo(player);
                    }
                }
            } catch (Exception e) {
                // Ignore errors while refreshing a player's GUI
            }
        }
    }
}
