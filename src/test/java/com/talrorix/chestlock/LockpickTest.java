/*
 * Tests lockpicking, reinforcement, temporary access and the admin and owner lock rules against
 * the same scripted server. weakRate sets the weak tier's success rate to 0.0 or 1.0 so each
 * outcome is certain. Picks are tried with the lockpick command naming a tier, or by
 * right-clicking while holding a pick. Results are read from chat lines, cancellations and
 * inventory listings, where picks show as GOLD_NUGGET with their tier name.
 */
package com.talrorix.chestlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class LockpickTest extends ServerTestBase {
    /**
     * Full weak-tier result lines; other tiers are named differently.
     */
    private static final String SUCCESS = "[bob] SUCCESS! You successfully picked the lock with your Weak Lockpick!";
    private static final String FAILED = "[bob] FAILED! Your Weak Lockpick broke and the lock remains secure.";

    /**
     * With 0.0 every weak pick fails and with 1.0 every one succeeds.
     */
    private void weakRate(double rate) throws IOException {
        config("lockpicking.success_rates.weak", rate);
    }

    /** alice's chest at 0 64 0 is locked; bob may pick it and holds {@code amount} weak lockpicks. */
    private void bobHoldsLockpicks(int amount) {
        aliceLocksChest();
        run("perm bob talrorix.lockpick", "perm bob talrorix.lockpickget", "cmd bob chest lockpickget weak " + amount,
                "look bob 0 64 0");
    }

    @Test
    void lockpickCommandGrantsTemporaryAccessOnlyOnSuccess() throws IOException {
        aliceLocksChest();
        weakRate(0.0);
        // Without talrorix.lockpick the command is refused outright.
        has(run("look bob 0 64 0", "cmd bob chest lockpick weak"), "[bob] You don't have permission to do that.");
        config("lockpicking.success_rates.mythical", 1.0);
        // Even at rate 1.0 the mythical attempt fails because bob holds no mythical pick, and his
        // click stays cancelled.
        String out = run("perm bob talrorix.lockpick", "cmd bob chest lockpick mythical", "right bob 0 64 0");
        has(out, "[bob] You need a lockpick of the tier you name", "(cancelled)");
        lacks(out, "SUCCESS");
        // At rate 0.0 one of bob's two picks is spent on the failed attempt, leaving x1, and alice
        // gets an alert.
        out = run("perm bob talrorix.lockpickget", "cmd bob chest lockpickget weak 2", "hand bob 5",
                "cmd bob chest lockpick weak", "right bob 0 64 0", "inv bob");
        has(out, FAILED, "[alice] ALERT! Someone attempted to lockpick your chest", "(cancelled)", "slot 0: GOLD_NUGGET x1");
        weakRate(1.0);
        // The remaining pick succeeds at rate 1.0 and is used up, so no GOLD_NUGGET remains and
        // bob's click opens the chest.
        out = run("cmd bob chest lockpick weak", "right bob 0 64 0", "inv bob");
        has(out, SUCCESS, "[bob] You now have temporary access", "[bob] (opened Chest)");
        lacks(out, "GOLD_NUGGET");
    }

    @Test
    void lockpickItemIsUsedUpGrantsAccessAndAlertsOwner() throws IOException {
        bobHoldsLockpicks(2);
        weakRate(1.0);
        // The first click uses one of bob's two picks, leaving the named x1 stack; the second
        // click, after hand bob 1, opens through the access just granted.
        String out = run("right bob 0 64 0", "inv bob", "hand bob 1", "right bob 0 64 0");
        has(out, SUCCESS, "[alice] WARNING! Your chest at World: world, X: 0.0, Y: 64.0, Z: 0.0 was lockpicked by bob!",
                "slot 0: GOLD_NUGGET x1 \"Weak Lockpick\"", "[bob] (opened Chest)");
    }

    @Test
    void lockpickgetGivesTierAndQuantityToAnotherPlayer() {
        run("join alice", "join bob", "perm alice talrorix.lockpickget");
        // Giving picks to another player needs talrorix.lockpickget.other on top of lockpickget.
        has(run("cmd alice chest lockpickget advanced 3 bob"),
                "[alice] You don't have permission to give lockpicks to other players.");
        String out = run("perm alice talrorix.lockpickget.other", "cmd alice chest lockpickget advanced 3 bob", "inv bob");
        has(out, "[alice] You gave 3x Advanced Lockpick to bob!", "[bob] You received 3x Advanced Lockpick from alice!",
                "slot 0: GOLD_NUGGET x3 \"Advanced Lockpick\"");
    }

    @Test
    void reinforcementRaisesLevelAndLockpickAttemptsDegradeIt() throws IOException {
        aliceLocksChest();
        config("reinforcement.attempts_per_degradation", 2);
        weakRate(0.0);
        // alice right-clicks her chest with the reinforcement item; no IRON_INGOT is left
        // afterwards, so applying it used the item up.
        String out = run("perm alice talrorix.lockpickget", "cmd alice chest lockpickget reinforcement", "right alice 0 64 0",
                "inv alice", "cmd alice chest inspect");
        has(out, "[alice] SUCCESS! Chest reinforced!", "[alice] Reinforcement level: 1/1", "[alice] Reinforcement: 1/1");
        assertFalse(out.contains("IRON_INGOT"), out);
        // attempts_per_degradation is 2, so bob's two failed picks at rate 0.0 drop reinforcement
        // from 1/1 to 0/1 and alert alice.
        out = run("perm bob talrorix.lockpick", "perm bob talrorix.lockpickget", "cmd bob chest lockpickget weak 2",
                "look bob 0 64 0", "cmd bob chest lockpick weak", "cmd bob chest lockpick weak", "cmd alice chest inspect");
        has(out, "[alice] ALERT! Your chest reinforcement at World: world, X: 0.0, Y: 64.0, Z: 0.0 has degraded",
                "[alice] Reinforcement: 0/1");
    }

    @Test
    void adminLockRefusesOthersAndLockpicksAndBypassUnlock() throws IOException {
        // Rate 1.0 shows that the admin-lock refusal does not depend on chance.
        weakRate(1.0);
        String out = run("join alice", "join bob", "join carol", "join dave", "perm alice talrorix.adminlock",
                "place alice CHEST 0 64 0", "look alice 0 64 0", "cmd alice chest adminlock", "right bob 0 64 0");
        has(out, "[alice] Admin lock created.", "[bob] This chest is locked by an admin.", "(cancelled)");
        // Another holder of talrorix.adminlock opens an admin lock.
        has(run("perm carol talrorix.adminlock", "right carol 0 64 0"), "[carol] (opened Chest)");
        out = run("perm bob talrorix.lockpick", "look bob 0 64 0", "cmd bob chest lockpick weak", "right bob 0 64 0");
        has(out, "[bob] Admin locks cannot be picked.", "(cancelled)");
        // A refused item pick leaves bob's single pick in his inventory.
        out = run("perm bob talrorix.lockpickget", "cmd bob chest lockpickget weak", "right bob 0 64 0", "inv bob");
        has(out, "[bob] Admin locks cannot be picked.", "slot 0: GOLD_NUGGET x1");
        // Bypass neither opens an admin lock nor lets dave unlock it, and bob stays refused.
        out = run("perm dave talrorix.bypass", "cmd dave chest bypass", "right dave 0 64 0", "cmd dave chest unlock",
                "hand bob 1", "right bob 0 64 0");
        has(out, "[dave] This chest is locked by an admin.", "[dave] Only admins can unlock an admin lock.",
                "[bob] This chest is locked by an admin.");
    }

    @Test
    void ownerLockOpensOnlyForOwnerAndTrustedAndCannotBePicked() throws IOException {
        weakRate(1.0);
        // The same refusal line is expected for bob and for dave with bypass on.
        String denied = "This is an owner lock. Only the owner or trusted players can access it.";
        String out = run("join alice", "join bob", "join carol", "join dave", "perm alice talrorix.ownerlock",
                "place alice CHEST 0 64 0", "look alice 0 64 0", "cmd alice chest olock", "cmd alice chest trust carol",
                "right alice 0 64 0", "right carol 0 64 0", "right bob 0 64 0");
        has(out, "[alice] Owner lock created.", "[alice] (opened Chest)", "[carol] (opened Chest)", "[bob] " + denied);
        out = run("perm dave talrorix.bypass", "cmd dave chest bypass", "right dave 0 64 0");
        has(out, "[dave] " + denied, "(cancelled)");
        out = run("perm bob talrorix.lockpickget", "cmd bob chest lockpickget weak", "right bob 0 64 0", "inv bob");
        has(out, "[bob] Owner locks cannot be picked.", "slot 0: GOLD_NUGGET x1");
        out = run("perm bob talrorix.lockpick", "hand bob 1", "look bob 0 64 0", "cmd bob chest lockpick weak",
                "right bob 0 64 0");
        has(out, "[bob] Owner locks cannot be picked.", "[bob] " + denied);
    }

    @Test
    void ownerWithAlertsOffGetsNoLockpickAlerts() throws IOException {
        aliceLocksChest();
        weakRate(0.0);
        // alerts toggles alice's setting, so neither the failed nor the successful pick sends any
        // line prefixed [alice]; out += keeps both outputs for that check.
        has(run("cmd alice chest alerts"), "[alice] Lockpick alerts are now DISABLED for your chests.");
        String out = run("perm bob talrorix.lockpick", "perm bob talrorix.lockpickget", "cmd bob chest lockpickget weak 2",
                "look bob 0 64 0", "cmd bob chest lockpick weak");
        has(out, FAILED);
        weakRate(1.0);
        out += run("cmd bob chest lockpick weak");
        has(out, SUCCESS);
        assertFalse(out.contains("[alice]"), out);
    }

    @Test
    void cleanupRemovesAndCountsExpiredTemporaryAccess() throws IOException {
        weakRate(1.0);
        // Access lasts 1 second, so the wait of 2 lets it expire.
        config("lockpicking.temporary_access_seconds", 1);
        bobHoldsLockpicks(1);
        run("cmd bob chest lockpick weak", "wait 2");
        // carol holds both cleanup and admin permissions; the one expired entry is counted before
        // and after removal.
        String out = run("join carol", "perm carol talrorix.cleanup", "perm carol talrorix.admin", "cmd carol chest cleanup");
        has(out, "[carol] Temporary access entries before cleanup: 1", "[carol] Temporary access entries after cleanup: 0",
                "[carol] Cleaned up 1 expired entries!");
    }

    @Test
    void expiredTemporaryAccessNoLongerOpens() throws IOException {
        weakRate(1.0);
        config("lockpicking.temporary_access_seconds", 1);
        bobHoldsLockpicks(1);
        String out = run("cmd bob chest lockpick weak", "right bob 0 64 0");
        has(out, SUCCESS, "[bob] (opened Chest)");
        // Once access expires, the ordinary lock refusal returns.
        has(run("wait 2", "right bob 0 64 0"), "[bob] This chest is locked by alice.", "(cancelled)");
    }

    @Test
    void reinforcementResistanceLowersLockpickRate() throws IOException {
        weakRate(1.0);
        // With resistance_increase at 1.0, one reinforcement is enough to make a weak pick at rate
        // 1.0 fail.
        config("reinforcement.resistance_increase", 1.0);
        bobHoldsLockpicks(1);
        run("perm alice talrorix.lockpickget", "cmd alice chest lockpickget reinforcement", "right alice 0 64 0");
        // Both the command attempt and the click with the pick in hand fail.
        String out = run("cmd bob chest lockpick weak", "right bob 0 64 0", "hand bob 1", "right bob 0 64 0");
        assertFalse(out.contains("SUCCESS"), out);
        has(out, FAILED, "[bob] This chest is locked by alice.");
    }

    @Test
    void offlineOwnersChestCannotBePickedWhenDisallowed() throws IOException {
        weakRate(1.0);
        config("lockpicking.allow_offline_players", false);
        bobHoldsLockpicks(1);
        // alicebot's name starts with alice's: she is not the owner
        String out = run("join alicebot", "quit alice", "cmd bob chest lockpick weak", "right bob 0 64 0", "inv bob",
                "hand bob 1", "right bob 0 64 0");
        // The refusal must appear at least twice, for the command and for the item click, shown by
        // its first and last positions differing; the pick is not used up.
        String refused = "[bob] This container's owner is offline; it cannot be picked.";
        assertTrue(out.indexOf(refused) != out.lastIndexOf(refused), out);
        has(out, "slot 0: GOLD_NUGGET x1", "[bob] This chest is locked by alice.");
        assertFalse(out.contains("SUCCESS"), out);
        // Once offline picking is allowed, the pick succeeds and alicebot gets no message.
        config("lockpicking.allow_offline_players", true);
        out = run("cmd bob chest lockpick weak");
        has(out, SUCCESS);
        lacks(out, "[alicebot]");
    }

    @Test
    void lockpickOnDoubleChestOpensBothHalves() throws IOException {
        weakRate(1.0);
        bobHoldsLockpicks(1);
        // The chest at 1 64 0 joins alice's locked one, and bob's click on that half with his pick
        // succeeds.
        has(run("place alice CHEST 1 64 0", "right bob 1 64 0"), SUCCESS);
        String out = run("right bob 0 64 0", "right bob 1 64 0");
        assertFalse(out.contains("(cancelled)"), out);
        // Splitting with limit -1 yields one more piece than there are matches, so 3 means bob
        // opened the chest on both clicks.
        assertEquals(3, out.split("\\[bob\\] \\(opened", -1).length, out);
    }
}
