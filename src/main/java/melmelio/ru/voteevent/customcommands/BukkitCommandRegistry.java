/*
 * Adds each enabled custom command whose scope is "all" or "minecraft" to the server's command map
 * at runtime, under its Minecraft name and each Minecraft alias, and can remove them again. It
 * reaches the map and its knownCommands table by reflection on SimplePluginManager and on the
 * map's class hierarchy. registerCommands first calls unregisterCommands, so a repeated call
 * replaces the earlier set. Running a registered command hands its arguments to
 * CustomCommandManager.execute and sends the returned text back line by line.
 */
package melmelio.ru.voteevent.customcommands;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public class BukkitCommandRegistry implements CommandRegistry {

    private final Plugin plugin;
    private final CustomCommandManager commandManager;
    /**
     * Lowercased names that this class itself put into the map. Names skipped because they were
     * taken are never added, so unregistering only removes this class's own entries.
     */
    private final List<String> registeredCommands = new ArrayList<>();

    public BukkitCommandRegistry(Plugin plugin, CustomCommandManager commandManager) {
        this.plugin = plugin;
        this.commandManager = commandManager;
    }

    @Override
    public void registerCommands() {
        // Off the main thread the call is rescheduled as a server task and returns at once, so the
        // change happens later, not before this method returns.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::registerCommands);
            return;
        }

        // Clearing first is required: otherwise the names from the last run would still be in
        // knownCommands, and each one would be skipped as taken.
        unregisterCommands();

        CommandMap commandMap = getCommandMap();
        // When the plugin manager is not a SimplePluginManager, or reflection fails, nothing is
        // registered.
        if (commandMap == null) {
            return;
        }

        // This can be null, and registerCommand then skips its knownCommands check.
        Map<String, Command> knownCommands = getKnownCommands(commandMap);
        // Tracks names already tried in this pass, so that when two commands share a name or alias
        // the first one wins. For example, if two commands both list alias "info", only the first
        // command gets it.
        Set<String> processed = new HashSet<>();

        for (CustomCommand cmd : commandManager.getAllCommands().values()) {
            if (!cmd.isEnabled()) continue;
            if (!"all".equals(cmd.getScope()) && !"minecraft".equals(cmd.getScope())) {
                continue;
            }

            String name = cmd.getCommandMc().toLowerCase();
            if (!processed.contains(name)) {
                boolean registered = registerCommand(commandMap, knownCommands, name, cmd);
                // The name is marked as processed even when registration failed, so a taken name
                // is not retried for a later command.
                processed.add(name);
                if (registered) registeredCommands.add(name);
            }
            for (String alias : cmd.getAliasesMc()) {
                String aliasLower = alias.toLowerCase();
                if (!processed.contains(aliasLower)) {
                    boolean registered = registerCommand(commandMap, knownCommands, aliasLower, cmd);
                    processed.add(aliasLower);
                    if (registered) registeredCommands.add(aliasLower);
                }
            }
        }
    }

    @Override
    public void unregisterCommands() {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::unregisterCommands);
            return;
        }

        CommandMap commandMap = getCommandMap();
        if (commandMap == null) return;

        Map<String, Command> knownCommands = getKnownCommands(commandMap);
        if (knownCommands == null) return;

        Iterator<String> iter = registeredCommands.iterator();
        while (iter.hasNext()) {
            String name = iter.next();
            Command cmd = knownCommands.get(name.toLowerCase());
            // A name that is no longer in the map is simply dropped from the list.
            if (cmd != null) {
                cmd.unregister(commandMap);
                knownCommands.remove(name.toLowerCase());
            }
            iter.remove();
        }
        registeredCommands.clear();
    }

    // Returns false when the name is already taken by another command and was skipped.
    private boolean registerCommand(CommandMap commandMap, Map<String, Command> knownCommands, String name, CustomCommand customCmd) {
        // An existing entry, such as a vanilla command or another plugin's command, takes
        // priority, and this name is skipped.
        if (knownCommands != null && knownCommands.containsKey(name)) {
            return false;
        }
        // Names declared as plugin commands are skipped as well.
        if (Bukkit.getPluginCommand(name) != null) {
            return false;
        }

        // The anonymous command captures the name or alias it is registered under, so execute
        // receives that alias rather than the command's main name.
        Command cmd = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                String result = commandManager.execute(sender, name, args);
                // A null result sends nothing. The method still returns true, so Bukkit prints no
                // usage.
                if (result == null) return true;
                // Each line is trimmed and blank lines are dropped. For example, "&aHi\n\n  there
                // " sends "§aHi" and then "there".
                for (String line : result.split("\n")) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty()) {
                        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', trimmed));
                    }
                }
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                // Returns no suggestions instead of the default Command behaviour of suggesting
                // player names.
                return new ArrayList<>();
            }
        };
        cmd.setDescription(customCmd.getDescription());
        if (customCmd.getPermission() != null) {
            cmd.setPermission(customCmd.getPermission());
        }
        if (customCmd.getPermissionMessage() != null) {
            cmd.setPermissionMessage(customCmd.getPermissionMessage());
        }

        // The plugin's name is used as the fallback prefix.
        commandMap.register(plugin.getName(), cmd);
        return true;
    }

    private CommandMap getCommandMap() {
        try {
            if (!(Bukkit.getServer().getPluginManager() instanceof SimplePluginManager)) {
                return null;
            }
            // Reads the private commandMap field of SimplePluginManager from the live plugin
            // manager.
            Field field = SimplePluginManager.class.getDeclaredField("commandMap");
            field.setAccessible(true);
            return (CommandMap) field.get(Bukkit.getServer().getPluginManager());
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to get CommandMap: " + ex.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Command> getKnownCommands(CommandMap commandMap) {
        try {
            Class<?> clazz = commandMap.getClass();
            // Walks up from the map's runtime class, so a subclass of the class that declares
            // knownCommands still works. Null is returned once the chain runs out.
            while (clazz != null) {
                try {
                    Field field = clazz.getDeclaredField("knownCommands");
                    field.setAccessible(true);
                    return (Map<String, Command>) field.get(commandMap);
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
            plugin.getLogger().warning("Failed to find knownCommands field in commandMap hierarchy");
            return null;
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to get knownCommands: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later registrations and removals.
     */
    public List<String> getRegisteredCommands() {
        return registeredCommands;
    }
}
