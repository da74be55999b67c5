// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;

/** Finds @EventHandler methods and runs them by priority, LOWEST first. */
public class PluginManager {
    /** Events that share their parent's handlers: listeners of the parent hear them too. */
    private static final List<Class<?>> SHARED = Arrays.<Class<?>>asList(
            PlayerDeathEvent.class, EntityDamageByEntityEvent.class, InventoryCreativeEvent.class, CreatureSpawnEvent.class);

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler info;
        final Class<?> type;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
            this.plugin = plugin; this.listener = listener; this.method = method; this.info = info; this.type = method.getParameterTypes()[0];
        }
    }

    private final List<Plugin> plugins = new ArrayList<Plugin>();
    private final List<Handler> handlers = new ArrayList<Handler>();

    public void addPlugin(Plugin p) { plugins.add(p); }
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Any plugin registers here, even a disabled one; Bukkit's manager throws
     * IllegalPluginAccessException when the plugin is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.isBridge() || m.getParameterTypes().length != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, info));
            }
        }
    }

    private static Class<?> listOf(Class<?> c) {
        while (SHARED.contains(c)) c = c.getSuperclass();
        return c;
    }

    public void callEvent(Event event) {
        Class<?> list = listOf(event.getClass());
        for (org.bukkit.event.EventPriority prio : org.bukkit.event.EventPriority.values()) {
            for (Handler h : new ArrayList<Handler>(handlers)) {
                if (h.info.priority() != prio || !h.plugin.isEnabled() || listOf(h.type) != list || !h.type.isInstance(event)) continue;
                if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException e) {
                    h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
                    // With the standin.strict system property set, a handler's exception is
                    // rethrown here; Bukkit only logs it and goes on to the next handler.
                    if (Boolean.getBoolean("standin.strict")) throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
