// Stand-in for the Paper API (org.bukkit.command.CommandSender): only the members the plug-in calls.
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
