// Stand-in for the Paper API (org.bukkit.command.CommandMap): only the members the plug-in calls.
package org.bukkit.command;

/** The server's table of commands. */
public interface CommandMap {

    /** Registers the command under its name and "fallbackPrefix:name"; false when the plain name was taken. */
    boolean register(String fallbackPrefix, Command command);
}
