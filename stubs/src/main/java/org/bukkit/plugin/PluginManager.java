// Stand-in for the Bukkit server API: enables and disables plugins and delivers events to their
// listeners, by priority from LOWEST to MONITOR.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    private static final class RegisteredHandler {
        final JavaPlugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler info;

        RegisteredHandler(JavaPlugin plugin, Listener listener, Method method, EventHandler info) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.info = info;
        }
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    // Its tasks are cancelled and its listeners dropped before onDisable runs.
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
        // An exception from onDisable is not caught, unlike Bukkit, which logs it and calls
        // onDisable before cancelling tasks and dropping listeners.
        plugin.setEnabled(false);
    }

    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            // A marked method with another signature is skipped silently, unlike Bukkit, which
            // logs it as invalid.
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new RegisteredHandler(plugin, listener, method, info));
            }
        }
        // The sort is stable, so handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(handler -> handler.info.priority()));
    }

    public void callEvent(Event event) {
        for (RegisteredHandler handler : new ArrayList<>(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), cause);
            }
        }
    }
}
