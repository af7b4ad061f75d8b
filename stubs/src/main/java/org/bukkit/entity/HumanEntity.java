// Stand-in for the Paper server API (not the real one): a human with a name and an open inventory view.
// Opening one prints its title and every slot that holds more than a glass pane.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class HumanEntity extends LivingEntity {
    private final String name;
    private InventoryView openView;

    protected HumanEntity(String name, UUID uniqueId, Location location) {
        super(uniqueId, location);
        this.name = name;
    }

    public String getName() { return name; }

    /** The open inventory's view, or null when none is open. */
    public InventoryView getOpenInventory() { return openView; }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(this, inventory);
        Server server = Bukkit.getServer();
        server.print("[" + name + "] opened " + Server.plain(openView.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().name().endsWith("_GLASS_PANE")) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("  slot " + slot + ": " + Server.plain(meta.getDisplayName()));
            if (meta.getLore() != null) meta.getLore().forEach(l -> line.append(" | ").append(Server.plain(l)));
            server.print(line.toString());
        }
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        Bukkit.getServer().print("[" + name + "] closed " + Server.plain(openView.getTitle()));
        openView = null;
    }
}
