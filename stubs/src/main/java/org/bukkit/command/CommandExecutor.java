// Stand-in for the Paper API (org.bukkit.command.CommandExecutor).
package org.bukkit.command;

/** Runs a plug-in command declared in plugin.yml. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
