/*
 * Exercises the chest-locking plugin end to end through a scripted server: each test drives
 * players with text commands through run, then checks the returned transcript with has and lacks
 * for exact chat lines and event markers such as "(cancelled)" or "(opened". The tests cover help
 * output, locking and unlocking by command, and protection against breaking, placing beside,
 * explosions and hoppers. They also cover the three lock kinds, double-chest halves, auto-lock and
 * the world blacklist. Settings are changed with config before the actions they should affect.
 */
package com.talrorix.chestlock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class LockingTest extends ServerTestBase {
    /**
     * OPENED stops at "(opened" so it matches whatever container bob opens, while LOCKED is bob's
     * full refusal line.
     */
    private static final String LOCKED = "[bob] This chest is locked by alice.";
    private static final String OPENED = "[bob] (opened";

    @Test
    void startWritesDataFilesAndAnswersChestWithHelp() {
        // The file name doubles as the assertion message, so a failure names the empty or missing
        // data file.
        for (String name : List.of("config.yml", "messages.yml", "gui.yml")) {
            assertTrue(dataFile(name).length() > 0, name);
        }
        // With no subcommand the console still gets the general help, including the hint to look
        // at a container.
        has(run("cmd console chest"), "[console] === Talrorix: /chest ===",
                "[console] /chest lock - Lock the container you look at", "[console] Look at a container when you use");
    }

    @Test
    void helpHelpSubAndUnknownSubcommand() {
        run("join alice");
        has(run("cmd alice chest help"), "[alice] === Talrorix: /chest ===", "[alice] /chest autolock - Switch auto-lock");
        // Naming a subcommand shows only that subcommand's page, so the general header must be
        // absent.
        String sub = run("cmd alice chest help unlock");
        has(sub, "[alice] === /chest unlock Help ===", "[alice] Usage: /chest unlock");
        lacks(sub, "=== Talrorix: /chest ===");
        has(run("cmd alice chest frobnicate"), "[alice] Unknown subcommand: frobnicate", "[alice] === Talrorix: /chest ===");
    }

    @Test
    void lockAndUnlockTheTargetedContainer() {
        has(aliceLocksChest(), "[alice] Container locked.");
        // A refusal shows both as a message to bob and as a cancelled event.
        has(run("right bob 0 64 0"), LOCKED, "(cancelled)");
        has(run("cmd alice chest unlock"), "[alice] Container unlocked.");
        has(run("right bob 0 64 0"), OPENED);
        // With alice looking at nothing, lock fails and the chest stays open to bob.
        has(run("look alice none", "cmd alice chest lock"), "[alice] You must be looking at a lockable container.");
        has(run("right bob 0 64 0"), OPENED);
    }

    @Test
    void lockedChestRefusesAnotherPlayersRightClick() throws Exception {
        aliceLocksChest();
        String out = run("right bob 0 64 0");
        has(out, LOCKED, "(cancelled)", "[bob] (sound ENTITY_VILLAGER_NO)");
        lacks(out, OPENED);
        has(run("right alice 0 64 0"), "[alice] (opened Chest)");
        // Turning sounds.villager_no off removes only the sound; the refusal and cancellation
        // remain.
        config("sounds.villager_no", false);
        out = run("right bob 0 64 0");
        has(out, LOCKED, "(cancelled)");
        lacks(out, "(sound", OPENED);
    }

    @Test
    void othersCannotBreakLockedChestNorItsHalfAndOwnersBreakRemovesTheLock() {
        aliceLocksChest();
        // The chest at 1 64 0 joins the locked one into a double chest, so bob gets the
        // double-chest message for that half.
        run("place alice CHEST 1 64 0");
        has(run("break bob 0 64 0"), "[bob] You cannot break this chest as it is locked by alice.", "(cancelled)");
        has(run("break bob 1 64 0"), "[bob] You cannot break this chest as it is part of a double chest locked by alice.",
                "(cancelled)");
        // The owner may break both halves, and a chest placed again at 0 64 0 then opens for bob,
        // so the lock went with the block.
        lacks(run("break alice 1 64 0"), "(cancelled)");
        lacks(run("break alice 0 64 0"), "(cancelled)");
        has(run("place alice CHEST 0 64 0", "right bob 0 64 0"), OPENED);
        // breaking the half that holds a double chest's lock leaves the other half locked, with its group trusts
        run("place alice CHEST 10 64 0", "place alice CHEST 11 64 0", "look alice 11 64 0", "cmd alice chest lock",
                "group friends", "usergroup carol friends", "join carol", "cmd alice chest trustgroup friends");
        // The lock sits on 11 64 0, so breaking 10 64 0 leaves it: bob is refused while carol,
        // trusted through the friends group, opens.
        lacks(run("break alice 10 64 0"), "(cancelled)");
        has(run("right bob 11 64 0"), LOCKED, "(cancelled)");
        has(run("right carol 11 64 0"), "[carol] (opened");
    }

    @Test
    void placingAChestBesideAnotherPlayersLockedChestIsRefused() {
        aliceLocksChest();
        // A chest directly beside another player's locked chest is refused; one block further away
        // is allowed.
        has(run("place bob CHEST 0 64 1"), "[bob] You cannot place a chest next to a locked chest owned by alice.",
                "(cancelled)");
        lacks(run("place bob CHEST 0 64 2"), "(cancelled)");
    }

    @Test
    void autoLockOnPlaceAndAutolockSwitch() throws Exception {
        // Auto-lock is set before anyone joins, so alice's first placement is locked without a
        // command.
        config("auto_lock_on_place", true);
        run("join alice", "join bob");
        has(run("place alice CHEST 0 64 0"), "[alice] Container locked automatically.");
        has(run("right bob 0 64 0"), LOCKED, "(cancelled)");
        // The autolock command toggles alice's setting, so her chest at 5 64 0 stays open to bob.
        has(run("cmd alice chest autolock"), "[alice] Auto-lock is now DISABLED.");
        lacks(run("place alice CHEST 5 64 0"), "locked automatically");
        has(run("right bob 5 64 0"), OPENED);
    }

    @Test
    void explosionLeavesLockedContainersStanding() {
        aliceLocksChest();
        run("place alice CHEST 1 64 0", "place alice BARREL 0 64 3", "look alice 0 64 3", "cmd alice chest lock",
                "place bob CHEST 3 64 0");
        // Of the four containers, only bob's unlocked chest is reported exploded; alice's locked
        // chest, its added half and the locked barrel stay.
        String out = run("explode 1 64 1 3");
        has(out, "exploded: CHEST at 3 64 0");
        lacks(out, "at 0 64 0", "at 1 64 0", "at 0 64 3");
    }

    @Test
    void hopperCannotPullFromLockedChestButOwnersOwnHopperCan() {
        aliceLocksChest();
        // alice opens her chest and clicks so that it holds diamonds; each later pull moves one
        // diamond.
        run("give alice DIAMOND 3", "right alice 0 64 0", "click alice 27");
        // bob's hopper under the chest is cancelled, but alice's own hopper pulls, and still does
        // after she quits.
        has(run("place bob HOPPER 0 63 0", "pull 0 64 0"), "(cancelled)");
        has(run("break bob 0 63 0", "place alice HOPPER 0 63 0", "pull 0 64 0"), "pulled DIAMOND x1 into the hopper at 0 63 0");
        has(run("quit alice", "pull 0 64 0"), "pulled DIAMOND x1 into the hopper at 0 63 0");
        // After a restart the world stands as it was: the chest and alice's hopper come back without place events
        stopServer();
        startServer();
        // setType puts the blocks back directly, without player place events, yet alice's hopper
        // must still pull from the chest.
        server.getMainWorld().setType(server.getMainWorld().getBlockAt(0, 64, 0), Material.CHEST);
        server.getMainWorld().setType(server.getMainWorld().getBlockAt(0, 63, 0), Material.HOPPER);
        run("join alice", "give alice DIAMOND 3", "right alice 0 64 0", "click alice 27");
        has(run("pull 0 64 0"), "pulled DIAMOND x1 into the hopper at 0 63 0");
    }

    @Test
    void breakFollowsTheAccessOrder() {
        // bob has bypass switched on, and both alice and carol hold talrorix.adminlock.
        run("join alice", "join bob", "join carol", "perm alice talrorix.ownerlock", "perm alice talrorix.adminlock",
                "perm carol talrorix.adminlock", "perm bob talrorix.bypass", "cmd bob chest bypass");
        run("place alice CHEST 0 64 0", "look alice 0 64 0", "cmd alice chest olock",
                "place alice CHEST 3 64 0", "look alice 3 64 0", "cmd alice chest adminlock",
                "place alice CHEST 6 64 0", "look alice 6 64 0", "cmd alice chest lock");
        // An owner lock resists bob's bypass, an admin lock resists bob but yields to carol's
        // adminlock, and a normal lock yields to bypass.
        has(run("break bob 0 64 0"), "[bob] This is an owner lock. Only the owner can break it.", "(cancelled)");
        has(run("break bob 3 64 0"), "(cancelled)");
        lacks(run("break carol 3 64 0"), "(cancelled)");
        lacks(run("break bob 6 64 0"), "(cancelled)");
    }

    @Test
    void aLockOnOneHalfCoversTheOtherForEveryKind() {
        run("join alice", "join bob", "perm alice talrorix.ownerlock", "perm alice talrorix.adminlock");
        // Each row holds the lock command, then bob's expected right-click refusal, then his
        // expected break refusal.
        String[][] kinds = {
            {"lock", "This chest is locked by alice.", "You cannot break this chest as it is part of a double chest"},
            {"adminlock", "This chest is locked by an admin.", "You cannot break this chest as it is part of a double chest"},
            {"olock", "This is an owner lock. Only the owner or trusted", "This is an owner lock. Only the owner can break"}};
        // x steps by 3, giving pairs at 1/0, 4/3 and 7/6: the half at x+1 is locked first and the
        // unlocked half at x is added beside it, one block clear of the previous pair.
        int x = 0;
        for (String[] kind : kinds) {
            run("place alice CHEST " + (x + 1) + " 64 0", "look alice " + (x + 1) + " 64 0", "cmd alice chest " + kind[0],
                    "place alice CHEST " + x + " 64 0");
            has(run("right bob " + x + " 64 0"), "[bob] " + kind[1], "(cancelled)");
            has(run("break bob " + x + " 64 0"), "[bob] " + kind[2], "(cancelled)");
            x += 3;
        }
    }

    @Test
    void lockCacheSeesChangesAtOnce() {
        // bob first opens the chest at 0 64 0 while it is unlocked; after alice rebuilds it beside
        // her locked chest at 1 64 0, that earlier open state must not let him in.
        run("join alice", "join bob", "place alice CHEST 0 64 0", "right bob 0 64 0", "break alice 0 64 0",
                "place alice CHEST 1 64 0", "look alice 1 64 0", "cmd alice chest lock", "place alice CHEST 0 64 0");
        String out = run("right bob 0 64 0");
        has(out, LOCKED);
        lacks(out, OPENED);
    }

    @Test
    void blacklistedWorldRefusesLockAndAutoLock() throws Exception {
        // The main world, "world", is blacklisted, so both the lock command and auto-lock are
        // refused.
        config("world_blacklist", List.of("world"));
        config("auto_lock_on_place", true);
        String out = aliceLocksChest();
        has(out, "[alice] Containers cannot be locked in this world.");
        lacks(out, "locked automatically");
        has(run("right bob 0 64 0"), OPENED);
    }
}
