/*
 * Checks the management inventory that /healthsync opens. It covers the layout as printed by the
 * inv step, the refresh after membership or health changes, and the handling of clicks. headSlot
 * finds a member's head by its name, so a click can target a person without assuming where that
 * person's head sits.
 */
package me.ug88.healthsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class GuiTest extends ServerTestBase {

    // The slot of the head whose name ends with the player's name, in what the viewer has open.
    private int headSlot(String viewer, String name) {
        Inventory inventory = player(viewer).getOpenInventory().getTopInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // The display name carries a role tag in front, such as "[Member] Bob", so it is
            // matched with endsWith; the item type is compared by its enum name.
            if (inventory.getItem(slot) != null && inventory.getItem(slot).getItemMeta().getDisplayName().endsWith(name)
                    && inventory.getItem(slot).getType().name().equals("PLAYER_HEAD")) {
                return slot;
            }
        }
        // Returns -1 when no player head with that name is open.
        return -1;
    }

    @Test
    void guiShowsTheGroupAndIsRefreshed() throws Exception {
        start();
        linkAliceAndBob();
        // Carol joins as a third member so that the member count on the book in slot 4 reads 3.
        run("join Carol", "Alice: /linkhealth invite Carol", "Carol: /linkhealth accept", "Alice: /healthsync");
        String out = run("inv Alice");
        assertTrue(out.contains("[inv] Alice: Health Sync Management"));
        assertTrue(out.contains("4: BOOK Group: Alice's Group | Owner: You | Members: 3"));
        assertTrue(out.contains("PLAYER_HEAD [Owner] Alice | Status: Online | Health: 20.0/20.0 | Food: 20/20\n"));
        // Only other members' heads carry the click-to-kick line for the owner; Alice's own line
        // ends right after her food value.
        assertTrue(out.contains("PLAYER_HEAD [Member] Bob | Status: Online | Health: 20.0/20.0 | Food: 20/20 |  | Click to Kick"));

        // A member who left is gone from the open GUI at the next refresh.
        out = run("quit Bob", "Carol: /linkhealth leave", "damage Alice 5", "tick 20", "inv Alice");
        assertFalse(out.contains("[Member] Carol"));
        // Splitting on PLAYER_HEAD and subtracting one counts the heads: two are left, since
        // offline Bob stays in the group and Carol, who left, is dropped.
        assertEquals(2, out.split("PLAYER_HEAD").length - 1);
        assertTrue(out.contains("[Member] Bob | Status: Offline"));
        // Damage of 5 shows as 15.0/20.0 once the 20 waited ticks have passed.
        assertTrue(out.contains("[Owner] Alice | Status: Online | Health: 15.0/20.0"));
        // A player in no group sees a barrier in slot 13.
        assertTrue(run("join Dave", "Dave: /healthsync", "inv Dave").contains("13: BARRIER Not in a Group"));
    }

    @Test
    void clicksAreCancelledAndHeadsRemoveMembers() throws Exception {
        start();
        linkAliceAndBob();
        run("join Carol", "Alice: /linkhealth invite Carol", "Carol: /linkhealth accept");
        // Clicks in the open GUI are cancelled, from slot 0 to slot 26, the last of three rows.
        assertTrue(run("Alice: /healthsync", "click Alice 0").contains("[click] Alice slot 0 cancelled"));
        assertTrue(run("click Alice 26").contains("cancelled"));

        String out = run("click Alice " + headSlot("Alice", "Bob"));
        assertTrue(out.contains("[Alice] [HealthSync] Bob was removed from your group."));
        assertTrue(out.contains("[Bob] [HealthSync] Alice removed you from the group."));
        assertNull(group("Bob"));

        run("Carol: /healthsync");
        // A non-owner clicking another member's head is refused.
        assertTrue(run("click Carol " + headSlot("Carol", "Alice")).contains("[Carol] [HealthSync] You do not have permission"));
        // Clicking one's own head leaves the group.
        assertTrue(run("click Carol " + headSlot("Carol", "Carol")).contains("[Carol] [HealthSync] You left your group."));
        assertNull(group("Carol"));
        // Once Carol has left her group, the same click is no longer cancelled.
        assertTrue(run("click Carol 0").contains("not cancelled"));
    }
}
