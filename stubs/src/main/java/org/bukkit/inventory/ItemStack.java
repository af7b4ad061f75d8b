// Stand-in for the Paper server API (not the real one): an item of a material with its meta (name and lore).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /** A copy of the meta; air has none. */
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta.clone(); }

    public boolean setItemMeta(ItemMeta itemMeta) { meta = itemMeta.clone(); return true; }
}
