package me.ug88.healthsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class SyncTest extends ServerTestBase {

    @Test
    void damageIsSharedAndAGroupDeathKillsEveryMember() throws Exception {
        start();
        linkAliceAndBob();
        run("damage Alice 5");
        // Alice's 5 damage reaches Bob at once, with no tick: 20 - 5 leaves him at 15.0.
        assertEquals(15.0, player("Bob").getHealth());
        // Without group-death-sync a lethal hit kills only the member who took it.
        run("damage Alice 20", "tick");
        assertTrue(player("Alice").isDead());
        assertFalse(player("Bob").isDead());
        assertEquals(15.0, player("Bob").getHealth());

        restart("settings.group-death-sync", true);
        run("join Alice", "join Bob");
        // No invite is typed after the restart, so the earlier link must still hold; 25 is more
        // than Bob's full 20, and with group-death-sync Alice dies with him.
        String out = run("damage Bob 25");
        assertTrue(out.contains("[death] Alice shared the fate of Bob."));
        assertTrue(out.contains("[death] Bob died"));
        assertTrue(player("Alice").isDead());
    }

    @Test
    void healingReachesEveryMemberCappedAtTheirMax() throws Exception {
        start();
        linkAliceAndBob();
        run("health Alice 10", "tick");
        assertEquals(10.0, player("Bob").getHealth());
        run("heal Bob 4");
        assertEquals(14.0, player("Alice").getHealth());
        run("maxhealth Bob 16", "heal Alice 6");
        // Alice's 6 takes her from 14 to 20, while Bob stops at his new maximum of 16.
        assertEquals(20.0, player("Alice").getHealth());
        assertEquals(16.0, player("Bob").getHealth());
    }

    @Test
    void hungerIsPooledPerGroupEveryTick() throws Exception {
        start();
        linkAliceAndBob();
        run("food Alice 10 3", "tick");
        assertEquals(10, player("Bob").getFoodLevel());
        assertEquals(3.0f, player("Bob").getSaturation());
        // Changes of two members in one tick add up.
        run("food Alice 14", "food Bob 8", "tick");
        // From the pooled 10, Alice's change is +4 and Bob's is -2, so both end at 10 + 4 - 2 =
        // 12.
        assertEquals(12, player("Alice").getFoodLevel());
        assertEquals(12, player("Bob").getFoodLevel());
    }

    @Test
    void effectsFollowNextTickAndAbsorptionWhenEating() throws Exception {
        start();
        linkAliceAndBob();
        run("effect Alice speed 30 1");
        // The effect is not copied when it is given; it reaches Bob only with the next tick.
        assertTrue(player("Bob").getActivePotionEffects().isEmpty());
        run("tick");
        assertEquals(PotionEffectType.SPEED, player("Bob").getActivePotionEffects().iterator().next().getType());
        run("absorption Alice 4", "eat Alice");
        assertEquals(4.0, player("Bob").getAbsorptionAmount());
    }

    @Test
    void joiningMembersAreSyncedAndQuittingOnesMayBeRemoved() throws Exception {
        start("settings.worlds.disabled-worlds", List.of("nether"));
        linkAliceAndBob();
        run("quit Bob", "damage Alice 6", "tick", "join Bob", "tick 9");
        assertEquals(20.0, player("Bob").getHealth());
        // Alice fell to 14 while Bob was offline; the sync lands on the tenth tick after his join
        // and brings him to 14.
        assertTrue(run("tick").contains("[Bob] Synced stats with your group!"));
        assertEquals(14.0, player("Bob").getHealth());
        assertTrue(run("quit Bob", "join Bob nether", "tick 10").contains("[Bob] [HealthSync] Health sync is paused"));

        restart("settings.remove-on-disconnect", true);
        run("join Alice", "join Bob", "quit Bob");
        assertNull(group("Bob"));
    }

    @Test
    void aRespawningMemberTakesAPartnersState() throws Exception {
        start();
        linkAliceAndBob();
        run("damage Alice 30", "tick", "respawn Bob", "damage Bob 6", "tick", "respawn Alice", "tick");
        // One tick after respawning, Alice is still at 20; the second tick gives her Bob's 14.
        assertEquals(20.0, player("Alice").getHealth());
        run("tick");
        assertEquals(14.0, player("Alice").getHealth());
    }

    @Test
    void disabledWorldsPauseOrKick() throws Exception {
        start("settings.worlds.disabled-worlds", List.of("nether"));
        linkAliceAndBob();
        assertTrue(run("world Bob nether").contains("[Bob] [HealthSync] Health sync is paused"));
        run("damage Alice 5");
        // While Bob is paused, Alice's 5 damage leaves him at 20.
        assertEquals(20.0, player("Bob").getHealth());
        assertTrue(run("world Bob world").contains("[Bob] [HealthSync] Health sync has resumed."));
        run("tick 5");
        assertEquals(15.0, player("Bob").getHealth());

        restart("settings.worlds.restriction-mode", "KICK");
        run("join Alice", "join Bob");
        assertTrue(run("world Bob nether").contains("[Bob] [HealthSync] You entered a world where health sync is disabled"));
        // In KICK mode, entering the disabled world takes Bob out of the group on both sides.
        assertNull(group("Bob"));
        assertFalse(group("Alice").isMember(player("Bob").getUniqueId()));
    }
}
