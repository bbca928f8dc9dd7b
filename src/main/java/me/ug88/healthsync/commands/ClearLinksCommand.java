/*
 * Handles a command that removes every health-link group. After checking the configured "clear"
 * permission, it disbands each group the link manager holds and reports success, even when there
 * were no groups.
 */
package me.ug88.healthsync.commands;

import java.util.ArrayList;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ClearLinksCommand implements CommandExecutor {
    private final HealthSync plugin;

    /**
     * Constructs a ClearLinksCommand.
     * @param plugin The main HealthSync plugin instance
     */
    public ClearLinksCommand(HealthSync plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(plugin.getConfigManager().getPermission("clear"))) {
            sender.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
            return true;
        }

        // Clear all links by removing every group
        for (Group group : new ArrayList<>(plugin.getLinkManager().getAllGroups())) {
            plugin.getLinkManager().disbandGroup(group);
        }

        sender.sendMessage(plugin.getConfigManager().getMessage("success.all-cleared"));
        return true;
    }
}
