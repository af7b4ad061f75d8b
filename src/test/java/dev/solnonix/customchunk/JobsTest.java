/*
 * Drives the plug-in through console lines on a server that ServerTest starts afresh for each
 * test, one test per job on its good path. Each test feeds run lines such as "join Alice", "Alice:
 * /chunk create", "click Alice 11" or "wait N". It then checks the printed text with shows, and
 * the resulting state through the server, the player objects and the saved per-player YAML files.
 * Teleports, unloads and broadcasts happen on later ticks, so tests advance time with "wait"
 * before checking them. Many tests begin with aliceHosts, which leaves Alice standing on her new
 * chunk world.
 */
package dev.solnonix.customchunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;

/** One test for each job in shared/JOBS.md, on its good path. */
class JobsTest extends ServerTest {

    @Test
    void enableRegistersTheCommandsAndHooksTheEconomyDisableSavesAndUnloads() throws Exception {
        // The enable output is read straight from the buffer because start filled it before this
        // body ran and no run call has reset it yet.
        shows(printed.toString(StandardCharsets.UTF_8), "Loaded 0 chunk data files.", "[CustomChunkPlugin] Vault hooked.");
        assertTrue(new File(dir, "plugins/CustomChunkPlugin/config.yml").isFile());
        assertTrue(new File(dir, "plugins/CustomChunkPlugin/playerdata").isDirectory());
        run("join Alice");
        // Each of the ten commands, sent by a player who has no chunk, must answer with the
        // plug-in's prefix. That happens only if the name reaches the plug-in.
        for (String cmd : List.of("chunk", "upgrade", "visit", "trust", "untrust", "ckick", "cban", "cunban", "cleave", "chunkinfo"))
            shows(run("Alice: /" + cmd), "[Alice] [SOLNONIX] ");
        run("Alice: /chunk create");
        File data = dataFile("Alice");
        run("quit Alice");
        // The file is deleted after quit, so the file found after stop can only have come from the
        // save on disable.
        assertTrue(data.delete());
        // stop resets the buffer first and returns only what shutdown printed.
        shows(stop(), "World chunk_alice saved", "World chunk_alice unloaded");
        assertTrue(data.isFile());
    }

    @Test
    void aConsoleCommandIsRefused() throws Exception {
        // A line with no "Name:" in front is sent by the console.
        shows(run("/chunk create"), "[console] Players only.");
    }

    @Test
    void createMakesTheWorldTheBorderAndTheDataThenTeleports() throws Exception {
        String out = run("join Alice", "Alice: /chunk create");
        World w = server.getWorld("chunk_alice");
        assertTrue(new File(dir, "chunk_alice").isDirectory());
        // Daylight is off, mob spawning on and fall damage off. A border of 16 blocks matches the
        // 16x16 size that tier 1 shows in stats.
        assertEquals(false, w.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE));
        assertEquals(true, w.getGameRuleValue(GameRule.DO_MOB_SPAWNING));
        assertEquals(false, w.getGameRuleValue(GameRule.FALL_DAMAGE));
        assertEquals(16.0, w.getWorldBorder().getSize());
        assertEquals(0.0, w.getWorldBorder().getCenter().getX());
        assertTrue(dataFile("Alice").isFile());
        shows(out, "[Alice] [SOLNONIX] Alice created their chunk!", "[console] [SOLNONIX] Alice created their chunk!");

        // The teleport comes a tick after the create command, so the location and the welcome text
        // are checked only after wait 1.
        out = run("wait 1");
        Location at = player("Alice").getLocation();
        assertEquals(w, at.getWorld());
        // 8.5 is the middle of the block at 8 within the chunk, and 320.0 is the arrival height.
        assertEquals(List.of(8.5, 320.0, 8.5), List.of(at.getX(), at.getY(), at.getZ()));
        shows(out, "Welcome to your chunk!", "/chunk options — settings");
        // A second create is refused instead of making another world.
        shows(run("Alice: /chunk create"), "You already have a chunk!");
    }

    @Test
    void chunkLoadsAnUnloadedWorldThenTeleports() throws Exception {
        aliceHosts();
        // /cleave empties the world, and 6000 ticks pass the unload delay, which the flight test
        // pins between 5991 and 6000 ticks.
        run("Alice: /cleave", "wait 6000");
        assertNull(server.getWorld("chunk_alice"));
        // /island, used here in place of /chunk, must load the unloaded world first, then teleport
        // two ticks later.
        shows(run("Alice: /island"), "Loading chunk world...");
        shows(run("wait 2"), "World chunk_alice loaded", "[Alice] teleported to chunk_alice 8.5, 320.0, 8.5");
    }

    @Test
    void helpListsTheCommandsWithTheAdminLineForTheAdminOnly() throws Exception {
        // exampleadmin is the player that gets the admin-only output in these tests; Alice must
        // not see the admin line.
        run("join Alice", "join exampleadmin");
        String out = run("Alice: /chunk help");
        shows(out, "--- Chunk Commands ---", "/visit <player> — Visit another player's chunk");
        assertFalse(out.contains("/chunk admin"));
        shows(run("exampleadmin: /chunk help"), "/chunk admin <delete|reset|reload> [ADMIN]");
        shows(run("Alice: /chunk dance"), "Unknown sub-command. Try /chunk help");
    }

    @Test
    void statsShowOwnWithBalanceAndAnOfflineOwnersWithout() throws Exception {
        // "eco give" deposits through the economy. 1234 must print with grouping as $1,234.
        run("join Alice", "Alice: /chunk create", "eco give Alice 1234", "join Bob");
        shows(run("Alice: /chunk stats"), "CHUNK STATS — Alice", "Tier    1 (Starter)", "Size    16x16 blocks", "Balance $1,234");
        run("quit Alice");
        // The lowercase name still finds Alice's data while she is offline. The header echoes the
        // name as typed, and a balance is shown only for one's own chunk.
        String out = run("Bob: /chunk stats alice");
        shows(out, "CHUNK STATS — alice", "Tier    1 (Starter)", "Visits  0");
        assertFalse(out.contains("Balance"));
    }

    @Test
    void infoGuiShowsTheChunkAndOnlyItsCloseButtonActs() throws Exception {
        run("join Alice", "Alice: /chunk create", "eco give Alice 500");
        String out = run("Alice: /chunkinfo");
        InventoryView view = player("Alice").getOpenInventory();
        // 36 slots are four rows.
        assertEquals(36, view.getTopInventory().getSize());
        // The Created line is built from today's date in the same format, so the test expects the
        // chunk to have been made on the day the test runs. "Next $5K" is the 5000 price of tier
        // 2, abbreviated.
        shows(out, "opened [SOLNONIX] Chunk Info",
                "slot 10: Alice's Chunk | --- |  Tier  1 (Starter) |  Size  16x16 blocks |  Created "
                        + new SimpleDateFormat("MMM d yyyy").format(new Date()) + " |  Visits 0",
                "slot 12: Economy | --- |  Balance $500 |  Next $5K",
                "slot 14: Settings | --- |  Locked No |  PvP Off |  Fly Off",
                "slot 16: Membership | --- |  Trusted 0 player(s) |  Banned 0 player(s)",
                "slot 19: Upgrade Available! | --- |  Next Settler |  Size 32x32 blocks |  Cost $5K",
                "slot 22: Quick Commands", "slot 25: Close");
        // A click on an item (slot 10) or on an empty slot (11) must not let anything be taken,
        // and slot 10 keeps its item.
        assertFalse(run("click Alice 10", "click Alice 11").contains("took"));
        assertNotNull(view.getTopInventory().getItem(10));
        shows(run("click Alice 25"), "closed [SOLNONIX] Chunk Info");
        // The close button shuts the view, and /chunk info opens the same GUI as /chunkinfo.
        assertNull(player("Alice").getOpenInventory());
        shows(run("Alice: /chunk info"), "opened [SOLNONIX] Chunk Info");
    }

    @Test
    void optionsGuiTogglesSavesAndReopensAndItsStatsButtonPrintsStats() throws Exception {
        run("join Alice", "Alice: /chunk create");
        String out = run("Alice: /chunk settings");
        // "settings" opens the 27-slot options GUI, whose title appears below as Chunk Options.
        assertEquals(27, player("Alice").getOpenInventory().getTopInventory().getSize());
        shows(out, "slot 10: Unlocked — Toggle Lock", "slot 12: PvP OFF — Toggle PvP", "slot 14: Fly OFF — Visitor Flight",
                "slot 16: Chunk Stats");
        // Each click flips one setting, redraws its button and tells the owner. All three flags
        // are already in the saved file right afterwards.
        out = run("click Alice 10", "click Alice 12", "click Alice 14");
        shows(out, "slot 10: Locked — Toggle Lock", "[Alice] [SOLNONIX] Lock: ON", "slot 12: PvP ON — Toggle PvP",
                "[Alice] [SOLNONIX] PvP: ON", "slot 14: Fly ON — Visitor Flight", "[Alice] [SOLNONIX] Visitor fly: ON");
        assertTrue(saved("Alice").getBoolean("locked", false));
        assertTrue(saved("Alice").getBoolean("pvp", false));
        assertTrue(saved("Alice").getBoolean("flyAllowed", false));
        // The stats button closes the GUI and prints stats showing the new flags.
        shows(run("click Alice 16"), "closed [SOLNONIX] Chunk Options", "CHUNK STATS — Alice", "Locked  Yes", "PvP     On");
    }

    @Test
    void upgradeBuysTheNextTierAndResizesTheBorder() throws Exception {
        aliceHosts();
        run("eco give Alice 100000");
        // The upgrade GUI has 54 slots. The header line in slot 4 joins tier, size, visits,
        // balance and page with " | ".
        String out = run("Alice: /upgrade");
        assertEquals(54, player("Alice").getOpenInventory().getTopInventory().getSize());
        shows(out, "slot 4: Chunk Upgrade | Current tier: Starter | Current size: 16x16 blocks | Visits: 0 | Balance: $100,000 | Page 1/1",
                "slot 10: ✓ Starter (Current)", "slot 11: -> Settler (Next) | Size: 32x32 blocks | Cost: $5K | Click to upgrade!",
                "slot 12: ✗ Builder (Locked)");
        // Buying slot 11 withdraws 5000, leaving 95,000. It resizes the loaded border to 32,
        // closes the GUI, then sends a message, a sound and a title.
        out = run("click Alice 11");
        shows(out, "[economy] Alice -5,000.00, balance 95,000.00", "World chunk_alice border size 32.0",
                "closed [SOLNONIX] Chunk Upgrade", "Upgraded to Settler! New size: 32x32 blocks",
                "[Alice] sound: UI_TOAST_CHALLENGE_COMPLETE", "[Alice] title: Upgraded! / Settler — 32x32 blocks");
        assertEquals(2, saved("Alice").getInt("tier", 0));
        assertEquals(32.0, server.getWorld("chunk_alice").getWorldBorder().getSize());
        // After buying, Starter shows as owned and Settler as current.
        shows(run("Alice: /upgrade"), "slot 10: ✓ Starter | Size: 16x16 blocks | Already owned.", "slot 11: ✓ Settler (Current)");
        // A buyer whose own world is unloaded, upgrading while visiting: only his data changes.
        run("join Bob", "Bob: /chunk create", "wait 2", "Bob: /cleave", "wait 6000", "eco give Bob 5000", "Bob: /visit Alice", "wait 2", "Bob: /upgrade");
        // Bob pays while standing in chunk_alice, so Alice's border must stay untouched.
        assertFalse(run("click Bob 11").contains("chunk_alice border"));
        // Bob's own border turns 32 when /chunk loads his world again two ticks later.
        shows(run("Bob: /chunk", "wait 2"), "World chunk_bob border size 32.0", "[Bob] teleported to chunk_bob 8.5, 320.0, 8.5");
    }

    @Test
    void visitTeleportsCountsAndTellsTheOwner() throws Exception {
        run("join Alice", "Alice: /chunk create", "join Bob");
        // A visit tells the owner at once, teleports the visitor a tick later and raises the saved
        // visit count to 1.
        shows(run("Bob: /visit Alice", "wait 2"), "[Alice] [SOLNONIX] Bob visited your chunk!",
                "[Bob] teleported to chunk_alice 8.5, 320.0, 8.5", "[Bob] [SOLNONIX] Visiting Alice's chunk.");
        assertEquals(1, saved("Alice").getLong("visits", 0));
    }

    @Test
    void trustAndUntrustChangeTheSavedListAndTellBoth() throws Exception {
        run("join Alice", "Alice: /chunk create", "join Bob");
        // Trust is saved as the player's UUID string, not the name.
        shows(run("Alice: /trust Bob"), "[Alice] [SOLNONIX] Trusted Bob.", "[Bob] [SOLNONIX] You've been trusted on Alice's chunk!");
        assertEquals(List.of(player("Bob").getUniqueId().toString()), saved("Alice").getStringList("trusted"));
        shows(run("Alice: /chunk untrust Bob"), "[Alice] [SOLNONIX] Removed trust for Bob.",
                "[Bob] [SOLNONIX] Your trust on Alice's chunk was removed.");
        assertEquals(List.of(), saved("Alice").getStringList("trusted"));
    }

    @Test
    void protectionStopsVisitorsButNotOwnerTrustedAdminOrTheMainWorld() throws Exception {
        // Bob and exampleadmin both stand on Alice's chunk as visitors.
        aliceHosts("Bob", "exampleadmin");
        String out = run("break Bob", "place Bob", "interact Bob", "drop Bob", "pickup Bob");
        // Splitting on ": cancelled" gives one more piece than there are matches: five cancelled
        // actions give 6 pieces, and 6 - 1 = 5.
        assertEquals(5, out.split(": cancelled").length - 1, out);
        shows(out, "[Bob] [SOLNONIX] You are not trusted here.", "[Bob] [SOLNONIX] You can't drop items here.");
        for (String who : List.of("Alice", "exampleadmin"))
            assertFalse(run("break " + who, "place " + who, "interact " + who, "drop " + who, "pickup " + who).contains("cancelled"));
        run("Alice: /trust Bob");
        // Once Bob is trusted, breaking and dropping are allowed.
        assertFalse(run("break Bob", "drop Bob").contains("cancelled"));
        run("Alice: /untrust Bob", "Bob: /cleave");
        // After untrust Bob leaves for the main world, where nothing is guarded.
        assertFalse(run("break Bob", "drop Bob").contains("cancelled"));
    }

    @Test
    void pvpIsCancelledOnAChunkUnlessTheOwnerTurnedItOn() throws Exception {
        aliceHosts("Bob");
        // The attacker is named first and gets the refusal. Slot 12 of the options GUI turns PvP
        // on, after which a hit goes through.
        shows(run("hit Alice Bob"), "Alice hit Bob: cancelled", "[Alice] [SOLNONIX] PvP is disabled on this chunk.");
        run("Alice: /chunk options", "click Alice 12");
        shows(run("hit Bob Alice"), "Bob hit Alice: done");
    }

    @Test
    void kickSendsAVisitorHome() throws Exception {
        aliceHosts("Bob");
        // A kick sends the visitor to the main world's spawn at 0.5, 64.0, 0.5. A second kick is
        // refused because Bob has already left.
        shows(run("Alice: /ckick Bob"), "[Bob] teleported to world 0.5, 64.0, 0.5", "[Alice] [SOLNONIX] Kicked Bob",
                "[Bob] [SOLNONIX] You were kicked from Alice's chunk.");
        shows(run("Alice: /chunk kick Bob"), "[Alice] [SOLNONIX] Bob is not on your chunk.");
    }

    @Test
    void kickAndBanReachAVisitorWhoCameFromHisOwnChunk() throws Exception {
        aliceHosts();
        // Bob arrives from his own loaded chunk world, and kick and ban must still find him on
        // chunk_alice.
        run("join Bob", "Bob: /chunk create", "wait 2", "Bob: /visit Alice", "wait 2");
        shows(run("Alice: /ckick Bob"), "[Bob] teleported to world 0.5, 64.0, 0.5", "[Alice] [SOLNONIX] Kicked Bob");
        // Bob goes home and visits again so the ban has a visitor to send away.
        run("Bob: /chunk", "wait 2", "Bob: /visit Alice", "wait 2");
        shows(run("Alice: /cban Bob"), "[Bob] teleported to world 0.5, 64.0, 0.5", "[Alice] [SOLNONIX] Banned Bob");
    }

    @Test
    void banRemovesTrustSendsHomeAndRefusesVisitsUntilUnban() throws Exception {
        aliceHosts("Bob");
        run("Alice: /trust Bob");
        shows(run("Alice: /cban Bob"), "[Bob] teleported to world 0.5, 64.0, 0.5", "[Alice] [SOLNONIX] Banned Bob",
                "[Bob] [SOLNONIX] You've been banned from Alice's chunk.");
        // A ban saves Bob's UUID as banned and empties the trusted list.
        assertEquals(List.of(player("Bob").getUniqueId().toString()), saved("Alice").getStringList("banned"));
        assertEquals(List.of(), saved("Alice").getStringList("trusted"));
        shows(run("Bob: /visit Alice"), "[Bob] [SOLNONIX] You're banned from that chunk.");
        shows(run("Alice: /chunk unban Bob"), "[Alice] [SOLNONIX] Unbanned Bob");
        // Once unbanned, Bob's visit goes through.
        shows(run("Bob: /visit Alice", "wait 2"), "[Bob] teleported to chunk_alice");
    }

    @Test
    void leaveReturnsToTheMainWorld() throws Exception {
        aliceHosts();
        shows(run("Alice: /cleave"), "[Alice] teleported to world 0.5, 64.0, 0.5", "[Alice] [SOLNONIX] Returned to the main world.");
        // Leaving from the main world is refused.
        shows(run("Alice: /chunk leave"), "[Alice] [SOLNONIX] You're not on a chunk world.");
    }

    @Test
    void flightFollowsTheChunkAndAnEmptiedWorldUnloadsAfterTheDelay() throws Exception {
        aliceHosts();
        Player alice = player("Alice");
        // Flight is set by hand so that the test sees the plug-in clear it on leaving and grant it
        // back on the owner's chunk.
        alice.setAllowFlight(true);
        run("Alice: /cleave");
        assertFalse(alice.getAllowFlight());
        alice.setAllowFlight(true);
        run("Alice: /chunk", "wait 2", "join Bob");
        assertTrue(alice.getAllowFlight());
        Player bob = player("Bob");
        bob.setAllowFlight(true);
        bob.setFlying(true);
        run("Bob: /visit Alice", "wait 2");
        // A visitor loses both flight permission and flying unless the owner allows visitor
        // flight.
        assertFalse(bob.getAllowFlight() || bob.isFlying());
        // Slot 14 of the options GUI turns visitor flight on.
        run("Bob: /cleave", "Alice: /chunk options", "click Alice 14");
        bob.setAllowFlight(true);
        run("Bob: /visit Alice", "wait 2");
        assertTrue(bob.getAllowFlight());

        // Bob leaves while Alice stays, so the world must survive 6000 ticks.
        run("Bob: /cleave", "wait 6000");
        assertNotNull(server.getWorld("chunk_alice"));
        // The timer starts when the last player, Alice, leaves. The world is still loaded at 5990
        // ticks and is saved and unloaded by 6000.
        run("Alice: /cleave", "wait 5990");
        assertNotNull(server.getWorld("chunk_alice"));
        shows(run("wait 10"), "World chunk_alice saved", "World chunk_alice unloaded");
    }

    @Test
    void deathOnAChunkKeepsTheInventoryAndSendsHome() throws Exception {
        aliceHosts("Bob");
        // A death on a chunk keeps the inventory, and the trip home comes a tick later with a
        // message.
        shows(run("die Bob"), "Bob died, inventory kept");
        shows(run("wait 1"), "[Bob] teleported to world 0.5, 64.0, 0.5", "[Bob] [SOLNONIX] You died and were sent home.");
        // This second death happens in the main world, so the inventory drops and no message is
        // sent.
        String out = run("die Bob", "wait 1");
        shows(out, "Bob died, inventory dropped");
        assertFalse(out.contains("sent home"));
    }

    @Test
    void autoMessagesAreBroadcastInTurn() throws Exception {
        // The first message is due after 4800 ticks, which is 240 seconds at 20 ticks a second and
        // matches the auto-message-interval of 240 in config.yml. It has not appeared by 4790 but
        // has by 4800, and the next message follows 4800 ticks later.
        String out = run("join Alice", "wait 4790");
        assertFalse(out.contains("Expand your chunk"));
        shows(run("wait 10"), "[Alice] Expand your chunk with /upgrade!", "[console] Expand your chunk with /upgrade!");
        shows(run("wait 4800"), "[Alice] Visit a friend with /visit <player>.");
    }

    @Test
    void adminDeletesResetsAndReloads() throws Exception {
        aliceHosts();
        // Alice buys tier 2 first so that the reset has something to undo.
        run("join exampleadmin", "eco give Alice 10000", "Alice: /upgrade", "click Alice 11");
        shows(run("Alice: /chunk admin reload"), "[Alice] [SOLNONIX] No permission.");

        // Reset puts the border back to 16 and the saved tier back to 1.
        shows(run("exampleadmin: /chunk admin reset Alice"), "World chunk_alice border size 16.0",
                "[exampleadmin] [SOLNONIX] Reset Alice's chunk data.");
        assertEquals(1, saved("Alice").getInt("tier", 0));

        Path config = dir.toPath().resolve("plugins/CustomChunkPlugin/config.yml");
        // The config text is edited on disk: the prefix is replaced and the interval becomes 1
        // second. After reload the new prefix appears in the reply and a broadcast comes within 20
        // ticks.
        Files.writeString(config, Files.readString(config).replace("'&a&l[SOLNONIX] &r'", "'&b[Chunks] '")
                .replace("auto-message-interval: 240", "auto-message-interval: 1"));
        shows(run("exampleadmin: /chunk admin reload"), "[exampleadmin] [Chunks] Reloaded.");
        shows(run("wait 20"), "[Alice] Expand your chunk with /upgrade!");

        File data = dataFile("Alice");
        File folder = new File(dir, "chunk_alice");
        // Delete sends Alice home, unloads her world and removes her data file.
        shows(run("exampleadmin: /chunk admin delete Alice"), "[Alice] teleported to world 0.5, 64.0, 0.5",
                "World chunk_alice unloaded", "[exampleadmin] [Chunks] Deleted Alice's chunk and all data.");
        assertFalse(data.exists());
        // The folder may be removed after the command returns, so the test polls up to 100 times
        // 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && folder.exists(); i++) Thread.sleep(50);
        assertFalse(folder.exists());
        shows(run("Alice: /chunk"), "You don't have a chunk yet!");
    }
}
