// Stand-in for the Bukkit API: the server's plugin manager. Finds @EventHandler methods the way the server does
// (the listener class's public methods, inherited ones included, plus all of its own declared methods) and calls
// every handler whose parameter type accepts the event, in registration order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimplePluginManager implements PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
    private final List<RegisteredListener> listeners = new ArrayList<RegisteredListener>();

    public SimplePluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(Plugin plugin) {
        this.plugins.put(plugin.getName().replace(' ', '_'), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return this.plugins.get(name.replace(' ', '_'));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub does not check that the plug-in is enabled and has no priority or
        // ignoreCancelled handling; Bukkit throws for a disabled plug-in and orders handlers by
        // priority.
        Set<Method> methods = new LinkedHashSet<Method>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterTypes().length != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            this.listeners.add(new RegisteredListener(plugin, listener, method));
        }
    }

    @Override
    public void callEvent(Event event) {
        for (RegisteredListener registered : new ArrayList<RegisteredListener>(this.listeners)) {
            // Any handler whose parameter is a supertype of the event runs here, whereas Bukkit
            // dispatches through the HandlerList of the parameter's class and refuses handlers for
            // types without one.
            if (!registered.method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                continue;
            }
            try {
                registered.method.invoke(registered.listener, event);
            } catch (InvocationTargetException exception) {
                this.server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + registered.plugin.getDescription().getFullName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                this.server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + registered.plugin.getDescription().getFullName(), exception);
            }
        }
    }

    // An exception out of onEnable is printed and the plug-in is disabled again.
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        System.out.println("[Server] Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable throwable) {
            this.server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", throwable);
            // Bukkit leaves a plug-in whose onEnable threw still enabled and fires
            // PluginEnableEvent; this stub disables it instead and fires no event.
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        System.out.println("[Server] Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable throwable) {
            this.server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", throwable);
        }
        this.server.getScheduler().cancelTasks(plugin);
        this.server.getServicesManager().unregisterAll(plugin);
        for (RegisteredListener registered : new ArrayList<RegisteredListener>(this.listeners)) {
            if (registered.plugin == plugin) {
                this.listeners.remove(registered);
            }
        }
    }

    private static final class RegisteredListener {

        private final Plugin plugin;
        private final Listener listener;
        private final Method method;

        private RegisteredListener(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
        }
    }
}
