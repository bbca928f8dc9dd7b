package me.ug88.healthsync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import me.ug88.healthsync.objects.Group;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Runs HealthSync on the stand-in server as an admin would: the plugin is loaded from its
 * plugin.yml in target/classes and enabled, and each line is typed into the stand-in console.
 */
abstract class ServerTestBase {
    @TempDir
    Path root;
    Server server;
    // Where the plugin is loaded from: its classes and resources, as in its jar.
    File pluginLocation = new File("target/classes");
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Console console;

    /**
     * Starts the server. Each pair of arguments sets a config.yml path before the plugin loads.
     */
    void start(Object... settings) throws IOException {
        if (settings.length > 0) {
            File config = dataFile("config.yml");
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(config.exists() ? config : new File("target/classes/config.yml"));
            for (int i = 0; i < settings.length; i += 2) {
                yml.set((String) settings[i], settings[i + 1]);
            }
            yml.save(config);
        }
        server = new Server(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.getPluginManager().enablePlugin(server.loadPlugin(pluginLocation));
        console = new Console(server);
    }

    void restart(Object... settings) throws IOException {
        server.shutdown();
        start(settings);
    }

    /**
     * Types the lines and returns what the server printed meanwhile.
     */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) {
            console.run(line);
        }
        return output().substring(from);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    File dataFile(String name) {
        return new File(root.toFile(), "plugins/HealthSync/" + name);
    }

    HealthSync plugin() {
        return HealthSync.getInstance();
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    Group group(String name) {
        return plugin().getLinkManager().getPlayerGroup(server.getOfflinePlayer(name).getUniqueId());
    }

    /**
     * Alice owns a group that Bob has joined, and the join syncs 10 ticks later have run.
     */
    void linkAliceAndBob() {
        run("join Alice", "join Bob", "Alice: /linkhealth invite Bob", "Bob: /linkhealth accept", "tick 10");
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.shutdown();
        }
    }
}
