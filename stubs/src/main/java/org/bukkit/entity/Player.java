// Stand-in for the Paper API (org.bukkit.entity.Player): only the members the plug-in calls.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** An online player; standin.server.StandInPlayer implements it. */
public interface Player extends CommandSender, OfflinePlayer {

    @Override
    String getName();

    Spigot spigot();

    /** Chat components with click and hover events. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported");
        }
    }
}
