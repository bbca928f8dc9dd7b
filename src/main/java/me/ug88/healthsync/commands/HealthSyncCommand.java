/*
 * Handles the root healthsync command: with no arguments it opens the link management GUI for a
 * player, and with one word it dispatches to reload, help or info. Each branch checks a permission
 * whose node comes from the config manager, and all text goes through the config manager's message
 * lookup or color translation. Tab completion offers only the subcommands the sender may run.
 */
package me.ug88.healthsync.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import me.ug88.healthsync.HealthSync;
import me.ug88.healthsync.gui.LinkManagementGUI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Main command handler for the HealthSync plugin
 * Handles the main healthsync command and its subcommands
 */
public class HealthSyncCommand implements CommandExecutor, TabCompleter {

    private final HealthSync plugin;

    /**
     * Creates a new instance of the HealthSync command handler
     *
     * @param plugin The main plugin instance
     */
    public HealthSyncCommand(HealthSync plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so the server never prints the command's usage line; failures are
     * reported through configured messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handle case with no arguments
        if (args.length == 0) {
            // The GUI is opened on a player, so console and other senders are turned away before
            // the config and permission checks.
            if (!(sender instanceof Player)) {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.player-only"));
                return true;
            }

            // Defaults to enabled when gui.enabled is absent from the config.
            if (!plugin.getConfigManager().getConfig().getBoolean("gui.enabled", true)) {
                sender.sendMessage(plugin.getConfigManager().color("&cThe GUI feature is currently disabled in config.yml."));
                return true;
            }

            // Open the link management GUI
            if (sender.hasPermission(plugin.getConfigManager().getPermission("gui"))) {
                new LinkManagementGUI(plugin).open((Player) sender);
            } else {
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
            }
            return true;
        }

        // Handle subcommands
        switch (args[0].toLowerCase()) {
            case "reload":
                if (!sender.hasPermission(plugin.getConfigManager().getPermission("reload"))) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
                    return true;
                }

                // The success message is fetched after the reload, so its text comes from the
                // freshly loaded config.
                plugin.getConfigManager().reload();
                sender.sendMessage(plugin.getConfigManager().getMessage("success.reloaded"));
                break;

            case "help":
                sendHelpMessage(sender);
                break;

            // Info is gated by the "admin" permission key rather than a key of its own.
            case "info":
                if (!sender.hasPermission(plugin.getConfigManager().getPermission("admin"))) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("errors.no-permission"));
                    return true;
                }

                sendPluginInfo(sender);
                break;

            default:
                sender.sendMessage(plugin.getConfigManager().getMessage("errors.unknown-command"));
                break;
        }

        return true;
    }

    /**
     * Sends help message with available commands
     *
     * @param sender The command sender
     */
    private void sendHelpMessage(CommandSender sender) {
        // Admin lines become empty strings when the sender lacks healthsync.admin, which keeps the
        // fixed list shape; the stream below drops them. This check uses a literal permission
        // node, not one looked up through the config manager.
        List<String> helpMessages = Arrays.asList(
                "&8&m-----------------------------------------------------",
                "&c&lHealthSync &7Commands:",
                "&8• &c/healthsync &8- &7Open the GUI menu",
                "&8• &c/linkhealth <invite|accept|deny> [player] &8- &7Link health with a player",
                "&8• &c/unlinkhealth <player> &8- &7Unlink health with a player",
                "&8• &c/listlinked &8- &7List all linked players",
                sender.hasPermission("healthsync.admin") ? "&8• &c/clearlinks &8- &7Clear all health links" : "",
                sender.hasPermission("healthsync.admin") ? "&8• &c/healthsync reload &8- &7Reload the plugin" : "",
                "&8&m-----------------------------------------------------"
        );

        helpMessages.stream()
                .filter(msg -> !msg.isEmpty())
                .forEach(msg -> sender.sendMessage(plugin.getConfigManager().color(msg)));
    }

    /**
     * Sends information about the plugin
     *
     * @param sender The command sender
     */
    private void sendPluginInfo(CommandSender sender) {
        // Counts and toggles are read when the method is called from the link manager and config
        // manager, so the output shows the current state.
        List<String> infoMessages = Arrays.asList(
                "&8&m-----------------------------------------------------",
                "&c&lHealthSync &7Information:",
                "&8• &7Version: &c" + plugin.getDescription().getVersion(),
                "&8• &7Author: &cexampledev",
                "&8• &7Linked Players: &c" + plugin.getLinkManager().getTotalLinkedPlayers(),
                "&8• &7Active Links: &c" + plugin.getLinkManager().getTotalLinks(),
                "&8• &7Hunger Sync: &c" + (plugin.getConfigManager().isLinkHunger() ? "Enabled" : "Disabled"),
                "&8• &7Persistent Groups: &c" + (plugin.getConfigManager().isPersistentGroups() ? "Enabled" : "Disabled"),
                "&8&m-----------------------------------------------------"
        );

        infoMessages.forEach(msg -> sender.sendMessage(plugin.getConfigManager().color(msg)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returns an empty list for any position other than the first argument, so nothing is
        // suggested after the subcommand.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            List<String> commands = new ArrayList<>();
            commands.add("help");

            if (sender.hasPermission(plugin.getConfigManager().getPermission("reload"))) {
                commands.add("reload");
            }

            if (sender.hasPermission(plugin.getConfigManager().getPermission("admin"))) {
                commands.add("info");
            }

            // Prefix filter example: input "RE" lowercases to "re" and yields only "reload", and
            // only if the sender holds the reload permission.
            String input = args[0].toLowerCase();
            completions.addAll(commands.stream()
                    .filter(cmd -> cmd.startsWith(input))
                    .collect(Collectors.toList()));
        }

        return completions;
    }
}
