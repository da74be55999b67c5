// Stand-in for the Bukkit API: only the members the Outpost plug-in calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<RegisteredServiceProvider<?>>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<T>(service, provider, priority, plugin));
    }

    /** The registered provider of the highest priority, or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> r : providers) {
            if (r.getService() != service || !r.getPlugin().isEnabled()) continue;
            if (best == null || r.getPriority().ordinal() > best.getPriority().ordinal()) best = (RegisteredServiceProvider<T>) r;
        }
        return best;
    }
}
