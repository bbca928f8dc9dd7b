/*
 * Covers the plugin's startup and shutdown. This includes the resource check, saving and reloading
 * groups, merging an older config, message and permission lookup, the update check, version
 * support and the linkHealth call. Tests write files into the data folder before start() to shape
 * what the plugin loads, and use restart() or shutdown to check what it left behind. Config
 * overrides are passed as key-value pairs.
 */
package me.ug88.healthsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {

    @Test
    void enableLoadsFilesAndDisableSavesGroups() throws Exception {
        start();
        assertTrue(output().contains("[INFO] [HealthSync] HealthSync has been enabled successfully!"));
        // Enabling writes the default config.yml and messages.yml into the data folder.
        assertTrue(dataFile("config.yml").exists() && dataFile("messages.yml").exists());
        run("join Alice", "Alice: /linkhealth create Team");
        // data.yml is deleted while the server runs, so its reappearance proves that shutdown
        // itself saves the groups.
        Files.delete(dataFile("data.yml").toPath());
        server.shutdown();
        assertTrue(Files.readString(dataFile("data.yml").toPath()).contains("name: Team"));
    }

    @Test
    void aJarWithoutMessagesYmlIsDisabled() throws Exception {
        // The plugin is loaded from a folder holding only plugin.yml and config.yml, copied from
        // the build output, so the resource check finds messages.yml missing.
        pluginLocation = new File(root.toFile(), "jar");
        pluginLocation.mkdirs();
        for (String name : List.of("plugin.yml", "config.yml")) {
            Files.copy(new File("target/classes", name).toPath(), new File(pluginLocation, name).toPath());
        }
        start();
        assertTrue(output().contains("Failed to verify plugin files: Missing required resource file(s): messages.yml"));
        // The command stays registered but its plugin is disabled, and no config.yml is written
        // because the check failed before any defaults were copied.
        assertFalse(server.getPluginCommand("linkhealth").getPlugin().isEnabled());
        assertFalse(dataFile("config.yml").exists());
    }

    @Test
    void helpInfoAndReload() throws Exception {
        start();
        linkAliceAndBob();
        String out = run("Bob: /healthsync help");
        assertTrue(out.contains("[Bob] HealthSync Commands:"));
        // Help hides the admin commands from a non-operator.
        assertFalse(out.contains("/clearlinks"));
        assertTrue(run("op Bob", "Bob: /healthsync help").contains("/clearlinks - Clear all health links"));
        // Alice, though she owns the group, lacks the info permission. Bob, now an operator, sees
        // 2 linked players in 1 group.
        assertTrue(run("Alice: /healthsync info").contains("You do not have permission"));
        out = run("Bob: /healthsync info");
        assertTrue(out.contains("Version: 1.0.0") && out.contains("Linked Players: 2") && out.contains("Active Links: 1"));

        String config = Files.readString(dataFile("config.yml").toPath());
        // The files on disk are edited and then reloaded, which shows both are read again:
        // link-hunger becomes false and the newly added key resolves.
        Files.writeString(dataFile("config.yml").toPath(), config.replace("link-hunger: true", "link-hunger: false"));
        Files.writeString(dataFile("messages.yml").toPath(), "reloaded-key: \"&aNew text\"\n", java.nio.file.StandardOpenOption.APPEND);
        assertTrue(run("Bob: /healthsync reload").contains("[Bob] [HealthSync] Configuration and messages reloaded."));
        assertFalse(plugin().getConfigManager().isLinkHunger());
        // The prefix is put in front of the message, and & codes become § colour codes.
        assertEquals("§8[§cHealthSync§8] §7§aNew text", plugin().getConfigManager().getMessage("reloaded-key"));
        assertTrue(run("Alice: /healthsync reload").contains("You do not have permission"));
    }

    @Test
    void groupsPersistAcrossARestart() throws Exception {
        start();
        linkAliceAndBob();
        restart();
        // The group came back from data.yml: one group, owned by Alice with Bob as a member,
        // matched by the offline players' UUIDs.
        assertTrue(output().contains("Loaded 1 groups."));
        assertEquals("Alice's Group", group("Bob").getName());
        assertTrue(group("Alice").isMember(server.getOfflinePlayer("Bob").getUniqueId()));
        assertEquals(server.getOfflinePlayer("Alice").getUniqueId(), group("Bob").getOwnerId());
    }

    @Test
    void anOlderConfigIsMergedIntoTheTemplateWithABackup() throws Exception {
        // An old config at version 0.2 with a comment of the user's own, custom values, and no
        // enabled-worlds or rows keys.
        String old = "# my settings\nsettings:\n  link-hunger: false\n  worlds:\n    restriction-mode: KICK\n"
                + "    disabled-worlds:\n    - nether\ngui:\n  title: '&5Mine'\nconfig-version: 0.2\n";
        dataFile("config.yml").getParentFile().mkdirs();
        Files.writeString(dataFile("config.yml").toPath(), old);
        start();
        String merged = Files.readString(dataFile("config.yml").toPath());
        // The merged file takes the template's comments and layout and keeps the user's values,
        // writing strings in double quotes. Keys the old file lacked, such as enabled-worlds and
        // rows 3, get their defaults.
        assertTrue(merged.contains("  # Share food and saturation inside a group\n  link-hunger: false\n"));
        assertTrue(merged.contains("    restriction-mode: \"KICK\"\n"));
        assertTrue(merged.contains("    disabled-worlds:\n      - \"nether\"\n"));
        assertTrue(merged.contains("    enabled-worlds: []\n"));
        assertTrue(merged.contains("  title: \"&5Mine\"\n  rows: 3\n"));
        assertTrue(merged.contains("config-version: 0.3"));
        // The user's own comment is not carried over, and the original file is saved unchanged as
        // backup 1.
        assertFalse(merged.contains("# my settings"));
        assertEquals(old, Files.readString(dataFile("backups/config.yml.backup.1").toPath()));
        assertFalse(plugin().getConfigManager().isLinkHunger());
        assertEquals("KICK", plugin().getConfigManager().getRestrictionMode());

        // A second start finds version 0.3 and merges nothing; putting the old file back makes the
        // next merge write a backup numbered 2.
        restart();
        assertTrue(output().contains("Configuration is up to date (v0.3)."));
        Files.writeString(dataFile("config.yml").toPath(), old);
        restart();
        assertTrue(dataFile("backups/config.yml.backup.2").exists());
    }

    @Test
    void messagesTakePrefixColoursPlaceholdersAndPermissionsCanBeRenamed() throws Exception {
        dataFile("messages.yml").getParentFile().mkdirs();
        // This messages.yml holds only a prefix and one message and is not filled in from the
        // defaults, so any other key reports that it is missing, as the listlinked refusal below
        // shows.
        Files.writeString(dataFile("messages.yml").toPath(), "prefix: '&6[HS] '\nsuccess:\n  group-created: '&aMade {group}'\n");
        // Only the list permission is renamed; gui keeps its healthsync. default.
        start("permissions.list", "myserver.list");
        assertTrue(run("join Alice", "Alice: /linkhealth create Team").contains("[Alice] [HS] Made Team\n"));
        assertEquals("§6[HS] §aMade X", plugin().getConfigManager().getMessage("success.group-created", "group", "X"));
        assertEquals("Message not found: errors.nothing", plugin().getConfigManager().getMessage("errors.nothing"));

        assertEquals("myserver.list", plugin().getConfigManager().getPermission("list"));
        assertEquals("healthsync.gui", plugin().getConfigManager().getPermission("gui"));
        assertTrue(run("Alice: /listlinked").contains("Message not found: errors.no-permission"));
        // Granting the renamed node is enough for Alice to list groups.
        assertTrue(run("perm Alice myserver.list true", "Alice: /listlinked").contains("[Owner] Alice"));
    }

    @Test
    void theUpdateCheckLogsANewerVersionAndTellsAdmins() throws Exception {
        // A local HTTP server on a free port answers 1.10.0 and counts requests, so the test can
        // prove when no request is made.
        AtomicInteger requests = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version", exchange -> {
            requests.incrementAndGet();
            byte[] body = "1.10.0\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/version";
            start("update-checker-url", url);
            // The check runs asynchronously, so the log is polled for up to about five seconds,
            // 100 times 50 ms.
            for (int i = 0; i < 100 && !output().contains("available"); i++) {
                Thread.sleep(50);
            }
            // Compared part by part, 1.10.0 is newer than the running 1.0.0 at the second part,
            // where 10 beats 0.
            assertTrue(output().contains("[INFO] [HealthSync] A new version of HealthSync is available: 1.10.0 (running 1.0.0)"));
            // Only Alice, who is an operator, is told on joining; Bob lacks the admin permission.
            assertTrue(run("join Bob", "op Alice", "join Alice").contains("[Alice] [HealthSync] A new version of HealthSync is available: 1.10.0"));
            assertFalse(output().contains("[Bob] [HealthSync] A new version"));

            // With the checker off, and then with an empty address, no request is made, so the
            // count stays at the single one from the first start.
            restart("update-checker", false);
            // The shipped config has no address: nothing is fetched and nothing is logged.
            restart("update-checker", true, "update-checker-url", "");
            // The pause gives any stray asynchronous request time to arrive before the count is
            // read.
            Thread.sleep(300);
            assertEquals(1, requests.get());
            assertFalse(output().contains("Could not check for updates"));

            // An address that fails still logs the warning.
            restart("update-checker-url", url.replace("/version", "/missing"));
            for (int i = 0; i < 100 && !output().contains("Could not check"); i++) {
                Thread.sleep(50);
            }
            // The warning carries the exception message, which here begins with the requested
            // address.
            assertTrue(output().contains("[WARNING] [HealthSync] Could not check for updates: http://127.0.0.1:"));
        } finally {
            // The server is stopped in finally so that the port is released even when an assertion
            // fails.
            http.stop(0);
        }
    }

    @Test
    void versionSupportFollowsTheServerVersion() throws Exception {
        try {
            // The property sets the version the test server reports before each start, and it is
            // cleared in finally so later tests see the default.
            System.setProperty("standin.version", "1.12.2-R0.1-SNAPSHOT");
            start();
            assertTrue(plugin().getVersionSupport().isLegacyVersion());
            linkAliceAndBob();
            // Alice, already at full health, is healed by 1 and damaged by 4, ending at 16; Bob's
            // synced health is held at his maximum of 10.
            run("maxhealth Bob 10", "heal Alice 1", "damage Alice 4");
            assertEquals(10.0, player("Bob").getHealth());

            System.setProperty("standin.version", "1.20.4-R0.1-SNAPSHOT");
            restart();
            assertFalse(plugin().getVersionSupport().isLegacyVersion());

            // A base release has no patch number.
            System.setProperty("standin.version", "1.12-R0.1-SNAPSHOT");
            restart();
            assertTrue(plugin().isEnabled());
            // A version with no patch number still parses, and 1.12 counts as legacy.
            assertTrue(plugin().getVersionSupport().isLegacyVersion());

            System.setProperty("standin.version", "unknown");
            restart();
            // A version that cannot be read leaves the plugin disabled.
            assertTrue(output().contains("Failed to initialize version support!"));
            assertFalse(plugin().isEnabled());
        } finally {
            System.clearProperty("standin.version");
        }
    }

    @Test
    void linkHealthHealsBothAndCopiesTheFirstPlayersState() throws Exception {
        start();
        // Alice is hurt to 14 and her food and saturation are set while Bob is poisoned, so the
        // healing and the copy can both be seen.
        run("join Alice", "join Bob", "damage Alice 6", "food Alice 20 2", "effect Bob poison 10");
        Player alice = player("Alice");
        Player bob = player("Bob");
        alice.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 0));
        // Only output produced after this point is checked.
        int from = output().length();
        plugin().linkHealth(alice, bob);
        String out = output().substring(from);
        assertTrue(out.contains("[Alice] You have linked health with Bob!"));
        assertTrue(out.contains("[Bob] Alice's effects have been synced!"));
        // Both players are healed to full, Bob takes Alice's saturation of 2, and Bob's effects
        // end up empty.
        assertEquals(20.0, alice.getHealth());
        assertEquals(20.0, bob.getHealth());
        assertEquals(2.0f, bob.getSaturation());
        assertTrue(bob.getActivePotionEffects().isEmpty());
        // The pair is recorded in the pending requests in both directions, each player keyed to
        // the other.
        assertEquals(bob.getUniqueId(), plugin().getPendingLinkRequests().get(alice.getUniqueId()));
        assertEquals(alice.getUniqueId(), plugin().getPendingLinkRequests().get(bob.getUniqueId()));
    }
}
