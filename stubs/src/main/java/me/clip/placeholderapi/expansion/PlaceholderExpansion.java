// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): only the members the plug-in uses.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Answers %identifier_params% placeholders. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** null means the parameter is unknown, so the placeholder stays. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Records this expansion by its identifier; false when PlaceholderAPI is not installed. */
    public boolean register() {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi)) {
            return false;
        }
        papi.getExpansions().put(getIdentifier().toLowerCase(), this);
        return true;
    }
}
