// Stand-in for the Paper server API (not the real one): a plug-in that the server enables and disables.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    void onEnable();
    void onDisable();
}
