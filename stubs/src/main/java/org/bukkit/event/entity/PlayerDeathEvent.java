// Stand-in for the Paper server API (not the real one): a player dies; keepInventory starts at the world's game rule.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, boolean keepInventory) { this.player = player; this.keepInventory = keepInventory; }

    public Player getEntity() { return player; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
}
