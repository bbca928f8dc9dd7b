package me.ug88.healthsync.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Lists every group with its owner and members for senders holding the "list" permission. The
 * console may use it too.
 */
public class ListLinkedCommand implements CommandExecutor {
    private final HealthSync plugin;

    public ListLinkedCommand(HealthSync plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(plugin.getConfigManager().getPermission("list"))) {
            sender.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
            return true;
        }

        if (plugin.getLinkManager().getAllGroups().isEmpty()) {
            sender.sendMessage(plugin.getConfigManager().getMessage("info.no-groups"));
            return true;
        }

        // Laid out like HealthSyncCommand.sendPluginInfo: a line per group, then a line per member.
        List<String> listMessages = new ArrayList<>();
        listMessages.add("&8&m-----------------------------------------------------");
        listMessages.add("&c&lHealthSync &7Linked Groups:");
        for (Group group : plugin.getLinkManager().getAllGroups()) {
            listMessages.add("&8• &e" + group.getName() + " &7(" + group.getSize() + " members)");
            for (UUID memberId : group.getMembers()) {
                // An offline member the server has never seen has no name.
                OfflinePlayer member = Bukkit.getOfflinePlayer(memberId);
                String name = member.getName() != null ? member.getName() : "Unknown";
                String role = group.getOwnerId().equals(memberId) ? "&c[Owner] " : "&7[Member] ";
                listMessages.add("  &8- " + role + "&f" + name + (member.isOnline() ? " &a(Online)" : " &c(Offline)"));
            }
        }
        listMessages.add("&8&m-----------------------------------------------------");

        listMessages.forEach(msg -> sender.sendMessage(plugin.getConfigManager().color(msg)));
        return true;
    }
}
