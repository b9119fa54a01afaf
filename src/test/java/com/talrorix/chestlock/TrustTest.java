/*
 * Checks who may open a locked chest: player trust on one chest or across the owner's chests,
 * LuckPerms group trust, clearing and deleting locks, bypass, tab completion, GriefDefender claim
 * rules, radius limits and refusing unknown players. assertOpens right-clicks and requires exactly
 * one of the opened and cancelled markers in the printed text. Most tests start from
 * aliceLocksChest or aliceLocksChestWithFriends and add chests with aliceLocks, so alice owns
 * every lock involved.
 */
package com.talrorix.chestlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TrustTest extends ServerTestBase {
    /** A right click of the player on the chest opens it, or is cancelled. */
    private void assertOpens(boolean opens, String player, String at) {
        String out = run("right " + player + " " + at);
        // Checking both markers makes a click that prints both, or neither, fail.
        assertEquals(opens, out.contains("[" + player + "] (opened"), out);
        assertEquals(!opens, out.contains("(cancelled)"), out);
    }

    /** As aliceLocksChest, and carol (online) is a member of the LuckPerms group friends. */
    private void aliceLocksChestWithFriends() {
        aliceLocksChest();
        // The group is made and carol put in it before she joins.
        run("group friends", "usergroup carol friends", "join carol");
    }

    private void aliceLocks(String at) {
        // Places, aims and locks in one run, and requires the lock to succeed.
        has(run("place alice CHEST " + at, "look alice " + at, "cmd alice chest lock"), "[alice] Container locked.");
    }

    @Test
    void trustUntrustAndUntrustAll() {
        aliceLocksChest();
        has(run("cmd alice chest trust bob"), "[alice] Successfully trusted bob on this chest!");
        assertOpens(true, "bob", "0 64 0");
        has(run("cmd alice chest untrust bob"), "[alice] Successfully removed trust for bob on this chest!");
        assertOpens(false, "bob", "0 64 0");

        run("join carol", "cmd alice chest trust bob");
        aliceLocks("5 64 5");
        run("cmd alice chest trust bob", "cmd alice chest trust carol");
        // The count is trust entries: bob on 0 64 0, plus bob and carol on 5 64 5, gives 3 players
        // over 2 chests.
        has(run("cmd alice chest untrust all"), "[alice] Successfully removed trust for 3 player(s) from 2 chest(s)!");
        assertOpens(false, "bob", "0 64 0");
        assertOpens(false, "bob", "5 64 5");
        assertOpens(false, "carol", "5 64 5");
    }

    @Test
    void trustAllAndUntrustAllWithAndWithoutRadius() {
        aliceLocksChest();
        aliceLocks("50 64 0");
        // From 0 64 0 a radius of 10 reaches the first chest but not the one 50 blocks away.
        run("tp alice 0 64 0");
        has(run("cmd alice chest trustall bob 10"), "[alice] Successfully trusted bob on 1 chest(s)!");
        assertOpens(true, "bob", "0 64 0");
        assertOpens(false, "bob", "50 64 0");
        // Without a radius every chest of alice's is covered, yet the count is 1 because bob was
        // already trusted on 0 64 0.
        has(run("cmd alice chest trustall bob"), "[alice] Successfully trusted bob on 1 chest(s)!");
        assertOpens(true, "bob", "50 64 0");

        // Radius 10 removes bob only from the near chest; the later call without a radius then
        // finds him only at 50 64 0.
        has(run("cmd alice chest untrustall bob 10"), "[alice] Successfully removed trust for bob on 1 chest(s)!");
        assertOpens(false, "bob", "0 64 0");
        assertOpens(true, "bob", "50 64 0");
        has(run("cmd alice chest untrustall bob"), "[alice] Successfully removed trust for bob on 1 chest(s)!");
        assertOpens(false, "bob", "50 64 0");
    }

    @Test
    void trustGroupLetsItsMembersInUntilUntrusted() {
        aliceLocksChestWithFriends();
        has(run("cmd alice chest trustgroup friends"), "[alice] Successfully trusted group friends on this chest!");
        assertOpens(true, "carol", "0 64 0");
        // bob is not in friends, so the group trust does not let him in.
        assertOpens(false, "bob", "0 64 0");
        has(run("cmd alice chest untrustgroup friends"),
                "[alice] Successfully removed trust for group friends on this chest!");
        assertOpens(false, "carol", "0 64 0");
    }

    @Test
    void trustGroupAllAndUntrustGroupAll() {
        aliceLocksChestWithFriends();
        aliceLocks("5 64 5");
        has(run("cmd alice chest trustgroupall friends"),
                "[alice] Successfully trusted group friends on 2 chest(s)!");
        assertOpens(true, "carol", "0 64 0");
        assertOpens(true, "carol", "5 64 5");
        has(run("cmd alice chest untrustgroupall friends"),
                "[alice] Successfully removed trust for group friends from 2 chest(s)!");
        assertOpens(false, "carol", "0 64 0");
        assertOpens(false, "carol", "5 64 5");
    }

    @Test
    void clearTrustsOfPlayersGroupsAndBoth() {
        aliceLocksChestWithFriends();
        String[] trustBoth = {"cmd alice chest trust bob", "cmd alice chest trustgroup friends"};
        run(trustBoth);
        // cleartrusts removes only player trusts, so carol still opens through the group.
        has(run("cmd alice chest cleartrusts"), "[alice] Successfully removed trust for 1 player(s) on this chest!");
        assertOpens(false, "bob", "0 64 0");
        assertOpens(true, "carol", "0 64 0");
        has(run("cmd alice chest cleartrustsgroups"), "[alice] Successfully removed trust for 1 group(s) on this chest!");
        assertOpens(false, "carol", "0 64 0");

        run(trustBoth);
        has(run("cmd alice chest cleartrustsboth"),
                "[alice] Successfully removed trust for 1 player(s) and 1 group(s) on this chest!");
        assertOpens(false, "bob", "0 64 0");
        assertOpens(false, "carol", "0 64 0");
    }

    @Test
    void deleteRemovesTheLockAndItsTrusts() {
        aliceLocksChestWithFriends();
        run("cmd alice chest trust bob", "cmd alice chest trustgroup friends");
        // Deleting a second time reports no lock rather than deleting again.
        has(run("cmd alice chest delete"), "[alice] Lock and all its data deleted.");
        has(run("cmd alice chest delete"), "[alice] This container has no lock.");
        // The fresh lock starts with no trusts, so neither bob nor carol can open.
        has(run("cmd alice chest lock"), "[alice] Container locked.");
        assertOpens(false, "bob", "0 64 0");
        assertOpens(false, "carol", "0 64 0");
        // a lock deleted while unlocked leaves no group trust for the next unlock and lock to bring back
        run("cmd alice chest trustgroup friends", "cmd alice chest unlock", "cmd alice chest delete",
                "cmd alice chest lock", "cmd alice chest unlock", "cmd alice chest lock");
        assertOpens(false, "carol", "0 64 0");
        // a chest locked before it paired is deleted through the pair
        aliceLocks("11 64 0");
        // The chest placed at 10 64 0 pairs with the locked one at 11 64 0; this half was never
        // locked itself, yet delete aimed at it removes the lock.
        has(run("place alice CHEST 10 64 0", "look alice 10 64 0", "cmd alice chest delete"),
                "[alice] Lock and all its data deleted.");
    }

    @Test
    void bypassOpensOthersChestsOnlyWhenSwitchedOn() {
        aliceLocksChest();
        // Having talrorix.bypass is not enough; access stays restricted until bob switches it on.
        run("perm bob talrorix.bypass", "join carol");
        assertOpens(false, "bob", "0 64 0");
        has(run("cmd bob chest bypass"), "[bob] Bypass enabled. You can now access all chests.");
        assertOpens(true, "bob", "0 64 0");
        has(run("cmd bob chest bypass"), "[bob] Bypass disabled. You will now be restricted by chest locks.");
        assertOpens(false, "bob", "0 64 0");
        // carol lacks talrorix.bypass, so even the toggle is refused.
        has(run("cmd carol chest bypass"), "[carol] You don't have permission to do that.");
    }

    @Test
    void tabCompletesSubcommandsByPermissionPlayersGroupsAndTiers() {
        run("join alice", "join bob", "group friends");
        String all = run("tab bob chest ");
        // With no extra permissions bob's list has trust but neither lockpick nor reload.
        assertTrue(all.contains(" trust,") && !all.contains("lockpick") && !all.contains("reload"), all);
        assertEquals("tab: lock", run("tab bob chest lo").strip());
        run("perm bob talrorix.lockpick");
        // Granting talrorix.lockpick adds lockpick to the matches for lo.
        assertEquals("tab: lock, lockpick", run("tab bob chest lo").strip());
        assertEquals("tab: bob", run("tab alice chest trust b").strip());
        assertEquals("tab: friends", run("tab alice chest trustgroup f").strip());
        // Lockpick completes tier names, here the two starting with m.
        assertEquals("tab: medium, mythical", run("tab bob chest lockpick m").strip());
        assertEquals("tab: alerts", run("tab bob chest al").strip());
        run("join boris", "perm alice talrorix.lockpickget.other");
        // After a tier and an amount, lockpickget completes online player names for a sender with
        // talrorix.lockpickget.other.
        assertEquals("tab: bob, boris", run("tab alice chest lockpickget weak 5 b").strip());
    }

    @Test
    void griefDefenderClaimsDecideLockingOpeningAndLockpicking() throws IOException {
        // The claim command prints claim and the claim's id, kept for the claimtrust lines; the
        // claim spans -5 to 5 in x and z, covering both chests used here.
        String claim = run("claim alice -5 -5 5 5").strip().substring("claim ".length());
        run("join alice", "join bob", "place bob CHEST 1 64 1", "look bob 1 64 1");
        has(run("cmd bob chest lock"), "[bob] You cannot lock containers in this claim.");
        run("claimtrust " + claim + " bob ACCESSOR");
        // ACCESSOR trust is not enough to lock in alice's claim; CONTAINER trust is.
        has(run("cmd bob chest lock"), "[bob] You cannot lock containers in this claim.");
        run("claimtrust " + claim + " bob CONTAINER");
        has(run("cmd bob chest lock"), "[bob] Container locked.");

        // As claim owner alice can open bob's locked chest and unlock it.
        assertOpens(true, "alice", "1 64 1");
        has(run("look alice 1 64 1", "cmd alice chest unlock"), "[alice] Container unlocked.");

        aliceLocks("3 64 3");
        // A 0.0 success rate makes every mythical attempt fail, so FAILED shows the attempt ran
        // rather than being blocked.
        config("lockpicking.success_rates.mythical", 0.0);
        run("perm bob talrorix.lockpick", "perm bob talrorix.lockpickget", "cmd bob chest lockpickget mythical 2", "look bob 3 64 3");
        String blocked = "[bob] You cannot pick locks in a claim you are trusted in.";
        String off = run("cmd bob chest lockpick mythical");
        assertTrue(off.contains("[bob] FAILED!") && !off.contains(blocked), off);
        // With this setting on, bob's CONTAINER trust in alice's claim now stops the attempt
        // before it starts.
        config("griefdefender.block_lockpick_in_trusted_foreign_claim", true);
        has(run("cmd bob chest lockpick mythical"), blocked);
    }

    @Test
    void radiusOutside1To100OrNoNumberIsRefused() {
        aliceLocksChest();
        for (String radius : new String[] {"0", "ten"}) {
            // 0 falls below the range and ten is not a number; both give the same message, checked
            // in two parts.
            has(run("cmd alice chest trustall bob " + radius), "[alice] Radius must be ", "between 1 and 100.");
            has(run("cmd alice chest untrustall bob " + radius), "[alice] Radius must be ", "between 1 and 100.");
        }
        // None of the refused commands trusted bob.
        assertOpens(false, "bob", "0 64 0");
    }

    @Test
    void groupTrustSurvivesUnlockAndRelock() {
        aliceLocksChestWithFriends();
        run("cmd alice chest trustgroup friends");
        // Unlike delete, unlocking and relocking keeps the group trust.
        has(run("cmd alice chest unlock", "cmd alice chest lock"), "[alice] Container unlocked.", "[alice] Container locked.");
        assertOpens(true, "carol", "0 64 0");
        assertOpens(false, "bob", "0 64 0");
    }

    @Test
    void trustOfAPlayerWhoNeverPlayedIsRefused() {
        aliceLocksChest();
        has(run("cmd alice chest trust nobody"), "[alice] Player nobody has never played on this server.");
        // Joining after the refusal does not make the earlier trust take effect.
        run("join nobody");
        assertOpens(false, "nobody", "0 64 0");
    }
}
