package dev.solnonix.customchunk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** The stand-in server in a temporary folder, with the plug-in loaded by its plugin.yml and enabled. */
abstract class ServerTest {
    @TempDir File dir;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    Server server;
    private Console console;

    @BeforeEach
    void start() throws Exception { start(true); }

    /** As the console starts: the plug-in enabled, then the economy registered, then the first tick. */
    void start(boolean economy) throws Exception {
        server = new Server(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.loadPlugin(getClass().getClassLoader());
        if (economy) server.getServicesManager().register(Economy.class, new Economy());
        console = new Console(server, 0);
        console.waitTicks(1);
    }

    String stop() {
        printed.reset();
        server.stop();
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines; returns what they printed. */
    String run(String... lines) throws InterruptedException {
        printed.reset();
        for (String line : lines) console.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    static void shows(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), "expected \"" + e + "\" in:\n" + out);
    }

    /** Alice on her new chunk, and each other player visiting it. */
    void aliceHosts(String... visitors) throws InterruptedException {
        run("join Alice", "Alice: /chunk create", "wait 2");
        for (String v : visitors) run("join " + v, v + ": /visit Alice", "wait 2");
    }

    Player player(String name) { return server.getPlayerExact(name); }

    File dataFile(String name) {
        return new File(dir, "plugins/CustomChunkPlugin/playerdata/" + player(name).getUniqueId() + ".yml");
    }

    YamlConfiguration saved(String name) { return YamlConfiguration.loadConfiguration(dataFile(name)); }
}
