// Stand-in for the Paper API (org.bukkit.command.SimpleCommandMap): the command table the server dispatches from.
package org.bukkit.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Commands by lower-case label. The field name knownCommands matters: plug-ins read it by
 * reflection.
 */
public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        // The prefixed label always resolves; the plain one only if it is still free.
        knownCommands.put(prefix + ":" + label, command);
        boolean registered = false;
        if (!knownCommands.containsKey(label)) {
            knownCommands.put(label, command);
            registered = true;
        }
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(prefix + ":" + a, command);
            knownCommands.putIfAbsent(a, command);
        }
        command.register(this);
        return registered;
    }

    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }
}
