package me.ug88.healthsync.utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.ug88.healthsync.HealthSync;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Reads the latest version from the address in update-checker-url and tells the log, and admins
 * who join, when it is newer than the running one. Nothing is fetched with update-checker off or
 * with no address.
 */
public class UpdateChecker implements Listener {
    private final HealthSync plugin;
    // Set by the asynchronous check and read on the main thread when a player joins.
    private volatile String latestVersion;

    public UpdateChecker(HealthSync plugin) {
        this.plugin = plugin;
    }

    public void checkForUpdates() {
        if (!plugin.getConfigManager().isUpdateCheckerEnabled()) {
            return;
        }

        String url = plugin.getConfigManager().getConfig().getString("update-checker-url", "");
        // The shipped config has no address, and with none there is nothing to check.
        if (url.isEmpty()) {
            return;
        }
        String currentVersion = plugin.getDescription().getVersion();
        // The request runs off the main thread so a slow or unreachable address cannot stall the
        // server.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (InputStream in = new URL(url).openStream()) {
                String latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (isNewer(latest, currentVersion)) {
                    latestVersion = latest;
                    plugin.getLogger().info("A new version of HealthSync is available: " + latest + " (running " + currentVersion + ")");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
            }
        });
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (latestVersion != null && player.hasPermission(plugin.getConfigManager().getPermission("admin"))) {
            player.sendMessage(plugin.getConfigManager().getMessage("info.update-available", "version", latestVersion));
        }
    }

    /**
     * Compares dotted numbers part by part, so 1.10.0 is newer than 1.9.2; a missing part counts
     * as 0. A part that is not a number throws, and the check logs it as failed.
     */
    private boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (latestPart != currentPart) {
                return latestPart > currentPart;
            }
        }
        return false;
    }
}
