// Stand-in for the Paper API (org.bukkit.command.ConsoleCommandSender).
package org.bukkit.command;

/** The server console, which holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
