// Stand-in for the Paper server API (not the real one): a living entity picks up an item.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private boolean cancelled;

    public EntityPickupItemEvent(LivingEntity entity) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
