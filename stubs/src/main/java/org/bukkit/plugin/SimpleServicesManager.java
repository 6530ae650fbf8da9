// Stand-in for the Bukkit API: the server's services manager. getRegistration gives the provider of the
// highest priority, the first registered among equals.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<Class<?>, List<RegisteredServiceProvider<?>>>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> registered = this.providers.get(service);
        if (registered == null) {
            registered = new ArrayList<RegisteredServiceProvider<?>>();
            this.providers.put(service, registered);
        }
        int position = 0;
        while (position < registered.size() && registered.get(position).getPriority().compareTo(priority) >= 0) {
            position++;
        }
        // Unlike Bukkit's own services manager, registering here fires no ServiceRegisterEvent,
        // and unregisterAll below fires no ServiceUnregisterEvent.
        registered.add(position, new RegisteredServiceProvider<T>(provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = this.providers.get(service);
        return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> registered : this.providers.values()) {
            for (RegisteredServiceProvider<?> provider : new ArrayList<RegisteredServiceProvider<?>>(registered)) {
                if (provider.getPlugin() == plugin) {
                    registered.remove(provider);
                }
            }
        }
    }
}
