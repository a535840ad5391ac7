// Stand-in for the Paper API (io.papermc.paper.plugin.configuration.PluginMeta): only the member the plug-in calls.
package io.papermc.paper.plugin.configuration;

/** What a plug-in's plugin.yml declares. */
public interface PluginMeta {

    String getVersion();
}
