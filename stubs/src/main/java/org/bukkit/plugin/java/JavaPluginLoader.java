// Stand-in for the Paper API (org.bukkit.plugin.java.JavaPluginLoader): makes, enables and disables plug-ins.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

/** Creates a plug-in's main class from its plugin.yml and switches it on and off. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    public static JavaPlugin create(Server server, ClassLoader loader, Map<String, Object> description, File dataFolder)
            throws ReflectiveOperationException {
        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder, loader);
        return plugin;
    }

    public static void enablePlugin(JavaPlugin plugin) {
        // Unlike Bukkit's loader, this neither skips a plug-in that is already enabled nor calls a
        // PluginEnableEvent; it only sets the flag.
        plugin.setEnabled(true);
    }

    public static void disablePlugin(JavaPlugin plugin) {
        // No PluginDisableEvent is called here either, unlike Bukkit's loader, which calls one
        // before disabling.
        plugin.setEnabled(false);
    }

    /** The commands section of plugin.yml: description, usage, permission, permission-message, aliases. */
    public static List<PluginCommand> commands(JavaPlugin plugin) {
        List<PluginCommand> result = new ArrayList<>();
        if (!(plugin.getDescriptionMap().get("commands") instanceof Map<?, ?> commands)) {
            return result;
        }
        for (Map.Entry<?, ?> e : commands.entrySet()) {
            PluginCommand cmd = new PluginCommand(String.valueOf(e.getKey()), plugin);
            if (e.getValue() instanceof Map<?, ?> data) {
                if (data.get("description") != null) {
                    cmd.setDescription(String.valueOf(data.get("description")));
                }
                if (data.get("usage") != null) {
                    cmd.setUsage(String.valueOf(data.get("usage")));
                }
                if (data.get("permission") != null) {
                    cmd.setPermission(String.valueOf(data.get("permission")));
                }
                if (data.get("permission-message") != null) {
                    cmd.setPermissionMessage(String.valueOf(data.get("permission-message")));
                }
                Object aliases = data.get("aliases");
                List<String> list = new ArrayList<>();
                if (aliases instanceof List<?> l) {
                    l.forEach(a -> list.add(String.valueOf(a)));
                } else if (aliases != null) {
                    list.add(String.valueOf(aliases));
                }
                cmd.setAliases(list);
            }
            result.add(cmd);
        }
        return result;
    }
}
