// Stand-in for PlaceholderAPI's plug-in (me.clip.placeholderapi.PlaceholderAPIPlugin): holds the registered expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

/** Present on the stand-in server only when it was started with PlaceholderAPI. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** Expansions by lower-case identifier. */
    public Map<String, PlaceholderExpansion> getExpansions() {
        return expansions;
    }
}
