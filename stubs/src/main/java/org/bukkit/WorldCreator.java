// Stand-in for the Paper server API (not the real one): the settings a world is created or loaded with.
package org.bukkit;

import java.util.concurrent.ThreadLocalRandom;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private boolean generateStructures = true;
    private long seed = ThreadLocalRandom.current().nextLong();

    public WorldCreator(String name) { this.name = name; }

    public WorldCreator environment(World.Environment env) { environment = env; return this; }
    public WorldCreator generateStructures(boolean generate) { generateStructures = generate; return this; }
    public WorldCreator seed(long s) { seed = s; return this; }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public boolean generateStructures() { return generateStructures; }
    public long seed() { return seed; }

    /** The loaded world of that name, or that world created or loaded from its folder. */
    public World createWorld() { return Bukkit.createWorld(this); }
}
