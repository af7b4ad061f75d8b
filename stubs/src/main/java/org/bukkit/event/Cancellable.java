// Stand-in for the Paper server API (not the real one): an event that a listener may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
