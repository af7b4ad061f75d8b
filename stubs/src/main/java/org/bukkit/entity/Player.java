// Stand-in for the Paper server API (not the real one): a player joined to the stand-in server. What it
// would see (messages, titles, sounds, teleports) is printed as "[name] ...". Its id is the one an
// offline-mode server gives that name, so it keeps the same id over rejoins and restarts.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private boolean allowFlight, flying;

    public Player(String name, Location location) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
    }

    private void show(String what) { Bukkit.getServer().print("[" + getName() + "] " + what); }

    @Override
    public void sendMessage(String message) { show(Server.plain(message)); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + Server.plain(title) + " / " + Server.plain(subtitle));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) { show("sound: " + sound); }

    /** Moves the player; into another world it then fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location to) {
        World from = getWorld();
        super.teleport(to);
        show("teleported to " + to);
        if (from != to.getWorld()) Bukkit.getServer().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    @Override
    public boolean isOnline() { return Bukkit.getPlayerExact(getName()) == this; }

    public void setAllowFlight(boolean allow) { allowFlight = allow; if (!allow) flying = false; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setFlying(boolean fly) { flying = fly; }
    public boolean isFlying() { return flying; }
}
