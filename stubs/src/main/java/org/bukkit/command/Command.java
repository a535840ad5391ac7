// Stand-in for the Paper API (org.bukkit.command.Command): only the members the plug-in and the stand-in call.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command of the command map; the server checks its permission before execute. */
public abstract class Command {

    private final String name;
    private String description = "";
    private String usageMessage;
    private List<String> aliases = new ArrayList<>();
    private String permission;
    private String permissionMessage;
    private CommandMap commandMap;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Always an empty list in this stub, unlike Bukkit, whose default completes the last argument
     * with the names of online players.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    /** Whether the sender holds one of the ';'-separated permissions (or none is required). */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In this stub, binding always succeeds and returns true; Bukkit refuses with false when the
     * command is already registered to a different map.
     */
    public boolean register(CommandMap map) {
        this.commandMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (commandMap == null || commandMap == map) {
            commandMap = null;
            return true;
        }
        return false;
    }

    public boolean isRegistered() {
        return commandMap != null;
    }
}
