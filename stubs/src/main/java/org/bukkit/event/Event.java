// Stand-in for the Paper server API (not the real one): something that happened, handed to listeners.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
