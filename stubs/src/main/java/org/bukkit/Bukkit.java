// Stand-in for the Paper server API (not the real one): the static front of the one running server.
package org.bukkit;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    /**
     * Replaces any held server without a check, while Bukkit's own setServer throws
     * UnsupportedOperationException once a server is set.
     */
    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static int broadcast(Component message) { return server.broadcast(message); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }
}
