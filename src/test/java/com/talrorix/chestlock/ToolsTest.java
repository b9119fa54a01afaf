/*
 * Exercises the plug-in's tool and admin commands through the console lines that ServerTestBase
 * runs: inspect and the bought lock tool, the shop and its prices, itemset templates, reload, the
 * update check and message fallback. Each test builds its world with join, place, perm and money
 * lines. It then asserts on the text printed since its own run call began. The update test serves
 * version answers from a local HttpServer whose handler reads versionAnswer, which the test thread
 * changes between checks.
 */
package com.talrorix.chestlock;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

class ToolsTest extends ServerTestBase {
    /**
     * Volatile because the HttpServer handler thread reads what the test thread writes; an empty
     * string makes the handler answer 404.
     */
    private volatile String versionAnswer;

    /** alice buys the lock tool in the shop; it lands in her held slot 0. */
    private void aliceBuysLockTool() {
        // Slot 16 holds the Lock Tool at $100.00, so 100 money pays for exactly one.
        run("perm alice talrorix.shop", "money alice 100", "cmd alice chest shop", "click alice 16");
    }

    @Test
    void inspectAndLockToolLeftClickShowOwnerKindTrustsAndReinforcement() {
        aliceLocksChest();
        // The reinforcement item fetched into alice's empty hand is used by this right click on
        // the chest, which the later Reinforcement: 1/1 line checks.
        run("cmd alice chest trust bob", "perm alice talrorix.lockpickget", "cmd alice chest lockpickget reinforcement",
                "right alice 0 64 0");
        aliceBuysLockTool();
        // The inspect command and a left click with the lock tool must both print the same six
        // lines.
        for (String out : List.of(run("cmd alice chest inspect"), run("left alice 0 64 0"))) {
            has(out, "[alice] Owner: alice", "[alice] Lock type: Normal", "[alice] Status: Locked",
                    "[alice] Trusted players: bob", "[alice] Trusted groups: none", "[alice] Reinforcement: 1/1");
        }
        // carol neither owns the chest nor is trusted on it, so she is refused.
        has(run("join carol", "look carol 0 64 0", "cmd carol chest inspect"), "[carol] You cannot inspect this container.");
    }

    @Test
    void lockToolRightClickLocksThenUnlocks() {
        run("join alice", "join bob", "place alice CHEST 0 64 0");
        aliceBuysLockTool();
        // The first right click with the tool locks the unlocked chest, so bob's click is refused
        // with the owner's name.
        has(run("right alice 0 64 0", "right bob 0 64 0"), "[alice] Container locked.",
                "[bob] This chest is locked by alice.");
        // A second click with the tool unlocks it again, so bob's click now opens the chest.
        String out = run("right alice 0 64 0", "right bob 0 64 0");
        has(out, "[alice] Container unlocked.", "[bob] (opened Chest)");
    }

    @Test
    void shopOpensAndBuysOnlyWithEnoughMoney() {
        run("join alice");
        has(run("cmd alice chest shop"), "[alice] You don't have permission to do that.");
        String out = run("perm alice talrorix.shop", "money alice 150", "cmd alice chest shop");
        has(out, "[alice] (opened Lockpick Shop)", "slot 16: TRIPWIRE_HOOK x1 \"Lock Tool\"");
        out = run("click alice 16", "money alice", "inv alice");
        // 150 minus the $100.00 tool leaves 50.00, and the bought item carries its item_role tag.
        has(out, "[alice] Successfully purchased Lock Tool for $100.00", "balance of alice: 50.00",
                "slot 0: TRIPWIRE_HOOK x1 \"Lock Tool\" {talrorix:item_role=LOCK_TOOL}");
        out = run("click alice 15", "money alice", "inv alice");
        // Slot 15 costs $250.00, more than the 50.00 left, so the balance is unchanged.
        has(out, "[alice] You don't have enough money to purchase this item!", "[alice] Required: $250.00",
                "balance of alice: 50.00");
        assertFalse(out.contains("IRON_INGOT"), out);
    }

    @Test
    void itemsetSavesHeldItemForShopAndLockpickgetAndClears() {
        run("join alice", "join bob", "perm alice talrorix.itemset", "perm alice talrorix.shop",
                "perm alice talrorix.lockpickget", "give alice DIAMOND 1 <red>Pick");
        has(run("cmd bob chest itemset weak"), "[bob] You don't have permission to do that.");
        // The held DIAMOND becomes the look of the weak tier.
        has(run("cmd alice chest itemset weak"), "[alice] Saved visuals for weak from your main hand.");
        // After the reload the shop's weak lockpick in slot 10 and the one lockpickget hands out
        // both use the diamond, keeping the tier name; the handed-out one lands in slot 1 because
        // the diamond still fills slot 0.
        String out = run("cmd console chest reload", "cmd alice chest shop", "cmd alice chest lockpickget weak", "inv alice");
        has(out, "slot 10: DIAMOND x1 \"Weak Lockpick\" {talrorix:item_role=LOCKPICK, talrorix:lockpick_tier=weak}",
                "slot 1: DIAMOND x1 \"Weak Lockpick\"");
        has(run("cmd alice chest itemset clear weak"), "[alice] Cleared custom template for weak.");
        // Once cleared and reloaded, the shop shows a GOLD_NUGGET there instead.
        has(run("cmd console chest reload", "cmd alice chest shop"), "slot 10: GOLD_NUGGET x1 \"Weak Lockpick\"");
        has(run("cmd alice chest itemset clear weak"), "[alice] No custom template was set for weak.");
    }

    @Test
    void reloadAppliesChangedConfigAndMessages() throws IOException {
        run("join alice", "join bob", "perm alice talrorix.reload", "place alice BARREL 0 64 0", "place alice CHEST 2 64 0");
        // edit only writes the files; neither change applies until the reload below.
        edit("config.yml", "lockable_containers", List.of("CHEST"));
        edit("messages.yml", "chest_locking.lock_success", "<green>Locked it!");
        has(run("cmd bob chest reload"), "[bob] You don't have permission to do that.");
        has(run("cmd alice chest reload"), "[alice] Configuration reloaded successfully!");
        String out = run("look alice 0 64 0", "cmd alice chest lock", "look alice 2 64 0", "cmd alice chest lock");
        // The barrel at 0 64 0 is no longer lockable, and the chest at 2 64 0 prints the edited
        // text.
        has(out, "[alice] You must be looking at a lockable container.", "[alice] Locked it!");
    }

    @Test
    void updateReportsNewerSameAndFailedChecks() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress for the url.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                // The 300 ms delay keeps the answer from arriving before the command returns, so
                // the test can tell the check does not run on the main thread.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = versionAnswer.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent as 404 with length -1, meaning no body, which the plug-in
            // reports as IOException: HTTP 404.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        config("update_check.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/version");
        run("join alice", "join bob", "perm alice talrorix.update");
        has(run("cmd bob chest update"), "[bob] You don't have permission to do that.");
        try {
            versionAnswer = "1.2.0";
            String asked = run("cmd alice chest update");
            has(asked, "[alice] Checking for updates...");
            assertFalse(asked.contains("available"), "the check must not block the main thread:\n" + asked);
            // wait 1 gives the delayed answer time to arrive; 1.2.0 is newer than the running
            // 1.0.0.
            has(run("wait 1"), "[alice] A new Talrorix version is available: 1.2.0 (you have 1.0.0).");
            versionAnswer = "1.0.0";
            has(run("cmd alice chest update", "wait 1"), "[alice] Talrorix is up to date (1.0.0).");
            versionAnswer = "";
            has(run("cmd alice chest update", "wait 1"), "[alice] Could not check for updates: IOException: HTTP 404");
        } finally {
            http.stop(0);
        }
    }

    @Test
    void messageMissingFromDataFolderFallsBackToShippedText() throws IOException {
        // Setting null removes the key from the data folder's messages.yml, so after the reload
        // the plug-in must use its shipped text.
        edit("messages.yml", "chest_locking.lock_success", null);
        run("cmd console chest reload");
        String out = aliceLocksChest();
        has(out, "[alice] Container locked.");
        assertFalse(out.contains("Missing message"), out);
    }
}
