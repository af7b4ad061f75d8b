// Stand-in for the Paper server API (not the real one): enables and disables plug-ins and dispatches events
// to their @EventHandler methods by parameter type, lowest priority first. An ignoreCancelled handler
// skips an event that is already cancelled; an exception in a handler is reported, as a server would.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler options) { }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler options = m.getAnnotation(EventHandler.class);
            if (options == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                continue;
            handlers.add(new Handler(plugin, listener, m, options));
        }
        handlers.sort(Comparator.comparing(h -> h.options().priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.options().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().report("Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void enablePlugin(Plugin plugin) { plugin.onEnable(); }

    /** Runs onDisable, then drops the plug-in's handlers and cancels its tasks. */
    public void disablePlugin(Plugin plugin) {
        plugin.onDisable();
        handlers.removeIf(h -> h.plugin() == plugin);
        Bukkit.getServer().getScheduler().cancelTasks(plugin);
    }
}
