// Stand-in for the Paper server API (not the real one): something with an id and a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private final UUID uniqueId;
    private Location location;
    private float fallDistance;

    protected Entity(UUID uniqueId, Location location) { this.uniqueId = uniqueId; this.location = location; }

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location to) { location = to; return true; }

    public void setFallDistance(float distance) { fallDistance = distance; }
}
