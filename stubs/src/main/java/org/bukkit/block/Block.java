// Stand-in for the Paper server API (not the real one): one place in a world; its type is kept by the world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
}
