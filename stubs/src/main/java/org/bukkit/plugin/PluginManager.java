// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Finds a listener's @EventHandler methods and calls them, by event type, in priority order. */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler annotation) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here; Bukkit also registers non-public declared handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, annotation));
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || (h.annotation().ignoreCancelled() && event.isCancelled())) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                // Bukkit logs a handler's exception and carries on; here it ends the call.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + h.method().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
