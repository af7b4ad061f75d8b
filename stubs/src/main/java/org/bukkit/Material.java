// Stand-in for the Paper server API (not the real one): the materials that the plug-in and the stand-in
// world use.
package org.bukkit;

public enum Material {
    AIR(false), WATER(false), LAVA(false), GRASS_BLOCK(true),
    LIME_STAINED_GLASS(true), GREEN_STAINED_GLASS(true), YELLOW_STAINED_GLASS(true), RED_STAINED_GLASS(true),
    LIME_STAINED_GLASS_PANE(true), GREEN_STAINED_GLASS_PANE(true), GRAY_STAINED_GLASS_PANE(true),
    BLACK_STAINED_GLASS_PANE(true),
    REDSTONE_TORCH(false), GOLD_INGOT(false), SHIELD(false), EMERALD(false), EXPERIENCE_BOTTLE(false),
    NETHER_STAR(false), BOOK(false), ARROW(false), IRON_SWORD(false), FEATHER(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
}
