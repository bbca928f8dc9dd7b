/*
 * Main class of a Bukkit plugin that ties pairs of players' health together. On enable it checks
 * the bundled resources, picks a version adapter from the server's package name, builds the
 * config, link and effect managers, loads data, then wires up commands, listeners, an update
 * checker and an optional repeating GUI task. Any exception during that sequence ends in the
 * plugin disabling itself, and on disable the link data is saved. It also links two players by
 * healing both, clearing their effects, copying the first player's state onto the second, and
 * recording the pair. Item use and potion changes are passed on to the effect manager.
 */
package me.ug88.healthsync;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.ug88.healthsync.commands.ClearLinksCommand;
import me.ug88.healthsync.commands.HealthSyncCommand;
import me.ug88.healthsync.commands.LinkHealthCommand;
import me.ug88.healthsync.commands.ListLinkedCommand;
import me.ug88.healthsync.commands.UnlinkHealthCommand;
import me.ug88.healthsync.listeners.DamageListener;
import me.ug88.healthsync.listeners.DeathListener;
import me.ug88.healthsync.listeners.GuiListener;
import me.ug88.healthsync.listeners.HealingListener;
import me.ug88.healthsync.listeners.HungerListener;
import me.ug88.healthsync.listeners.PlayerListener;
import me.ug88.healthsync.listeners.RespawnListener;
import me.ug88.healthsync.listeners.WorldListener;
import me.ug88.healthsync.managers.ConfigManager;
import me.ug88.healthsync.managers.EffectManager;
import me.ug88.healthsync.managers.LinkManager;
import me.ug88.healthsync.tasks.GuiUpdateTask;
import me.ug88.healthsync.utils.UnsupportedVersionException;
import me.ug88.healthsync.utils.UpdateChecker;
import me.ug88.healthsync.utils.VersionSupport;
import me.ug88.healthsync.utils.VersionSupportFactory;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class HealthSync extends JavaPlugin implements Listener {
    /**
     * Static handle that onEnable sets only after file verification passes, so getInstance returns
     * null until then, and stays null if verification throws.
     */
    private static HealthSync instance;
    private ConfigManager configManager;
    private LinkManager linkManager;
    private VersionSupport versionSupport;
    private EffectManager effectManager;
    private HungerListener hungerListener;
    private HealingListener healingListener;
    private UpdateChecker updateChecker;
    /**
     * linkHealth writes one entry per player, each pointing at the other, so a single link
     * produces two entries. Linking either player again overwrites that player's entry.
     * getPendingLinkRequests returns this same map, so callers share it and can change it.
     */
    private Map<UUID, UUID> pendingLinkRequests = new HashMap<>();
    /**
     * Filled by loadConfig from effect-sync.enabled, which defaults to true when the key is
     * absent.
     */
    private boolean effectSyncEnabled;

    @Override
    public void onEnable() {
        // Every step below runs in sequence inside one try. If one step throws, the later steps
        // never run, and the catch logs the error and disables the plugin. For example, a throw in
        // registerCommands leaves no listeners registered.
        try {
        	// Runs before anything else, so a jar lacking plugin.yml, its command entries,
        	// config.yml or messages.yml fails before any manager or static state exists.
        	verifyPluginFiles();
            instance = this;
            // Runs before the managers are built because they receive this plugin and can reach
            // the adapter through getVersionSupport.
            initializeVersionSupport();
            
            // The managers must exist before loadData, which calls straight into configManager and
            // linkManager.
            this.configManager = new ConfigManager(this);
            this.linkManager = new LinkManager(this);
            this.effectManager = new EffectManager(this);
            
            loadData();
            loadConfig();
            registerCommands();
            registerListeners();
            
            // Register this plugin's own listeners and the UpdateChecker
            Bukkit.getPluginManager().registerEvents(this, this);
            // The checker is registered as a listener and is also asked to check once right away.
            this.updateChecker = new UpdateChecker(this);
            Bukkit.getPluginManager().registerEvents(updateChecker, this);
            updateChecker.checkForUpdates();
            
            getLogger().info("HealthSync has been enabled successfully! made by PluginAuthor");
        } catch (Exception e) {
            getLogger().severe("An unexpected error occurred while enabling the plugin!");
            getLogger().severe(e.getMessage());
            disablePlugin();
        }
    }

    @Override
    public void onDisable() {
        // linkManager is still null when enabling failed before it was built. Bukkit then calls
        // onDisable during disablePlugin, and this guard keeps that call from throwing.
        if (linkManager != null) {
            linkManager.saveData();
        }
        getLogger().info("HealthSync has been disabled! made by PluginAuthor");
    }

    private void initializeVersionSupport() throws UnsupportedVersionException {
        try {
            // The version string is the last dot-separated segment of the server class's package.
            // For "org.bukkit.craftbukkit.v1_20_R3" that gives "v1_20_R3". If the package has no
            // dot, lastIndexOf returns -1 and the whole name is used.
            String packageName = Bukkit.getServer().getClass().getPackage().getName();
            String version = packageName.substring(packageName.lastIndexOf('.') + 1);
            
            this.versionSupport = VersionSupportFactory.getVersionSupport(version);
            getLogger().info("Running on: " + Bukkit.getName() + " " + Bukkit.getVersion() + " (" + versionSupport.getVersion() + ")");
            
        } catch (UnsupportedVersionException e) {
            getLogger().severe("Failed to initialize version support!");
            getLogger().severe("Server version: " + Bukkit.getVersion());
            getLogger().severe("Error: " + e.getMessage());
            
            if (configManager != null && configManager.isDebug()) {
                e.printStackTrace();
            }
            
            throw e;
        } catch (Exception e) {
            String error = "Unexpected error during version initialization: " + e.getMessage();
            getLogger().severe(error);
            
            if (configManager != null && configManager.isDebug()) {
                e.printStackTrace();
            }
            
            throw new UnsupportedVersionException(error, e);
        }
    }

    private void registerCommands() {
        try {
            // Map command names to their executors
            Map<String, CommandExecutor> commands = new HashMap<>();
            
            // Add all commands to the map
            commands.put("linkhealth", new LinkHealthCommand(this));
            commands.put("unlinkhealth", new UnlinkHealthCommand(this));
            commands.put("listlinked", new ListLinkedCommand(this));
            commands.put("clearlinks", new ClearLinksCommand(this));
            commands.put("healthsync", new HealthSyncCommand(this));
            
            int registeredCommands = 0;
            StringBuilder failedCommands = new StringBuilder();
            
            // Register each command, collecting the ones missing from plugin.yml
            for (Map.Entry<String, CommandExecutor> entry : commands.entrySet()) {
                String commandName = entry.getKey();
                CommandExecutor executor = entry.getValue();
                
                // getCommand returns null for any name not declared under commands in plugin.yml.
                // Such names are collected and skipped instead of failing at once.
                PluginCommand command = getCommand(commandName);
                if (command == null) {
                    getLogger().warning("Command not found in plugin.yml: " + commandName);
                    if (failedCommands.length() > 0) failedCommands.append(", ");
                    failedCommands.append(commandName);
                    continue;
                }
                
                command.setExecutor(executor);
                // An executor that also implements TabCompleter is set for both roles, so one
                // object handles both running the command and completing its arguments.
                if (executor instanceof TabCompleter) {
                    command.setTabCompleter((TabCompleter) executor);
                }
                
                registeredCommands++;
            }
            
            // Verify registration
            if (registeredCommands == 0) {
                throw new IllegalStateException(
                    "No commands were registered! Failed commands: " + failedCommands.toString() + 
                    "\nPlease check your plugin.yml file and ensure all commands are properly defined."
                );
            }            
        } catch (Exception e) {
            getLogger().severe("Failed to register commands: " + e.getMessage());
            if (configManager != null && configManager.isDebug()) {
                e.printStackTrace();
            }
            // Rethrown so the catch in onEnable disables the plugin.
            throw e;
        }
    }
    private void registerListeners() {
    	// Every listener is registered with this plugin as owner. The healing and hunger instances
    	// are also kept in fields so other code can reach them through the getters.
    	Bukkit.getPluginManager().registerEvents(new DamageListener(this), this);
        this.healingListener = new HealingListener(this);
        Bukkit.getPluginManager().registerEvents(healingListener, this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new GuiListener(this), this);
        Bukkit.getPluginManager().registerEvents(new DeathListener(this), this);
        Bukkit.getPluginManager().registerEvents(new RespawnListener(this), this);
        Bukkit.getPluginManager().registerEvents(new WorldListener(this), this);
        hungerListener = new HungerListener(this);
        Bukkit.getPluginManager().registerEvents(hungerListener, this);
        
        
        // GUI Update Task
        try {
            // Settings are read through configManager, with gui.enabled defaulting to true. The
            // interval is in ticks and defaults to 20, which is one second at the normal 20 ticks
            // per second. The same value serves as both the first delay and the period. A failure
            // here only logs a warning, so enabling still goes on.
            if (configManager.getConfig().getBoolean("gui.enabled", true)) {
                long interval = configManager.getConfig().getLong("gui.update-interval", 20L);
                new GuiUpdateTask(this).runTaskTimer(this, interval, interval);
            }
        } catch (Exception e) {
            getLogger().warning("Failed to start GUI Update Task: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void loadData() {
        // Configuration is loaded before link data, in case link loading reads config values.
        configManager.loadConfig();
        linkManager.loadData();
    }
    
    public static HealthSync getInstance() { return instance; }
    public ConfigManager getConfigManager() { return configManager; }
    public LinkManager getLinkManager() { return linkManager; }
    public VersionSupport getVersionSupport() { return versionSupport; }
    public EffectManager getEffectManager() { return effectManager; }
    public HungerListener getHungerListener() { return hungerListener; }
    public HealingListener getHealingListener() { return healingListener; }
    
    /**
     * The trace printed here comes from a new Exception, so it shows where disablePlugin was
     * called, not the original error's trace.
     */
    private void disablePlugin() {
        if (configManager != null && configManager.isDebug()) {
            getLogger().severe("Stack trace:");
            new Exception().printStackTrace();
        }
        Bukkit.getPluginManager().disablePlugin(this);
    }
    
    private void verifyPluginFiles() {
        try {
            // Verify plugin.yml exists
            try (InputStream stream = getResource("plugin.yml")) {
                if (stream == null) {
                    throw new IllegalStateException("plugin.yml is missing from jar!");
                }
            }

            // Load plugin.yml to verify command entries
            YamlConfiguration pluginYml = new YamlConfiguration();
            // getResource is called again because the stream from the earlier null check was
            // closed.
            try (InputStreamReader reader = new InputStreamReader(getResource("plugin.yml"))) {
                pluginYml.load(reader);
            }

            // Verify commands section exists
            if (!pluginYml.contains("commands")) {
                throw new IllegalStateException("plugin.yml is missing the commands section!");
            }

            // List of required commands
            String[] requiredCommands = {
                "linkhealth",
                "unlinkhealth",
                "listlinked",
                "clearlinks",
                "healthsync"
            };

            // Check each required command
            List<String> missingCommands = new ArrayList<>();
            // Every missing command is gathered before throwing, so a single error message names
            // them all.
            for (String cmd : requiredCommands) {
                if (!pluginYml.contains("commands." + cmd)) {
                    missingCommands.add(cmd);
                }
            }

            if (!missingCommands.isEmpty()) {
                throw new IllegalStateException(
                    "Missing commands in plugin.yml: " + String.join(", ", missingCommands)
                );
            }

            // Verify required files exist
            String[] requiredFiles = {
                "config.yml",
                "messages.yml"
            };

            List<String> missingFiles = new ArrayList<>();
            for (String file : requiredFiles) {
                // Each stream is opened only to test it for null, and it is closed straight away.
                try (InputStream stream = getResource(file)) {
                    if (stream == null) {
                        missingFiles.add(file);
                    }
                }
            }

            if (!missingFiles.isEmpty()) {
                throw new IllegalStateException(
                    "Missing required resource file(s): " + String.join(", ", missingFiles)
                );
            }

        } catch (Exception e) {
            getLogger().severe("Failed to verify plugin files: " + e.getMessage());
            if (configManager != null && configManager.isDebug()) {
                e.printStackTrace();
            }
            // Every failure above, including I/O and YAML parse errors, is rethrown as one
            // IllegalStateException with the original as its cause. onEnable catches it and
            // disables the plugin.
            throw new IllegalStateException("Plugin file verification failed", e);
        }
    }
    
    private void loadConfig() {
        // This reads JavaPlugin's own getConfig, which loads the plugin's config.yml, rather than
        // going through configManager.
        FileConfiguration config = getConfig();
        effectSyncEnabled = config.getBoolean("effect-sync.enabled", true);
    }

    /**
     * The order matters: both players are healed and cleared first, then the first player's state
     * is copied onto the second, then both are told and the pair is recorded. Both helpers catch
     * their own exceptions, so the link is still recorded even if healing or syncing failed. Only
     * errors from messaging or the map writes reach the catch here.
     */
    public void linkHealth(Player firstPlayer, Player secondPlayer) {
        try {
            // Heal and clear effects for both players
            healAndClearEffects(firstPlayer, secondPlayer);

            // Synchronize all effects
            syncAllEffects(firstPlayer, secondPlayer);

            // Notify both players and store the link
            firstPlayer.sendMessage(ChatColor.GREEN + "You have linked health with " + secondPlayer.getName() + "!");
            secondPlayer.sendMessage(ChatColor.GREEN + "You have linked health with " + firstPlayer.getName() + "!");
            pendingLinkRequests.put(firstPlayer.getUniqueId(), secondPlayer.getUniqueId());
            pendingLinkRequests.put(secondPlayer.getUniqueId(), firstPlayer.getUniqueId());
        } catch (Exception e) {
            getLogger().severe("Failed to link health between players: " + e.getMessage());
        }
    }

    private void healAndClearEffects(Player firstPlayer, Player secondPlayer) {
        // Fixed at 20.0, capped by setHealth at each player's own maximum, which Bukkit would
        // otherwise reject.
        double maxHealth = 20.0;

        // Heal and clear effects for the first player
        try {
            versionSupport.setHealth(firstPlayer, maxHealth);
            // Each active effect is removed by its type, which leaves no potion effects on the
            // player before syncing.
            firstPlayer.getActivePotionEffects().forEach(effect -> firstPlayer.removePotionEffect(effect.getType()));

            // Heal and clear effects for the second player
            versionSupport.setHealth(secondPlayer, maxHealth);
            secondPlayer.getActivePotionEffects().forEach(effect -> secondPlayer.removePotionEffect(effect.getType()));

            // Notify players about the healing and effect clearing
            firstPlayer.sendMessage(ChatColor.GREEN + "You have been healed and your effects cleared!");
            secondPlayer.sendMessage(ChatColor.GREEN + "You have been healed and your effects cleared!");
        } catch (Exception e) {
            getLogger().severe("Failed to heal players and clear effects: " + e.getMessage());
        }
    }
    /**
     * The first player is the source and the second is the target. The second player gets the
     * first's health through the version adapter, then the first's saturation, then the first's
     * potion effects through EffectManager. Right after healAndClearEffects both players have no
     * effects, so this mainly matters when the two differ.
     */
    private void syncAllEffects(Player firstPlayer, Player secondPlayer) {
        try {
            // Synchronize health
            versionSupport.setHealth(secondPlayer, firstPlayer.getHealth());

            // Sync saturation
            secondPlayer.setSaturation(firstPlayer.getSaturation());

            // Use EffectManager to sync the potion effects
            effectManager.syncPotionEffects(firstPlayer, secondPlayer);            

            // Notify about effect sync
            secondPlayer.sendMessage(ChatColor.YELLOW + firstPlayer.getName() + "'s effects have been synced!");
        } catch (Exception e) {
            getLogger().severe("Failed to sync all effects between players: " + e.getMessage());
        }
    }

    @EventHandler
    public void onPlayerItemConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        // Runs for every consumed item, whether or not the player is linked. Players without links
        // produce an empty loop.
        syncHealthEffects(player);
    }

    private void syncHealthEffects(Player player) {
        try {
            LinkManager linkManager = getLinkManager();
            if (linkManager != null) {
                linkManager.getLinkedPlayers(player).forEach(linked -> {
                    // Guards against getLinkedPlayers including the player themselves, so
                    // absorption is never copied from a player onto that same player.
                    if (!linked.getUniqueId().equals(player.getUniqueId())) {
                        // The consumer is the source: their absorption is copied onto each linked
                        // player in turn.
                        effectManager.syncAbsorption(player, linked);
                    }
                });
            }
        } catch (Exception e) {
            getLogger().severe("Failed to sync health effects for player: " + player.getName());
            getLogger().severe(e.getMessage());
        }
    }

    @EventHandler
    public void onEntityPotionEffect(EntityPotionEffectEvent event) {
        // Only players are handled, so potion changes on mobs and other entities are ignored. The
        // change itself is passed to EffectManager only as the affected player.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            effectManager.handlePotionEffectChange(player);
        }
    }

  

    private void sendDamageIndicator(Player player, double damage) {
        try {
            // Show a DAMAGE_INDICATOR particle at the player's location
            if (player.getWorld() != null) {
                player.getWorld().spawnParticle(
                    Particle.DAMAGE_INDICATOR, 
                    player.getLocation(), 
                    1
                );
            }
            
            // Also tell the player in chat
            player.sendMessage(ChatColor.RED + "You took " + damage + " damage!");
        } catch (Exception e) {
            getLogger().severe("Failed to send damage indicator for player: " + player.getName());
            getLogger().severe(e.getMessage());
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers are seen here as well.
     */
    public Map<UUID, UUID> getPendingLinkRequests() {
        return pendingLinkRequests;
    }
}
