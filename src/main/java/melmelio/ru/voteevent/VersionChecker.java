/*
 * Checks a remote text file for a version string off the main thread and reports when it differs
 * from the plugin's own version. checkAsync fetches the first line in an asynchronous scheduler
 * task, logs a plain-text notice to the console and stores the fetched string in latestVersion.
 * onPlayerJoin reads that field and sends the same notice, with a clickable download line, to
 * joining players who hold the admin permission. That field is the only state shared between the
 * async task and the join handler, so nothing is shown on join until a check has found a different
 * version.
 */
package melmelio.ru.voteevent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class VersionChecker implements Listener {

    private static final String VERSION_URL = "https://updates.example/project/version.txt";
    private static final String DOWNLOAD_BASE = "https://updates.example/project/";

    private final VoteEventPlugin plugin;
    private final LangManager lang;
    private final String currentVersion;
    /**
     * Written by the async check thread and read on the main thread in onPlayerJoin; volatile
     * makes the write visible there. Stays null until a fetched version differs from the current
     * one.
     */
    private volatile String latestVersion;

    public VersionChecker(VoteEventPlugin plugin) {
        this.plugin = plugin;
        this.lang = plugin.getLangManager();
        this.currentVersion = plugin.getPluginMeta().getVersion();
    }

    public void checkAsync() {
        // The HTTP call blocks for up to the connect and read timeouts, so it runs in an async
        // task rather than on the server thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // update-check-url points the check elsewhere, e.g. at a file server on this machine.
                String url = plugin.getConfig().getString("update-check-url", "");
                // A missing or empty update-check-url value falls back to the built-in address.
                String latest = fetchVersion(url.isEmpty() ? VERSION_URL : url);
                // Uses plain string equality, so any non-blank first line that differs from the
                // running version counts as an update, whether "1.3" is fetched while "1.2" runs
                // or the reverse.
                if (latest != null && !latest.isBlank() && !latest.equals(currentVersion)) {
                    latestVersion = latest;
                    // The version becomes a path segment, so version 1.3 gives the base followed
                    // by "1.3/VoteEvent.jar".
                    String downloadUrl = DOWNLOAD_BASE + latest + "/VoteEvent.jar";

                    // Colour codes are stripped for the console log; the player messages in
                    // onPlayerJoin keep them.
                    String hr = ChatColor.stripColor(lang.getMessage("plugin.update.header"));
                    String title = ChatColor.stripColor(lang.getMessage("plugin.update.new-version"));
                    String info = ChatColor.stripColor(lang.getMessage("plugin.update.version-info")
                            .replace("%latest%", latest)
                            .replace("%current%", currentVersion));
                    String dl = ChatColor.stripColor(lang.getMessage("plugin.update.download")
                            .replace("%url%", downloadUrl));

                    plugin.getLogger().info(hr);
                    plugin.getLogger().info("  " + title);
                    plugin.getLogger().info("  " + info);
                    plugin.getLogger().info("  " + dl);
                    plugin.getLogger().info(hr);
                }
            } catch (Exception ignored) {}
        });
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Reads the volatile field once, so every use in this call sees the same value even if the
        // async check writes again.
        String latest = latestVersion;
        if (latest == null) return;

        Player player = event.getPlayer();
        if (!player.hasPermission("melmelio.admin")) return;

        String downloadUrl = DOWNLOAD_BASE + latest + "/VoteEvent.jar";

        player.sendMessage(lang.getMessage("plugin.update.header", player));
        player.sendMessage(" ");

        TextComponent versionMsg = new TextComponent(lang.getMessage("plugin.update.new-version", player));
        player.spigot().sendMessage(versionMsg);

        String info = lang.getMessage("plugin.update.version-info", player)
                .replace("%latest%", latest)
                .replace("%current%", currentVersion);
        player.sendMessage(info);

        TextComponent download = new TextComponent(
                lang.getMessage("plugin.update.download", player).replace("%url%", downloadUrl));
        // Clicking the download line opens the link, and hovering shows the localized hover text.
        download.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, downloadUrl));
        download.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text(lang.getMessage("plugin.update.hover", player))}));
        player.spigot().sendMessage(download);

        player.sendMessage(" ");
        player.sendMessage(lang.getMessage("plugin.update.footer", player));
    }

    private String fetchVersion(String urlStr) throws Exception {
        // URI.create throws IllegalArgumentException for a malformed string; it reaches the catch
        // in checkAsync along with the I/O errors.
        URL url = URI.create(urlStr).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            // Only the first line of the body is used; an empty body gives null, which checkAsync
            // treats as no update.
            return reader.readLine();
        } finally {
            // Runs after the reader is closed, whether the read succeeded or threw.
            conn.disconnect();
        }
    }
}
