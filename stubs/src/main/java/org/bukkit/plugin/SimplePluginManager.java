// Stand-in for the Paper API (org.bukkit.plugin.SimplePluginManager): the server's plug-in manager.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Plug-ins by name, enabling and disabling, and event dispatch. The private field commandMap
 * is read by plug-ins through reflection, so its name stays.
 */
public final class SimplePluginManager implements PluginManager {

    private final Server server;
    private final SimpleCommandMap commandMap;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public SimplePluginManager(Server server, SimpleCommandMap commandMap) {
        this.server = server;
        this.commandMap = commandMap;
    }

    /** Adds a plug-in (not yet enabled) to the list getPlugin looks in. */
    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** Registers the plugin.yml commands, then runs onEnable; a failing onEnable disables it again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        JavaPlugin jp = (JavaPlugin) plugin;
        for (PluginCommand cmd : JavaPluginLoader.commands(jp)) {
            commandMap.register(plugin.getName(), cmd);
        }
        try {
            JavaPluginLoader.enablePlugin(jp);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName()
                    + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            JavaPluginLoader.disablePlugin((JavaPlugin) plugin);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /**
     * This stub also registers listeners for a plug-in that is not enabled, whereas Bukkit throws
     * IllegalPluginAccessException in that case.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) {
            methods.add(m);
        }
        for (Method m : listener.getClass().getDeclaredMethods()) {
            methods.add(m);
        }
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, eh));
        }
    }

    /** Runs each handler that takes this event, lowest priority first, registration order within one. */
    @Override
    public void callEvent(Event event) {
        // This stub fires events from any thread without a check; Bukkit throws
        // IllegalStateException when a synchronous event is fired off the main thread or an
        // asynchronous one is fired on it.
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event) && h.plugin.isEnabled()) {
                matching.add(h);
            }
        }
        matching.sort(Comparator.comparingInt(h -> h.annotation.priority().ordinal()));
        for (Handler h : matching) {
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.plugin.getName(), cause);
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}
