/*
 * Tests the rules that limit where and with whom groups form: world lists, invite refusals, the
 * bypass permission and full groups. It also checks that bad data.yml entries are tolerated, and
 * how server package versions map to version support.
 */
package me.ug88.healthsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import me.ug88.healthsync.managers.ConfigManager;
import me.ug88.healthsync.utils.UnsupportedVersionException;
import me.ug88.healthsync.utils.VersionSupportFactory;

import org.junit.jupiter.api.Test;

class RulesTest extends ServerTestBase {

    @Test
    void disabledWorldsWinOverEnabledOnesAndAnEnabledListExcludesTheRest() throws Exception {
        // end is in both lists and the disabled list wins; world_nether is in neither, and an
        // enabled list shuts out any world it does not name.
        start("settings.worlds.enabled-worlds", List.of("world", "end"), "settings.worlds.disabled-worlds", List.of("end"));
        ConfigManager config = plugin().getConfigManager();
        assertTrue(config.isWorldEnabled(server.getWorld("world")));
        assertFalse(config.isWorldEnabled(server.getWorld("end")));
        assertFalse(config.isWorldEnabled(server.getWorld("world_nether")));
        // A null world counts as not enabled.
        assertFalse(config.isWorldEnabled(null));
    }

    @Test
    void invitesAreRefusedForSelfUnknownGroupedAndFullCases() throws Exception {
        // A cap of two lets Alice and Bob fill their group, so the full case can be reached.
        start("settings.max-linked-players", 2);
        linkAliceAndBob();
        run("join Carol", "join Dave", "Dave: /linkhealth create");
        assertTrue(run("Carol: /linkhealth invite Carol").contains("[Carol] [HealthSync] You cannot invite yourself."));
        assertTrue(run("Carol: /linkhealth invite Nobody").contains("That player was not found"));
        // An offline player counts as not found for invites, even one who owns a group.
        assertTrue(run("quit Dave", "Carol: /linkhealth invite Dave").contains("That player was not found"));
        assertTrue(run("Carol: /linkhealth invite Bob").contains("[Carol] [HealthSync] Bob is already in a group."));
        assertTrue(run("Alice: /linkhealth invite Carol").contains("[Alice] [HealthSync] The group is full (at most 2 players)."));
        assertTrue(run("Carol: /linkhealth invite").contains("Usage: /linkhealth invite <player>"));
        // Alice's refused invite left Carol with nothing pending.
        assertNull(plugin().getLinkManager().getPendingInviteGroup(player("Carol")));
    }

    @Test
    void bypassHoldersCanOnlyBeInvitedByOpsWhenTheOverrideIsOn() throws Exception {
        start();
        run("join Alice", "join Bob", "perm Bob healthsync.bypass true");
        // A bypass holder cannot be invited by a non-operator, but with ops-override-bypass on, as
        // at this start, an operator can still invite them.
        assertTrue(run("Alice: /linkhealth invite Bob").contains("[Alice] [HealthSync] Bob cannot be invited to a group."));
        assertTrue(run("op Alice", "Alice: /linkhealth invite Bob").contains("Invite sent to Bob."));

        restart("settings.ops-override-bypass", false);
        run("join Alice", "join Carol", "perm Carol healthsync.bypass true");
        // With the override off, the invite to a bypass holder is refused.
        assertTrue(run("Alice: /linkhealth invite Carol").contains("Carol cannot be invited to a group."));
    }

    @Test
    void acceptingAnInviteToAGroupThatFilledUpKeepsTheInvite() throws Exception {
        start("settings.max-linked-players", 2);
        // Two invites are outstanding when Bob's accept fills the group to the cap of two.
        run("join Alice", "join Bob", "join Carol", "Alice: /linkhealth invite Bob", "Alice: /linkhealth invite Carol",
                "Bob: /linkhealth accept");
        String out = run("Carol: /linkhealth accept");
        assertTrue(out.contains("[Carol] [HealthSync] The group is full (at most 2 players)."));
        assertFalse(out.contains("You joined"));
        assertNull(group("Carol"));
        // The failed accept kept Carol's invite, so she can still deny it and Alice is told.
        assertTrue(run("Carol: /linkhealth deny").contains("[Alice] [HealthSync] Carol denied your invite."));
    }

    @Test
    void aMalformedGroupInDataYmlIsSkippedAndTheRestLoad() throws Exception {
        UUID good = UUID.randomUUID();
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        // There are three entries: a valid one, one whose owner is not a UUID, and one whose key
        // is not a UUID and has no owner or members. Alice's UUID is the offline-mode form built
        // from her name, so group("Alice") finds the valid group.
        String data = "groups:\n  " + good + ":\n    name: Good\n    owner: " + alice + "\n    members:\n    - " + alice + "\n"
                + "  " + UUID.randomUUID() + ":\n    name: Broken\n    owner: not-a-uuid\n    members: []\n"
                + "  not-a-uuid:\n    name: Worse\n";
        dataFile("data.yml").getParentFile().mkdirs();
        Files.writeString(dataFile("data.yml").toPath(), data);
        start();
        assertTrue(output().contains("[WARNING] [HealthSync] Failed to load group not-a-uuid"));
        // Only the valid group loads, and its id is taken from its key.
        assertTrue(output().contains("Loaded 1 groups."));
        assertEquals("Good", group("Alice").getName());
        assertEquals(good, group("Alice").getId());
    }

    @Test
    void versionFactoryReadsPackageVersions() throws Exception {
        start();
        // v1_8 and v1_12 packages map to legacy support and v1_13_R2 does not, while a version
        // part that is not a number throws the checked exception.
        assertTrue(VersionSupportFactory.getVersionSupport("v1_8_R3").isLegacyVersion());
        assertTrue(VersionSupportFactory.getVersionSupport("v1_12_R1").isLegacyVersion());
        assertFalse(VersionSupportFactory.getVersionSupport("v1_13_R2").isLegacyVersion());
        assertThrows(UnsupportedVersionException.class, () -> VersionSupportFactory.getVersionSupport("v1_x_R1"));
    }
}
