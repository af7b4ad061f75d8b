// Stand-in for the Paper server API (not the real one): a player dies; keepInventory starts at the world's game rule.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private boolean keepInventory;
    private final List<ItemStack> drops = new ArrayList<>();

    public PlayerDeathEvent(Player player, boolean keepInventory) { this.player = player; this.keepInventory = keepInventory; }

    public Player getEntity() { return player; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    public List<ItemStack> getDrops() { return drops; }
}
