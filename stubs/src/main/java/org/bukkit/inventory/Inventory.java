// Stand-in for the Paper server API (not the real one): slots that hold items, with the title it was created with.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] items;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size]; this.title = title;
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
}
