/*
 * Handles removing players from health-link groups. With no argument the caller leaves their own
 * group; with one name, the group owner or a holder of admin.unlink removes that member, online or
 * offline. The caller must be a player with the unlink permission and already in a group before
 * either form runs. Tab completion suggests online fellow members other than the caller.
 */
package me.ug88.healthsync.commands;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class UnlinkHealthCommand implements CommandExecutor, TabCompleter {
    private final HealthSync plugin;

    public UnlinkHealthCommand(HealthSync plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("errors.player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission(plugin.getConfigManager().getPermission("unlink"))) {
            player.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
            return true;
        }

        // Membership is checked before the arguments, so a player outside any group gets this
        // error even when naming someone to kick.
        Group group = plugin.getLinkManager().getPlayerGroup(player);
        if (group == null) {
            sender.sendMessage(plugin.getConfigManager().color("&cYou are not in a group!"));
            return true;
        }

        if (args.length == 0) {
            // Player wants to leave the group
            plugin.getLinkManager().kickPlayer(group, player);
            player.sendMessage(plugin.getConfigManager().getMessage("success.group-left"));
            return true;
        }
        
        if (args.length == 1) {
            // Only the owner or an admin may kick members
            if (!group.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission(plugin.getConfigManager().getPermission("admin.unlink"))) {
                player.sendMessage(plugin.getConfigManager().color("&cOnly the group owner can kick members."));
                return true;
            }

            // Resolution first tries an online player by name. If that fails, the loop below scans
            // the caller's group and compares each member's online name, then the server's stored
            // offline name, case-insensitively, taking the first match.
            String targetName = args[0];
            Player target = Bukkit.getPlayer(targetName);
            UUID targetId = null;
            
            if (target != null) {
                targetId = target.getUniqueId();
            } else {
                // Match the name against the group's members, online or offline
                for (UUID id : group.getMembers()) {
                    Player m = Bukkit.getPlayer(id);
                    if (m != null && m.getName().equalsIgnoreCase(targetName)) {
                        targetId = id;
                        break;
                    }
                    // An offline player's name can be null when the server has no stored name, so
                    // null is skipped before comparing.
                    if (Bukkit.getOfflinePlayer(id).getName() != null && Bukkit.getOfflinePlayer(id).getName().equalsIgnoreCase(targetName)) {
                        targetId = id;
                        break;
                    }
                }
            }

            if (targetId == null) {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.player-not-found"));
                return true;
            }

            // Needed because an online player found by name may belong to another group or to
            // none; members found by the loop always pass.
            if (!group.isMember(targetId)) {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.not-linked"));
                return true;
            }

            if (targetId.equals(player.getUniqueId())) {
                 // Targeting yourself leaves the group
                 plugin.getLinkManager().kickPlayer(group, player);
                 player.sendMessage(plugin.getConfigManager().getMessage("success.group-left"));
                 return true;
            }

            // The kick uses the Player overload when the member is online and the UUID overload
            // otherwise, so offline members can be removed too.
            Player targetPlayer = Bukkit.getPlayer(targetId);
            if (targetPlayer != null) {
                plugin.getLinkManager().kickPlayer(group, targetPlayer);
            } else {
                plugin.getLinkManager().kickPlayer(group, targetId);
            }
             
             // target is null whenever the name was resolved through the member loop. In that case
             // the kick has already happened, and the caller gets the player-offline message
             // instead of the two unlinked messages.
             if (target == null) {
                 player.sendMessage(plugin.getConfigManager().getMessage("errors.player-offline"));
                 return true;
             }
             
             Map<String, String> placeholders = new HashMap<>();
             placeholders.put("player", target.getName());
             player.sendMessage(plugin.getConfigManager().getMessage("success.unlinked", placeholders));
             // The map is reused: "player" holds the target's name for the caller's message, then
             // the caller's name for the target's message.
             placeholders.put("player", player.getName());
             target.sendMessage(plugin.getConfigManager().getMessage("success.unlinked-target", placeholders));
             return true;
        }
        
        // Two or more arguments show usage.
        sender.sendMessage(plugin.getConfigManager().getMessage("errors.invalid-usage", "usage", "/unlinkhealth [player]"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Console gets no suggestions, since completions depend on the caller's group.
        if (!(sender instanceof Player)) return Collections.emptyList();
        Player player = (Player) sender;

        if (args.length == 1) {
            Group group = plugin.getLinkManager().getPlayerGroup(player);
            if (group != null) {
                String partial = args[0].toLowerCase();
                // Only online members are suggested, filtered by case-insensitive prefix and
                // excluding the caller; offline members can still be typed in full.
                return group.getOnlineMembers().stream()
                        .map(OfflinePlayer::getName)
                        .filter(name -> !name.equals(player.getName()) && name.toLowerCase().startsWith(partial))
                        .collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }
}
