// Stand-in for the Paper server API (not the real one): a world's border, a square centred on a point.
package org.bukkit;

public class WorldBorder {
    private final World world;
    private double centerX, centerZ;
    private double size = 5.9999968E7;
    private int warningDistance = 5, warningTime = 15;

    WorldBorder(World world) { this.world = world; }

    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public Location getCenter() { return new Location(world, centerX, 0, centerZ); }

    /** The full edge length in blocks. */
    public void setSize(double newSize) {
        size = newSize;
        Bukkit.getServer().print("World " + world.getName() + " border size " + newSize);
    }
    public double getSize() { return size; }

    public void setWarningDistance(int distance) { warningDistance = distance; }
    public void setWarningTime(int seconds) { warningTime = seconds; }
}
