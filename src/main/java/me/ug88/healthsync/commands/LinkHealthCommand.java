/*
 * Handles player commands that manage health-link groups: create, invite, accept, deny, leave and
 * delete or disband. Every subcommand requires a player sender with the configured "link"
 * permission, then reads or changes group state through the link manager. Invite stores a pending
 * invite that a later accept or deny looks up, so invite must come before accept. Accept clears
 * the invite only after a successful join, while deny clears it unconditionally. Text comes from
 * configured messages, plus a clickable accept/deny line built with BungeeCord chat components.
 */
package me.ug88.healthsync.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.objects.Group;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Also completes subcommand names and, for invite, the names of online players.
 */
public class LinkHealthCommand implements CommandExecutor, TabCompleter {
    private final HealthSync plugin;

    public LinkHealthCommand(HealthSync plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("errors.player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission(plugin.getConfigManager().getPermission("link"))) {
            player.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
            return true;
        }

        // An empty argument list shows usage. Every branch below returns true itself, and
        // unmatched words fall through to the final usage message.
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("errors.invalid-usage", "usage", "/linkhealth <create|invite|accept|deny> [player/name]"));
            return true;
        }

        String subCommand = args[0].toLowerCase();

        // Create checks the world first and membership second, so a player in a disabled world
        // gets the world error even if already grouped.
        if (subCommand.equals("create")) {
            if (!plugin.getConfigManager().isWorldEnabled(player.getWorld())) {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.world-disabled"));
                return true;
            }

            // Check if player is already in a group
            if (plugin.getLinkManager().getPlayerGroup(player) != null) {
                sender.sendMessage(plugin.getConfigManager().color("&cYou are already in a group!"));
                return true;
            }

            // Without a name argument the group is named after the player; for example, player
            // Steve gets "Steve's Group". Only args[1] is used, so a multi-word name keeps just
            // its first word.
            String groupName = args.length > 1 ? args[1] : player.getName() + "'s Group";
            Group newGroup = plugin.getLinkManager().createGroup(player, groupName);
            
            // A null from createGroup is the link manager's failure signal and is reported as a
            // generic failure.
            if (newGroup != null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("group", newGroup.getName());
                sender.sendMessage(plugin.getConfigManager().getMessage("success.group-created", placeholders));
            } else {
                sender.sendMessage(plugin.getConfigManager().color("&cFailed to create group!"));
            }
            return true;
        }

        if (subCommand.equals("accept")) {
            // The pending invite is looked up before the membership and world checks, so a player
            // with no invite always gets the no-pending-request message first.
            Group pendingGroup = plugin.getLinkManager().getPendingInviteGroup(player);
            if (pendingGroup == null) {
                player.sendMessage(plugin.getConfigManager().getMessage("info.no-pending-request"));
                return true;
            }

            // Check if player is already in a group
            if (plugin.getLinkManager().getPlayerGroup(player) != null) {
                player.sendMessage(plugin.getConfigManager().color("&cYou are already in a group! Leave it first using /unlinkhealth."));
                return true;
            }

            if (!plugin.getConfigManager().isWorldEnabled(player.getWorld())) {
                player.sendMessage(plugin.getConfigManager().getMessage("errors.world-disabled"));
                return true;
            }

            // A group that filled up since the invite refuses the join, and the invite stays.
            if (!plugin.getLinkManager().addPlayerToGroup(pendingGroup, player)) {
                return true;
            }
            plugin.getLinkManager().removeInvite(player);
            
            Map<String, String> placeholders = new HashMap<>();
            // The group's name is supplied under the "player" placeholder of the group-joined
            // message.
            placeholders.put("player", pendingGroup.getName());
            player.sendMessage(plugin.getConfigManager().getMessage("success.group-joined", placeholders));
            return true;
        }

        if (subCommand.equals("deny")) {
            Group pendingGroup = plugin.getLinkManager().getPendingInviteGroup(player);
            if (pendingGroup == null) {
                player.sendMessage(plugin.getConfigManager().getMessage("info.no-pending-request"));
                return true;
            }

            // The owner is notified only when online; the invite is cleared either way, after the
            // denying player gets their message.
            Player owner = Bukkit.getPlayer(pendingGroup.getOwnerId());
            if (owner != null && owner.isOnline()) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", player.getName());
                owner.sendMessage(plugin.getConfigManager().getMessage("info.request-denied-sender", placeholders));
            }

            player.sendMessage(plugin.getConfigManager().getMessage("info.request-denied"));
            plugin.getLinkManager().removeInvite(player);
            return true;
        }

        if (subCommand.equals("invite")) {
            // Invite takes exactly one target name; more or fewer arguments show usage.
            if (args.length != 2) {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.invalid-usage", "usage", "/linkhealth invite <player>"));
                return true;
            }

            // Only online players can be invited, because the target must resolve to a Player for
            // the world and permission checks and to receive the messages.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.player-not-found"));
                return true;
            }

            if (target.equals(player)) {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.self-link"));
                return true;
            }

            if (!plugin.getConfigManager().isWorldEnabled(player.getWorld()) || !plugin.getConfigManager().isWorldEnabled(target.getWorld())) {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.world-disabled"));
                return true;
            }

            // Check if target is already in a group
            if (plugin.getLinkManager().getPlayerGroup(target) != null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", target.getName());
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.target-already-in-group", placeholders));
                return true;
            }

            // A target holding the bypass permission refuses invites unless the inviter is an
            // operator and settings.ops-override-bypass is true, its default. For example, an op
            // inviting a bypass player proceeds when the setting is absent; a non-op is refused.
            boolean bypass = target.hasPermission(plugin.getConfigManager().getPermission("bypass"));
            boolean override = plugin.getConfigManager().getConfig().getBoolean("settings.ops-override-bypass", true)
                    && player.isOp();

            if (bypass && !override) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", target.getName());
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.player-bypass", placeholders));
                return true;
            }

            // Create the sender's group if needed, otherwise check its size limit
            Group senderGroup = plugin.getLinkManager().getPlayerGroup(player);
            if (senderGroup == null) {
                // When the inviter had no group, one is created with the default name and
                // announced, and no size check is made on it.
                senderGroup = plugin.getLinkManager().createGroup(player, player.getName() + "'s Group");
                if (senderGroup == null) {
                    sender.sendMessage(plugin.getConfigManager().color("&cFailed to create group!"));
                    return true;
                }
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("group", senderGroup.getName());
                sender.sendMessage(plugin.getConfigManager().getMessage("success.group-created", placeholders));
            } else {
                // The size limit defaults to 5 when settings.max-linked-players is missing. With 5
                // members the check 5 >= 5 refuses the invite, so an existing group can invite
                // only while it is below the limit.
                int maxSize = plugin.getConfigManager().getConfig().getInt("settings.max-linked-players", 5);
                if (senderGroup.getSize() >= maxSize) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("max", String.valueOf(maxSize));
                    placeholders.put("current", String.valueOf(senderGroup.getSize()));
                    sender.sendMessage(plugin.getConfigManager().getMessage("errors.group-full", placeholders));
                    return true;
                }
            }

            // The invite is recorded before any message goes out, so the target can accept as soon
            // as the clickable line arrives.
            plugin.getLinkManager().sendInvite(player, target);

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", target.getName());
            sender.sendMessage(plugin.getConfigManager().getMessage("info.request-sent", placeholders));

            // The same placeholder map is reused: overwriting "player" switches it from the
            // target's name to the inviter's name for the target's message.
            placeholders.put("player", player.getName());
            target.sendMessage(plugin.getConfigManager().getMessage("info.request-received", placeholders));

            // The buttons run "/linkhealth accept" and "/linkhealth deny" as the target, so they
            // go through this handler's accept and deny branches.
            TextComponent accept = new TextComponent("[ACCEPT]");
            accept.setColor(ChatColor.GREEN);
            accept.setBold(true);
            accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/linkhealth accept"));
            accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Click to accept!").create()));

            TextComponent space = new TextComponent("  ");

            TextComponent deny = new TextComponent("[DENY]");
            deny.setColor(ChatColor.RED);
            deny.setBold(true);
            deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/linkhealth deny"));
            deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Click to deny!").create()));

            // Sent through the spigot() chat API because the plain sendMessage cannot carry click
            // and hover events.
            target.spigot().sendMessage(accept, space, deny);
            return true;
        }

        if (subCommand.equals("leave")) {
            Group group = plugin.getLinkManager().getPlayerGroup(player);
            if (group == null) {
                sender.sendMessage(plugin.getConfigManager().color("&cYou are not in a group!"));
                return true;
            }

            // Leave removes only the caller and, unlike delete, has no owner check.
            plugin.getLinkManager().kickPlayer(group, player);
            sender.sendMessage(plugin.getConfigManager().getMessage("success.group-left"));
            return true;
        }

        if (subCommand.equals("delete") || subCommand.equals("disband")) {
            // With a name argument, delete acts as an admin command: it needs the configured
            // admin.clear permission and disbands the target's group whoever owns it. Without a
            // name argument, it acts on the caller's own group.
            if (args.length > 1) {
                // Admin command: /linkhealth delete [player]
                if (!player.hasPermission(plugin.getConfigManager().getPermission("admin.clear"))) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
                    return true;
                }

                String targetName = args[1];
                Player target = Bukkit.getPlayer(targetName);
                if (target == null) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("errors.player-not-found"));
                    return true;
                }

                Group targetGroup = plugin.getLinkManager().getPlayerGroup(target);
                if (targetGroup == null) {
                    sender.sendMessage(plugin.getConfigManager().color("&cThat player is not in a group!"));
                    return true;
                }

                // The admin path reports with the success.all-cleared message, not group-deleted.
                plugin.getLinkManager().disbandGroup(targetGroup);
                sender.sendMessage(plugin.getConfigManager().getMessage("success.all-cleared"));
                return true;
            }

            Group group = plugin.getLinkManager().getPlayerGroup(player);
            if (group == null) {
                sender.sendMessage(plugin.getConfigManager().color("&cYou are not in a group!"));
                return true;
            }

            // Owners may delete their own group; other members need admin.clear.
            if (!group.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission(plugin.getConfigManager().getPermission("admin.clear"))) {
                sender.sendMessage(plugin.getConfigManager().color("&cOnly the group owner can delete the group!"));
                return true;
            }

            plugin.getLinkManager().disbandGroup(group);
            sender.sendMessage(plugin.getConfigManager().getMessage("success.group-deleted"));
            return true;
        }

        // Reached by any unrecognized subcommand word.
        sender.sendMessage(plugin.getConfigManager().getMessage("errors.invalid-usage", "usage", "/linkhealth <create|invite|accept|deny|leave|delete> [player]"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes against the fixed subcommand list by case-insensitive
        // prefix. Disband is accepted by onCommand but not suggested.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            completions.add("create");
            completions.add("invite");
            completions.add("accept");
            completions.add("deny");
            completions.add("leave");
            completions.add("delete");

            String partial = args[0].toLowerCase();
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }

        // The second argument of invite suggests online player names that start with the typed
        // text, leaving out the sender's own name.
        if (args.length == 2 && args[0].toLowerCase().equals("invite")) {
            String partial = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(OfflinePlayer::getName)
                    .filter(name -> !name.equals(sender.getName()) && name.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }

        // No suggestions for any other position or subcommand.
        return Collections.emptyList();
    }
}
