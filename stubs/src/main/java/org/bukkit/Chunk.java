// Stand-in for the Paper server API (not the real one): a 16x16 column of a world.
package org.bukkit;

public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
}
