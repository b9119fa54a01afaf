// Stand-in for a Paper server's plugin manager (org.bukkit.plugin.PluginManager): the loaded plug-ins, and the
// event bus that calls @EventHandler methods from NORMAL to MONITOR, skipping ignoreCancelled ones once cancelled.
package com.talrorix.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * One priority-sorted list holds every handler, and an event reaches each handler whose parameter
 * type it is an instance of. Paper instead keeps a list per event class and refuses a handler
 * whose event type lacks getHandlerList.
 */
public class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
            EventPriority priority, boolean ignoreCancelled) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                methods.add(m);
            }
        }
        List<Handler> added = new ArrayList<>();
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.isBridge() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            m.setAccessible(true);
            added.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], annotation.priority(),
                    annotation.ignoreCancelled()));
        }
        List<Handler> all = new ArrayList<>(handlers);
        all.addAll(added);
        all.sort(Comparator.comparing(Handler::priority));
        handlers.clear();
        handlers.addAll(all);
    }

    /**
     * There is no thread check here, whereas Paper throws IllegalStateException when a synchronous
     * event is called off the main thread.
     */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.eventType().isInstance(event) || !h.plugin().isEnabled()) {
                continue;
            }
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
