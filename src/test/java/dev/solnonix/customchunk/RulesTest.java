/*
 * Checks the refusals and edge rules behind the jobs, on the same per-test server and run/shows
 * helpers as JobsTest. It covers the messages given without a chunk, visit and trust refusals, a
 * short balance and a missing economy. It also covers how the configured tier list sets paging and
 * max tier, when an empty world unloads, and which data survives a restart. The tiers helper
 * rewrites config.yml and reloads it through exampleadmin, so tests that use it must have that
 * player joined first.
 */
package dev.solnonix.customchunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The refusals and rules that the jobs rest on. */
class RulesTest extends ServerTest {

    @Test
    void withoutAChunkEachCommandSaysSo() throws Exception {
        // Commands answer a player without a chunk in several different wordings, each checked
        // exactly.
        run("join Alice", "join Bob");
        shows(run("Alice: /chunk"), "[Alice] [SOLNONIX] You don't have a chunk yet! Use /chunk create");
        shows(run("Alice: /upgrade"), "[Alice] [SOLNONIX] You don't have a chunk yet! Use /chunk create");
        shows(run("Alice: /chunkinfo"), "[Alice] [SOLNONIX] You don't have a chunk. Use /chunk create");
        shows(run("Alice: /chunk options"), "[Alice] [SOLNONIX] You don't have a chunk. Use /chunk create");
        shows(run("Alice: /chunk stats"), "[Alice] [SOLNONIX] You don't have a chunk yet.");
        shows(run("Alice: /chunk stats Nobody"), "[Alice] [SOLNONIX] No chunk data for Nobody");
        shows(run("Alice: /trust Bob"), "[Alice] [SOLNONIX] No chunk.");
    }

    @Test
    void visitsAreRefusedUnlessAnExceptionApplies() throws Exception {
        run("join Alice", "Alice: /chunk create", "join Bob", "join Carol", "join exampleadmin");
        shows(run("Bob: /visit"), "[Bob] [SOLNONIX] Usage: /visit <player>");
        shows(run("Bob: /visit Zed"), "[Bob] [SOLNONIX] Zed is not online.");
        shows(run("Alice: /visit Alice"), "[Alice] [SOLNONIX] That's your chunk. Use /chunk");
        shows(run("Alice: /visit Bob"), "[Alice] [SOLNONIX] Bob doesn't have a chunk.");
        // Bob and the admin are banned, and slot 10 of the options GUI locks the chunk.
        run("Alice: /cban Bob", "Alice: /cban exampleadmin", "Alice: /chunk options", "click Alice 10");
        shows(run("Bob: /visit Alice"), "[Bob] [SOLNONIX] You're banned from that chunk.");
        shows(run("Carol: /visit Alice"), "[Carol] [SOLNONIX] Alice's chunk is locked.");
        run("Alice: /trust Carol");
        // Trust lets Carol past the lock, and the admin gets in despite both the ban and the lock.
        shows(run("Carol: /visit Alice", "exampleadmin: /visit Alice", "wait 2"),
                "[Carol] [SOLNONIX] Visiting Alice's chunk.", "[exampleadmin] [SOLNONIX] Visiting Alice's chunk.");
    }

    @Test
    void trustRefusesTwiceAndOfflinePlayers() throws Exception {
        run("join Alice", "Alice: /chunk create", "join Bob", "Alice: /trust Bob");
        shows(run("Alice: /trust Bob"), "[Alice] [SOLNONIX] Already trusted.");
        shows(run("Alice: /trust Zed"), "[Alice] [SOLNONIX] Zed not online.");
        // The repeated trust and the offline name add nothing: one entry stays saved.
        assertEquals(1, saved("Alice").getStringList("trusted").size());
    }

    @Test
    void upgradeWithTooLittleMoneySaysHowMuchIsShortAndCloses() throws Exception {
        aliceHosts();
        run("eco give Alice 1000", "Alice: /upgrade");
        // With 1000 against a price of 5000, the shortfall shown is 4000, abbreviated as $4K. The
        // GUI closes, and tier, border and balance stay unchanged.
        shows(run("click Alice 11"), "[Alice] [SOLNONIX] You need $5K — you're $4K short.", "[Alice] closed [SOLNONIX] Chunk Upgrade");
        assertEquals(1, saved("Alice").getInt("tier", 0));
        assertEquals(16.0, server.getWorld("chunk_alice").getWorldBorder().getSize());
        shows(run("Alice: /chunk stats"), "Balance $1,000");
    }

    @Test
    void withoutAnEconomyUpgradesAreUnavailable() throws Exception {
        // The server restarts without an economy, and the buffer is cleared so that only the new
        // enable output is checked.
        server.stop();
        printed.reset();
        start(false);
        shows(printed.toString(), "[CustomChunkPlugin] WARNING: Vault not found — upgrades disabled.");
        run("join Alice", "Alice: /chunk create");
        shows(run("Alice: /upgrade"), "Balance: $N/A");
        shows(run("click Alice 11"), "[Alice] [SOLNONIX] Economy not available.");
        assertEquals(1, saved("Alice").getInt("tier", 0));
    }

    /** Writes that many tiers (none for 0) into config.yml and has the admin reload it. */
    private void tiers(int count) throws Exception {
        // Writes tiers 1..count, named T1, T2 and so on, with chunks equal to the tier and price
        // 100 times the tier. For count 0, setting null removes the key.
        File file = new File(dir, "plugins/CustomChunkPlugin/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<Map<String, Object>> tiers = new ArrayList<>();
        for (int t = 1; t <= count; t++) tiers.add(Map.of("tier", t, "name", "T" + t, "chunks", t, "price", 100 * t));
        config.set("upgrade-tiers", count == 0 ? null : tiers);
        config.save(file);
        run("exampleadmin: /chunk admin reload");
    }

    @Test
    void tierListDecidesPagesMaxTierAndWhetherThereIsAShop() throws Exception {
        run("join exampleadmin", "join Alice", "Alice: /chunk create");
        // With 25 tiers, page 1 holds T1..T21 in three rows of seven (slots 10-16, 19-25 and
        // 28-34), so T22..T25 go to slots 10-13 of page 2. Next sits in slot 53 and Previous in
        // slot 45 only where a page exists.
        tiers(25);
        String out = run("Alice: /upgrade");
        shows(out, "Page 1/2", "slot 34: ✗ T21 (Locked)", "slot 53: Next ->");
        assertFalse(out.contains("T22") || out.contains("slot 45:"), out);
        out = run("click Alice 53");
        shows(out, "Page 2/2", "slot 10: ✗ T22 (Locked)", "slot 13: ✗ T25 (Locked)", "slot 45: <- Previous");
        assertFalse(out.contains("T21") || out.contains("slot 53:"), out);
        shows(run("click Alice 45"), "Page 1/2", "slot 10: ✓ T1 (Current)");

        // With a single tier Alice is already at max, and with none the upgrade command is
        // refused.
        tiers(1);
        shows(run("Alice: /chunkinfo"), "Status Max tier!", "slot 19: Max Tier! | SOLNONIX God achieved! | Max size reached.");
        tiers(0);
        shows(run("Alice: /upgrade"), "[Alice] [SOLNONIX] No tiers configured.");
    }

    @Test
    void anUnloadWaitsForTheLastPlayerAndSkipsAWorldSomebodyCameBackTo() throws Exception {
        aliceHosts();
        // Alice returns 3000 ticks after leaving and stays, so the world must still be loaded 6002
        // ticks after that first leave.
        run("Alice: /cleave", "wait 3000", "Alice: /chunk", "wait 2", "wait 6000");
        assertNotNull(server.getWorld("chunk_alice"));
        run("join Bob", "quit Alice");
        // Bob is put into the world directly, not through /visit, yet he alone must keep it loaded
        // after Alice quits.
        player("Bob").teleport(server.getWorld("chunk_alice").getSpawnLocation());
        run("wait 6000", "join Alice");
        assertFalse(run("Alice: /chunk").contains("Loading chunk world"));
        // With both players gone, the world stays loaded at 5990 ticks and is unloaded by 6000.
        run("wait 2", "quit Alice", "quit Bob", "wait 5990");
        assertNotNull(server.getWorld("chunk_alice"));
        run("wait 10");
        assertNull(server.getWorld("chunk_alice"));
    }

    @Test
    void dataSurvivesADisableAndEnable() throws Exception {
        aliceHosts("Bob");
        run("Alice: /trust Bob", "eco give Alice 5000", "Alice: /upgrade", "click Alice 11", "quit Bob", "quit Alice");
        stop();
        // A stray file with a tier is added to the data folder. The load count must still be 1, so
        // it is not among the files counted.
        Files.writeString(new File(dir, "plugins/CustomChunkPlugin/playerdata/stray.yml").toPath(), "tier: 3\n");
        printed.reset();
        start(true);
        shows(printed.toString(), "Loaded 1 chunk data files.");
        run("join Alice");
        // Tier, Bob's one visit and the trust survive the restart, and loading the world restores
        // the 32-block border.
        shows(run("Alice: /chunk stats"), "Tier    2 (Settler)", "Visits  1", "Trusted 1 player(s)");
        shows(run("Alice: /chunk", "wait 2"), "World chunk_alice loaded", "World chunk_alice border size 32.0");
    }

    @Test
    void adminSubCommandsNeedAPlayerWithAChunk() throws Exception {
        run("join exampleadmin");
        // Each admin form without a player, or with an unknown player or sub-command, has its own
        // reply.
        shows(run("exampleadmin: /chunk admin"), "Usage: /chunk admin <delete|reset|reload> [player]");
        shows(run("exampleadmin: /chunk admin delete"), "Usage: /chunk admin delete <player>");
        shows(run("exampleadmin: /chunk admin reset"), "Usage: /chunk admin reset <player>");
        shows(run("exampleadmin: /chunk admin delete Nobody"), "No chunk for Nobody");
        shows(run("exampleadmin: /chunk admin reset Nobody"), "No chunk data for Nobody");
        shows(run("exampleadmin: /chunk admin wipe"), "Unknown admin sub-command.");
    }
}
