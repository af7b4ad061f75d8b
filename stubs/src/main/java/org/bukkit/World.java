// Stand-in for the Paper server API (not the real one): a world with a folder under the world container.
// Its terrain is flat: grass below y 64, air above, with the blocks that players changed on top.
// level.dat keeps the seed, the spawn and the border, so a world loaded again gets them back.
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Unlike Paper's World, this class makes terrain that ignores the seed and environment, and save
 * writes only level.dat, so changed blocks live in memory and are lost once the world is unloaded.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final File folder;
    private final Environment environment;
    private final boolean generateStructures;
    private final long seed;
    private final WorldBorder border = new WorldBorder(this);
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final Map<List<Integer>, Material> changed = new HashMap<>();
    private Location spawn = new Location(this, 0.5, 64, 0.5);
    private boolean keepSpawnInMemory = true;

    World(WorldCreator creator, File folder) {
        this.name = creator.name();
        this.folder = folder;
        Properties level = new Properties();
        File dat = new File(folder, "level.dat");
        if (dat.exists()) {
            try (Reader r = new FileReader(dat)) { level.load(r); } catch (IOException e) { throw new UncheckedIOException(e); }
            seed = Long.parseLong(level.getProperty("seed"));
            environment = Environment.valueOf(level.getProperty("environment"));
            generateStructures = Boolean.parseBoolean(level.getProperty("generateStructures"));
            spawn = new Location(this, Double.parseDouble(level.getProperty("spawnX")),
                    Double.parseDouble(level.getProperty("spawnY")), Double.parseDouble(level.getProperty("spawnZ")));
            border.setCenter(Double.parseDouble(level.getProperty("borderX")), Double.parseDouble(level.getProperty("borderZ")));
            border.setSize(Double.parseDouble(level.getProperty("borderSize")));
        } else {
            seed = creator.seed();
            environment = creator.environment();
            generateStructures = creator.generateStructures();
            writeLevel();
        }
    }

    private void writeLevel() {
        Properties level = new Properties();
        level.setProperty("seed", String.valueOf(seed));
        level.setProperty("environment", environment.name());
        level.setProperty("generateStructures", String.valueOf(generateStructures));
        level.setProperty("spawnX", String.valueOf(spawn.getX()));
        level.setProperty("spawnY", String.valueOf(spawn.getY()));
        level.setProperty("spawnZ", String.valueOf(spawn.getZ()));
        level.setProperty("borderX", String.valueOf(border.getCenter().getX()));
        level.setProperty("borderZ", String.valueOf(border.getCenter().getZ()));
        level.setProperty("borderSize", String.valueOf(border.getSize()));
        try (Writer w = new FileWriter(new File(folder, "level.dat"))) { level.store(w, name); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String getName() { return name; }

    public List<Player> getPlayers() {
        return Bukkit.getServer().getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    public void save() {
        writeLevel();
        Bukkit.getServer().print("World " + name + " saved");
    }

    public void setKeepSpawnInMemory(boolean keep) { keepSpawnInMemory = keep; }

    public boolean setSpawnLocation(int x, int y, int z) { spawn = new Location(this, x, y, z); return true; }
    public Location getSpawnLocation() { return spawn; }

    public <T> boolean setGameRule(GameRule<T> rule, T value) { gameRules.put(rule, value); return true; }
    /**
     * A rule that was never set gives null in this stub, unlike Paper, which gives the rule's
     * default value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) gameRules.get(rule); }

    public WorldBorder getWorldBorder() { return border; }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(new Chunk(this, x, z));
    }

    /**
     * This is -64 for every environment here, whereas Paper's Nether and End worlds start at 0.
     */
    public int getMinHeight() { return -64; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Block types live here so that every Block for the same place sees the same type. */
    public Material typeAt(int x, int y, int z) {
        Material m = changed.get(List.of(x, y, z));
        if (m != null) return m;
        return y < 64 && y >= getMinHeight() ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material type) { changed.put(List.of(x, y, z), type); }
}
