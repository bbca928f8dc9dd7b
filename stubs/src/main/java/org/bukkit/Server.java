// Stand-in for the Bukkit server API: the one server. It loads plugin jars from plugins/, keeps the
// players, worlds, commands and permission defaults, and prints what players and the console are
// told and what plugins log. There is no world simulation, network or rendering.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final PrintStream out;
    // -Dstandin.version=1.12.2-R0.1-SNAPSHOT on the java command line makes a legacy server.
    private final String bukkitVersion = System.getProperty("standin.version", "1.20.4-R0.1-SNAPSHOT");
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    // Known players by lower-case name; they stay known after they quit.
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + strip(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.logger = createLogger("Server");
        Bukkit.setServer(this);
    }

    public String getName() {
        return "Stand-in";
    }

    public String getVersion() {
        return "stand-in (MC: " + bukkitVersion.split("-")[0] + ")";
    }

    public String getBukkitVersion() {
        return bukkitVersion;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return consoleSender;
    }

    public synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    public static String strip(String text) {
        return net.md_5.bungee.api.ChatColor.stripColor(text);
    }

    // Each logger prints its records as "[LEVEL] [name] text".
    public Logger createLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String thrown = record.getThrown() != null ? ": " + record.getThrown() : "";
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order, and each is enabled right after it loads; Bukkit orders
        // plugins by their declared dependencies.
        Arrays.sort(jars);
        for (File jar : jars) {
            JavaPlugin plugin = loadPlugin(jar);
            if (plugin != null) pluginManager.enablePlugin(plugin);
        }
    }

    /**
     * Loads a plugin from a jar or a classes folder: plugin.yml names its main class, version,
     * commands and permissions. The data folder is plugins/NAME.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File file) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            Map<String, Object> yml;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String name = String.valueOf(yml.get("name"));
            JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))),
                    new File(root, "plugins/" + name), loader);
            Map<String, Object> declared = (Map<String, Object>) yml.getOrDefault("commands", Collections.emptyMap());
            for (String command : declared.keySet()) {
                commands.put(command.toLowerCase(), new PluginCommand(command, plugin));
            }
            Map<String, Map<String, Object>> permissions =
                    (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Collections.emptyMap());
            permissions.forEach((node, props) -> permissionDefaults.put(node, String.valueOf(props.getOrDefault("default", "op"))));
            pluginManager.addPlugin(plugin);
            return plugin;
        } catch (Exception e) {
            logger.severe("Could not load plugin " + file + ": " + e);
            return null;
        }
    }

    public void shutdown() {
        // Only plugins are disabled; unlike a real shutdown, players are not kicked and stay
        // online.
        pluginManager.disablePlugins();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // The last argument may be empty: "linkhealth " completes the first argument.
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        return command == null ? Collections.emptyList()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // The node's plugin.yml default: "true", "false", "op" or "not op"; null when undeclared.
    public String getPermissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    public World getWorld(String name) {
        // An unknown name creates a new world here; Bukkit returns null for a world that is not
        // loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    public Player getPlayer(String name) {
        // Only a full name, in any case, finds a player; Bukkit's getPlayer also accepts a unique
        // name prefix.
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    // A name never seen before becomes a known offline player with its offline-mode UUID.
    public Player getOfflinePlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
    }

    // An unknown id gives a player without a name, as a real server does for one it never saw.
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new Player(this, null, id));
    }

    public List<Player> getOnlinePlayers() {
        // A new list is built on each call, and later joins or quits do not change it; Bukkit
        // returns an unmodifiable live view.
        return players.values().stream().filter(Player::isOnline).collect(Collectors.toCollection(ArrayList::new));
    }

    public Inventory createInventory(Player holder, int size, String title) {
        // The holder is dropped here, while Bukkit's inventory reports it as its holder.
        return new Inventory(size, title);
    }
}
