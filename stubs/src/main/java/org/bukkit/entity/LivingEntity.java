// Stand-in for the Paper server API (not the real one): an entity that lives; the players are the only ones.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(UUID uniqueId, Location location) { super(uniqueId, location); }
}
