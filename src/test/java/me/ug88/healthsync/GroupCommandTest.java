/*
 * Drives the group commands end to end and checks two things: the chat lines each player receives,
 * and the group state read back through group() and the link manager. Each test starts a fresh
 * server with start(), which can take config overrides as key-value pairs. It then feeds run()
 * scripted steps such as joining, quitting, ticking and typing a command as a named sender. Many
 * tests begin from linkAliceAndBob, which leaves Alice owning "Alice's Group" with Bob as a
 * member, as the later assertions on owner and members show.
 */
package me.ug88.healthsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GroupCommandTest extends ServerTestBase {

    @Test
    void createMakesANamedGroupOnce() throws Exception {
        // disabled-worlds is set to nether so that Carol, who joins in that world, can exercise
        // the world check, while Alice joins an allowed world.
        start("settings.worlds.disabled-worlds", List.of("nether"));
        assertTrue(run("join Alice", "Alice: /linkhealth create Team").contains("[Alice] [HealthSync] Group Team has been created."));
        assertEquals("Team", group("Alice").getName());
        // A second create by someone already in a group is refused with the already-in-a-group
        // message instead of making another group.
        assertTrue(run("Alice: /linkhealth create Other").contains("You are already in a group!"));
        assertTrue(run("join Carol nether", "Carol: /linkhealth create").contains("Health sync is disabled in this world."));
        // The refusal in a disabled world leaves Carol with no group at all.
        assertNull(group("Carol"));
    }

    @Test
    void inviteMakesTheInvitersGroupSendsButtonsAndExpires() throws Exception {
        start();
        // Inviting while in no group first creates a group for the inviter, named after them as
        // "Alice's Group".
        String out = run("join Alice", "join Bob", "Alice: /linkhealth invite Bob");
        assertTrue(out.contains("[Alice] [HealthSync] Group Alice's Group has been created."));
        assertTrue(out.contains("[Alice] [HealthSync] Invite sent to Bob."));
        assertTrue(out.contains("[Bob] [HealthSync] Alice invited you"));
        // The accept and deny buttons are clickable text; the commands they run are printed after
        // the labels.
        assertTrue(out.contains("[Bob] [ACCEPT]  [DENY] [/linkhealth accept] [/linkhealth deny]"));
        // The invite is still pending after 1199 ticks, and the single further tick below produces
        // the expiry notice for both inviter and invitee.
        assertFalse(run("tick 1199").contains("expired"));
        out = run("tick");
        assertTrue(out.contains("[Alice] Invite to Bob has expired."));
        assertTrue(out.contains("[Bob] Invite from Alice has expired."));
        // Once expired, the invite is gone, so accepting reports that there is no pending invite.
        assertTrue(run("Bob: /linkhealth accept").contains("You have no pending invite."));
    }

    @Test
    void acceptJoinsCopiesStatsAndTellsMembers() throws Exception {
        start();
        // Alice's health and food are changed before Bob accepts, so that the copy made on joining
        // can be checked against values other than the defaults of 20.
        run("join Alice", "join Bob", "Alice: /linkhealth invite Bob", "health Alice 12", "food Alice 8");
        String out = run("Bob: /linkhealth accept");
        assertTrue(out.contains("[Alice] [HealthSync] Bob joined your group."));
        assertTrue(out.contains("[Bob] [HealthSync] You joined Alice's Group."));
        assertTrue(group("Bob").isMember(player("Alice").getUniqueId()));
        // Bob takes on the group's current values from Alice: health 12 and food 8.
        assertEquals(12.0, player("Bob").getHealth());
        assertEquals(8, player("Bob").getFoodLevel());
    }

    @Test
    void denyTellsTheOwnerAndDropsTheInvite() throws Exception {
        start();
        String out = run("join Alice", "join Bob", "Alice: /linkhealth invite Bob", "Bob: /linkhealth deny");
        assertTrue(out.contains("[Alice] [HealthSync] Bob denied your invite."));
        assertTrue(out.contains("[Bob] [HealthSync] You denied the invite."));
        // Denying leaves Bob outside any group and drops the invite, as the failed accept below
        // shows.
        assertNull(group("Bob"));
        assertTrue(run("Bob: /linkhealth accept").contains("You have no pending invite."));
    }

    @Test
    void leavingPassesOwnershipOnAndRemovesAnEmptyGroup() throws Exception {
        start();
        linkAliceAndBob();
        // When the owner leaves, the remaining member, Bob, becomes the owner.
        String out = run("Alice: /linkhealth leave");
        assertTrue(out.contains("[Alice] [HealthSync] You left your group."));
        assertTrue(out.contains("[Bob] [HealthSync] You are now the owner of your group."));
        assertEquals(player("Bob").getUniqueId(), group("Bob").getOwnerId());
        // With its last member gone, the group is removed rather than kept empty.
        run("Bob: /linkhealth leave");
        assertTrue(plugin().getLinkManager().getAllGroups().isEmpty());
    }

    @Test
    void deleteIsForTheOwnerOrAnAdminAndTellsMembers() throws Exception {
        start();
        linkAliceAndBob();
        // A plain member cannot delete the group, and naming another player's group needs an admin
        // permission that Bob lacks.
        assertTrue(run("Bob: /linkhealth delete").contains("Only the group owner can delete the group!"));
        assertTrue(run("Bob: /linkhealth delete Alice").contains("You do not have permission"));
        String out = run("Alice: /linkhealth delete");
        assertTrue(out.contains("[Bob] [HealthSync] Your group has been disbanded."));
        assertTrue(out.contains("[Alice] [HealthSync] Your group has been deleted."));
        assertNull(group("Bob"));

        // Carol is made an operator so that the admin form, disband with a player name, can remove
        // the group Alice has just created again.
        run("Alice: /linkhealth create", "join Carol", "op Carol");
        assertTrue(run("Carol: /linkhealth disband Alice").contains("[Carol] [HealthSync] Health links have been cleared."));
        assertTrue(plugin().getLinkManager().getAllGroups().isEmpty());
    }

    @Test
    void unlinkLeavesOrRemovesOnlineAndOfflineMembers() throws Exception {
        start();
        linkAliceAndBob();
        // Carol joins as a third member so that both a kick by a non-owner and a kick of an
        // offline member can be tried.
        run("join Carol", "Alice: /linkhealth invite Carol", "Carol: /linkhealth accept");
        assertTrue(run("Bob: /unlinkhealth Carol").contains("Only the group owner can kick members."));

        String out = run("Alice: /unlinkhealth Bob");
        assertTrue(out.contains("[Alice] [HealthSync] Bob was removed from your group."));
        assertTrue(out.contains("[Bob] [HealthSync] Alice removed you from the group."));
        assertNull(group("Bob"));

        // Carol is offline when kicked: the reply says so, yet she is still removed from the
        // group.
        out = run("quit Carol", "Alice: /unlinkhealth Carol");
        assertTrue(out.contains("That player is offline"));
        assertNull(group("Carol"));

        // With no name given, unlinkhealth makes the sender leave; Alice is by now the last
        // member, so her group goes too.
        run("Alice: /unlinkhealth");
        assertNull(group("Alice"));
    }

    @Test
    void listLinkedShowsEveryGroupAndItsMembers() throws Exception {
        start();
        // The console may run listlinked, and with no groups it gets the no-groups message.
        assertTrue(run("console: /listlinked").contains("[console] [HealthSync] There are no groups."));
        linkAliceAndBob();
        // Bob quits first so that the listing shows one online and one offline member, with the
        // owner marked.
        String out = run("quit Bob", "console: /listlinked");
        assertTrue(out.contains("• Alice's Group (2 members)"));
        assertTrue(out.contains("- [Owner] Alice (Online)"));
        assertTrue(out.contains("- [Member] Bob (Offline)"));
    }

    @Test
    void clearLinksIsForAdminsAndRemovesEveryGroup() throws Exception {
        start();
        linkAliceAndBob();
        run("join Carol", "Carol: /linkhealth create");
        // A plain member lacks the permission to clear links, while the console has it.
        assertTrue(run("Bob: /clearlinks").contains("You do not have permission"));
        String out = run("console: /clearlinks");
        assertTrue(out.contains("[console] [HealthSync] Health links have been cleared."));
        // Clearing tells each online member that their group was disbanded.
        assertTrue(out.contains("[Bob] [HealthSync] Your group has been disbanded."));
        assertTrue(plugin().getLinkManager().getAllGroups().isEmpty());
        assertNull(group("Carol"));
    }

    @Test
    void tabCompletionOffersWhatEachSenderMayType() throws Exception {
        start();
        linkAliceAndBob();
        run("join Carol");
        // Alice, an owner without admin rights, is offered only the player subcommands, in this
        // order.
        assertTrue(run("tab Alice /linkhealth ").contains("[tab] create, invite, accept, deny, leave, delete"));
        // Player names are filtered by the typed prefix C, so only Carol is offered.
        assertTrue(run("tab Alice /linkhealth invite C").contains("[tab] Carol\n"));
        // For the owner, unlinkhealth offers the other members, here only Bob.
        assertTrue(run("tab Alice /unlinkhealth ").contains("[tab] Bob\n"));
        // Carol is in no group, so she is offered nothing.
        assertTrue(run("tab Carol /unlinkhealth ").contains("[tab] \n"));
        assertTrue(run("tab Bob /healthsync ").contains("[tab] help\n"));
        // Once Bob is an operator, reload and info are offered after help.
        assertTrue(run("op Bob", "tab Bob /healthsync ").contains("[tab] help, reload, info"));
    }
}
