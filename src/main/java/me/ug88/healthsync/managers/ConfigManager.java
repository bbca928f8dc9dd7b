/*
 * Loads config.yml and messages.yml into cached fields and maps, which the rest of the plugin
 * reads through getters. loadConfig must run first: it writes any missing default files, may merge
 * a newer bundled config template into the user's config.yml, and then calls reloadConfigs to
 * reread both files and refill the cached values. The merge walks the template line by line. It
 * keeps the template's comments and layout but writes the user's current value for each leaf key
 * the user also has. Message prefix and colour codes are applied once at load, so getMessage only
 * looks up a message and fills in placeholders.
 */
package me.ug88.healthsync.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.ug88.healthsync.HealthSync;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final HealthSync plugin;
    /**
     * Keyed by the full dotted path in messages.yml. Values already carry the prefix and
     * translated colours, and loadMessages rebuilds the map from scratch.
     */
    private final Map<String, String> messages = new HashMap<>();
    /**
     * Maps a key to a permission node from the permissions section of config.yml. getPermission
     * falls back to healthsync.<key> when a key is absent.
     */
    private final Map<String, String> permissions = new HashMap<>();
    private FileConfiguration config;
    private FileConfiguration messagesConfig;
    private File messagesFile;

    // Settings
    private boolean linkHunger;
    private boolean persistentGroups;
    private boolean groupDeathSync;
    private boolean removeOnDisconnect;
    /**
     * Read from settings.save-interval, separately from autoSaveInterval, which comes from
     * settings.auto-save.interval; both default to 300.
     */
    private int saveInterval;
    private boolean debug;
    private boolean autoSave;
    private int autoSaveInterval;
    private boolean effectSyncEnabled;
    private String restrictionMode;
    /**
     * World-name lists for isWorldEnabled. A missing key gives an empty list from getStringList,
     * which for enabledWorlds means no whitelist.
     */
    private List<String> enabledWorlds;
    private List<String> disabledWorlds;
    private boolean updateChecker;
    private double configVersion;
    private boolean autoUpdateConfig;

    public ConfigManager(HealthSync plugin) {
        this.plugin = plugin;
    }

    /**
     * The order matters. Defaults are written first so updateConfig has a file to merge, and
     * reloadConfigs runs last so the cached settings reflect the merged file. auto-update-config
     * is read before the merge and defaults to true.
     */
    public void loadConfig() {
        plugin.saveDefaultConfig();
        saveDefaultMessagesConfig();
        config = plugin.getConfig();

        // Check if auto-update is enabled
        if (config.getBoolean("auto-update-config", true)) {
            updateConfig();
        }

        reloadConfigs();
    }

    /**
     * Compares config-version in the user's file with the bundled template, and backs up and
     * rewrites config.yml only when the user's version is lower. Example: user 0.2 against
     * template 0.3 merges, while 0.3 against 0.3 only logs. A user file without config-version
     * counts as 0.0, and a template without one counts as 0.3.
     */
    private void updateConfig() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) return;

        FileConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);
        double currentVersion = currentConfig.getDouble("config-version", 0.0);

        // Load internal resource to just read the version
        YamlConfiguration internalConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource("config.yml")));
        double newestVersion = internalConfig.getDouble("config-version", 0.3);

        if (currentVersion < newestVersion) {
            plugin.getLogger().info("Updating configuration file from version " + currentVersion + " to " + newestVersion + "...");
            
            // Create Backup
            createBackup(configFile);

            // Structural Merge (Preserve Comments & Sync Values)
            try {
                // Collects the output file line by line; it replaces config.yml only after the
                // whole template has been walked.
                List<String> newLines = new ArrayList<>();
                // Read template from internal resources (lines preserved)
                List<String> internalLines;
                try (Scanner scanner = new Scanner(plugin.getResource("config.yml"), "UTF-8")) {
                    internalLines = new ArrayList<>();
                    while (scanner.hasNextLine()) {
                        internalLines.add(scanner.nextLine());
                    }
                }

                // Maps each indent width to the last key seen at that width, which gives the chain
                // of parent keys for the current line. Joining the keys in ascending indent order
                // gives the dotted path.
                Map<Integer, String> pathMap = new HashMap<>();
                // Indent width of a leaf key whose deeper template lines are being dropped; -1
                // means no skip is active.
                int skipUntilLevel = -1;

                for (int i = 0; i < internalLines.size(); i++) {
                    String line = internalLines.get(i);
                    String trimmed = line.trim();
                    int currentIndent = 0;
                    while (currentIndent < line.length() && Character.isWhitespace(line.charAt(currentIndent))) currentIndent++;

                    // While skipping, blank lines and any line indented deeper than the replaced
                    // key are dropped, comments included. The first line at that indent or
                    // shallower ends the skip and is then handled normally.
                    if (skipUntilLevel != -1) {
                        if (trimmed.isEmpty() || currentIndent > skipUntilLevel) {
                            continue; 
                        }
                        skipUntilLevel = -1;
                    }

                    // Empty lines and comments are kept as they are
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                        newLines.add(line);
                        continue;
                    }

                    // Matches a key line, with the leading whitespace in group 1 and the key in
                    // group 2. A key has no spaces, colons or #, so list items such as - value do
                    // not match and are copied unchanged below.
                    Pattern keyPattern = Pattern.compile("^(\\s*)([^:\\s#]+):.*");
                    Matcher matcher = keyPattern.matcher(line);

                    if (matcher.find()) {
                        String indent = matcher.group(1);
                        String keyName = matcher.group(2);
                        int indentLevel = indent.length();

                        // A key at indent n replaces any earlier key at n, and deeper levels are
                        // removed, so siblings and dedents reset the path. Example: server: at 0,
                        // then port: at 2 gives server.port, and a later name: at 0 gives name.
                        pathMap.put(indentLevel, keyName);
                        pathMap.keySet().removeIf(level -> level > indentLevel);

                        String fullPath = pathMap.entrySet().stream()
                                .sorted(Map.Entry.comparingByKey())
                                .map(Map.Entry::getValue)
                                .collect(Collectors.joining("."));

                        // Check if user has this path and it's a leaf node. config-version keeps
                        // the template's value, so the merged file is not merged again.
                        if (currentConfig.contains(fullPath) && !currentConfig.isConfigurationSection(fullPath)
                                && !fullPath.equals("config-version")) {
                            // Only leaf values are taken from the user. A key the user lacks, or
                            // one that is a section for the user, keeps the template line as is.
                            Object userVal = currentConfig.get(fullPath);
                            
                            // The template line's trailing comment is kept. It is found at the
                            // first #, so a # inside the template's own value also starts it.
                            String comment = "";
                            if (line.contains("#")) {
                                comment = line.substring(line.indexOf("#"));
                            }
                            
                            // Structural replacement for lists
                            if (userVal instanceof List) {
                                List<?> list = (List<?>) userVal;
                                if (list.isEmpty()) {
                                    // An empty user list is written inline as [], plus any
                                    // comment.
                                    newLines.add(indent + keyName + ": []" + (comment.isEmpty() ? "" : " " + comment));
                                } else {
                                    newLines.add(indent + keyName + ":" + (comment.isEmpty() ? "" : " " + comment));
                                    // Items are indented two spaces past their key, one per -
                                    // line.
                                    String itemIndent = indent + "  "; 
                                    for (Object item : list) {
                                        // Strings are wrapped in double quotes, with backslashes and
                                        // quotes escaped. Other values use String.valueOf, for
                                        // example 300 or true.
                                        String itemStr = (item instanceof String) ? "\"" + ((String) item).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(item);
                                        newLines.add(itemIndent + "- " + itemStr);
                                    }
                                }
                            } else {
                                // Example: a user value of 300 writes key: 300, and the text hi is
                                // written wrapped in double quotes. The template comment is then
                                // appended.
                                String valStr = (userVal instanceof String) ? "\"" + ((String) userVal).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(userVal);
                                newLines.add(indent + keyName + ": " + valStr + (comment.isEmpty() ? "" : " " + comment));
                            }

                            // Skip any nested structures
                            if (i + 1 < internalLines.size()) {
                                String nextLine = internalLines.get(i+1);
                                if (!nextLine.trim().isEmpty()) {
                                    int nextIndent = 0;
                                    while (nextIndent < nextLine.length() && Character.isWhitespace(nextLine.charAt(nextIndent))) nextIndent++;
                                    if (nextIndent > indentLevel) {
                                        skipUntilLevel = indentLevel;
                                    }
                                }
                            }
                        } else {
                            // Key is new or user has a section here: use template's structure
                            newLines.add(line);
                        }
                    } else {
                        // Lines that are not comments, blank, or key lines, such as list items
                        // outside a skipped block, are copied from the template.
                        newLines.add(line);
                    }
                }
                
                // Write the merged lines back to config.yml
                Files.write(configFile.toPath(), newLines, StandardCharsets.UTF_8);
                
                // Makes the plugin reread the merged file from disk. reloadConfigs reloads it
                // again afterwards anyway.
                plugin.reloadConfig();
                plugin.getLogger().info("Configuration file successfully updated to v" + newestVersion + " while preserving all comments.");
            } catch (Exception e) {
                // Any failure here is only logged, and loading goes on with whatever config.yml
                // holds. The backup step has already run by this point.
                plugin.getLogger().severe("Could not structural-merge configuration: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            plugin.getLogger().info("Configuration is up to date (v" + newestVersion + ").");
        }
    }

    /**
     * Uses the first unused number n and copies the file to backups/config.yml.backup.n, so
     * earlier backups are kept. Example: with .1 and .2 present it writes .3. A failed copy is
     * only logged, and the merge still goes ahead.
     */
    private void createBackup(File file) {
        File backupDir = new File(plugin.getDataFolder(), "backups");
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        int i = 1;
        while (true) {
            File backupFile = new File(backupDir, "config.yml.backup." + i);
            if (!backupFile.exists()) {
                try {
                    Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("An incremental backup has been created: backups/" + backupFile.getName());
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not create backup of configuration: " + e.getMessage());
                }
                return;
            }
            i++;
        }
    }

    /**
     * Sets messagesFile, which reloadConfigs loads from, so this must run before the first reload.
     * An existing messages.yml is left untouched.
     */
    private void saveDefaultMessagesConfig() {
        if (messagesFile == null) {
            messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        }
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
    }

    private void reloadConfigs() {
        try {
            // reloadConfig builds a new configuration object, so it is taken after the reload
            plugin.reloadConfig();
            config = plugin.getConfig();
            
            // Reload messages.yml
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
            
            // Load settings
            loadSettings();
            // Runs after config and messagesConfig are assigned, because these loaders read those
            // fields.
            loadMessages();
            loadPermissions();

            // Load auto-save settings
            autoSave = config.getBoolean("settings.auto-save.enabled", true);
            // Interval default is 300. The unit is whatever the scheduling code that reads it
            // uses.
            autoSaveInterval = config.getInt("settings.auto-save.interval", 300);

            // Load debug mode
            debug = config.getBoolean("debug.enabled", false);
            // Effect sync is enabled by default
            effectSyncEnabled = config.getBoolean("settings.effect-sync.enabled", true);
        } catch (Exception e) {
            // An exception stops loading at that step, and fields set after it keep their previous
            // values. The debug flag checked here is the one from the previous load, because debug
            // is only set near the end of the try.
            plugin.getLogger().severe("Failed to load configuration: " + e.getMessage());
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    private void loadSettings() {
        // Load settings from config with defaults
        linkHunger = config.getBoolean("settings.link-hunger", true);
        persistentGroups = config.getBoolean("settings.persistent-groups", true);
        groupDeathSync = config.getBoolean("settings.group-death-sync", false);
        removeOnDisconnect = config.getBoolean("settings.remove-on-disconnect", false);
        saveInterval = config.getInt("settings.save-interval", 300);
        
        // Upper-cased so that a KICK check against it does not depend on the case used in the
        // file. The PAUSE default applies when the key is absent.
        restrictionMode = config.getString("settings.worlds.restriction-mode", "PAUSE").toUpperCase();
        enabledWorlds = config.getStringList("settings.worlds.enabled-worlds");
        disabledWorlds = config.getStringList("settings.worlds.disabled-worlds");
        updateChecker = config.getBoolean("update-checker", true);
        configVersion = config.getDouble("config-version", 0.3);
        autoUpdateConfig = config.getBoolean("auto-update-config", true);
    }

    /**
     * Example: prefix &7[HS] and errors.x: Oops are stored under errors.x as the colour-translated
     * [HS] Oops. getKeys(true) also returns section paths, which the isString check skips.
     */
    private void loadMessages() {
        // Get the prefix
        String prefix = color(messagesConfig.getString("prefix", "&8[&cHealthSync&8] &7"));

        // Load all messages recursively. Entries removed from the file are dropped on reload.
        messages.clear();
        for (String key : messagesConfig.getKeys(true)) {
            if (messagesConfig.isString(key)) {
                String message = messagesConfig.getString(key);
                if (message != null) {
                    // Don't add the prefix to the prefix itself
                    messages.put(key, key.equals("prefix") ? color(message) : color(prefix + message));
                }
            }
        }
    }

    /**
     * Reads only the direct children of the permissions section, storing each key with its string
     * value.
     */
    private void loadPermissions() {
        permissions.clear();
        if (config.contains("permissions")) {
            for (String key : config.getConfigurationSection("permissions").getKeys(false)) {
                permissions.put(key, config.getString("permissions." + key));
            }
        }
    }

    /**
     * A missing path returns readable Message not found text rather than null, so callers can send
     * the result directly.
     */
    public String getMessage(String path) {
        return messages.getOrDefault(path, "Message not found: " + path);
    }

    /**
     * Each {key} in the message is replaced by its value. Example: Joined {count} with count=3
     * gives Joined 3. Colours were translated at load, so & codes inside a value stay as typed.
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        String message = getMessage(path);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            message = message.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return message;
    }

    /**
     * Example: with no entry for reload, this returns healthsync.reload.
     */
    public String getPermission(String key) {
        return permissions.getOrDefault(key, "healthsync." + key);
    }

    /**
     * Translates color codes in the given string.
     * 
     * @param message The message to translate
     * @return The translated message
     */
    public String color(String message) {
        // Turns & followed by a valid colour or format code into Minecraft's section-sign form;
        // any other & is left as is.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    // Helper to get message with single placeholder
    public String getMessage(String path, String placeholder, String value) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put(placeholder, value);
        return getMessage(path, placeholders);
    }

    /**
     * Rereads both files and refills every cached value. It does not run the version merge or
     * recreate missing default files.
     */
    public void reload() {
        reloadConfigs();
    }

    // Getters for settings
    public boolean isLinkHunger() {
        return linkHunger;
    }

    public boolean isPersistentGroups() {
        return persistentGroups;
    }

    public boolean isGroupDeathSync() {
        return groupDeathSync;
    }

    public boolean isRemoveOnDisconnect() {
        return removeOnDisconnect;
    }

    public int getSaveInterval() {
        return saveInterval;
    }

    public boolean isDebug() {
        return debug;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public boolean isAutoSaveEnabled() {
        return autoSave;
    }

    public int getAutoSaveInterval() {
        return autoSaveInterval;
    }

    public boolean isEffectSyncEnabled() {
        return effectSyncEnabled;
    }

    public String getRestrictionMode() {
        return restrictionMode;
    }

    /**
     * A null world counts as disabled, and names must match exactly, case included. Example: with
     * enabled [world] and disabled [], world_nether is disabled; with enabled [] and disabled
     * [world_nether], world is enabled.
     */
    public boolean isWorldEnabled(World world) {
        if (world == null) return false;
        String name = world.getName();
        
        // Check blacklist first
        if (disabledWorlds.contains(name)) return false;
        
        // If whitelist is empty, all worlds (except blacklisted) are enabled
        if (enabledWorlds.isEmpty()) return true;
        
        // Otherwise check whitelist
        return enabledWorlds.contains(name);
    }

    public boolean isUpdateCheckerEnabled() {
        return updateChecker;
    }

}
