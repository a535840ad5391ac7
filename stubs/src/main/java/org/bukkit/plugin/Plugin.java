// Stand-in for the Paper API (org.bukkit.plugin.Plugin): only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    Logger getLogger();

    File getDataFolder();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    FileConfiguration getConfig();

    Server getServer();

    boolean isEnabled();

    PluginMeta getPluginMeta();
}
