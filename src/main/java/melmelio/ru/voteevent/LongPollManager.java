/*
 * Starts and keeps up to ten long-poll connections, one for each enabled .yml file in the plugin's
 * longpoll folder. loadAll stops and drops the running connections and creates the folder tree on
 * first run, copying bundled samples if allowed. It then reads each file's settings, resolves its
 * script and starts a LongPollConnection. The tracker and template storage are handed to each
 * connection when it is built, so their setters must be called before loadAll to take effect.
 */
package melmelio.ru.voteevent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;

public class LongPollManager {

    /**
     * Only connections that were actually started count toward this limit; files skipped as
     * disabled, lacking a server, or failing to load do not use up a slot.
     */
    private static final int MAX_CONNECTIONS = 10;

    private final VoteEventPlugin plugin;
    private final File longPollDir;
    private final File papcaDir;
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<LongPollConnection> connections = new CopyOnWriteArrayList<>();
    /**
     * Null until setTracker is called; passed as-is into every connection that loadAll builds.
     */
    private LongPollEventTracker tracker;
    private TemplateStorage templateStorage;

    public LongPollManager(VoteEventPlugin plugin) {
        this.plugin = plugin;
        this.longPollDir = new File(plugin.getDataFolder(), "longpoll");
        this.papcaDir = new File(longPollDir, "papca");
    }

    public void setTracker(LongPollEventTracker tracker) { this.tracker = tracker; }
    public void setTemplateStorage(TemplateStorage templateStorage) { this.templateStorage = templateStorage; }

    public void loadAll() {
        // Old connections are stopped, not just dropped, so a reload does not leave them polling
        // alongside the new ones.
        for (LongPollConnection conn : connections) conn.stop();
        connections.clear();

        // Samples are written only when the folder did not exist yet, so a sample deleted later
        // does not come back on the next reload.
        if (!longPollDir.exists()) {
            longPollDir.mkdirs();
            papcaDir.mkdirs();
            if (plugin.getConfig().getBoolean("save-examples", true)) {
                saveDefaultConnections();
            }
        }

        boolean isMain = plugin.hasDiscordBot();

        // listFiles gives no guaranteed order, so when more than ten files qualify, the listing
        // order decides which ones load; it returns null if the folder cannot be read.
        File[] files = longPollDir.listFiles((dir, fileName) -> fileName.endsWith(".yml"));
        if (files != null) {
            int count = 0;
            for (File f : files) {
                if (count >= MAX_CONNECTIONS) {
                    plugin.getLogger().warning("LongPoll: exceeded limit (" + MAX_CONNECTIONS + "). " + f.getName() + " not loaded.");
                    continue;
                }
                try {
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                    if (!cfg.getBoolean("enabled", true)) continue;

                    // The connection name comes from the file name, e.g. shop.yml gives shop.
                    String name = f.getName().replace(".yml", "");
                    // Missing keys fall back to defaults: empty server and key, wait 25, debug
                    // off, route player. Of these, only an empty server causes the file to be
                    // skipped.
                    String server = cfg.getString("server", "");
                    String key = cfg.getString("key", "");
                    int wait = cfg.getInt("wait", 25);
                    boolean debug = cfg.getBoolean("debug", false);
                    String routeTarget = cfg.getString("route", "player");

                    ScriptRef ref = resolveScript(cfg);

                    if (server.isEmpty()) {
                        plugin.getLogger().warning("LongPoll '" + name + "': no server specified");
                        continue;
                    }

                    LongPollConnection conn = new LongPollConnection(name, server, key, wait, ref, debug, plugin, mapper, isMain, routeTarget, tracker, templateStorage);
                    connections.add(conn);
                    conn.start();
                    count++;
                    plugin.getLogger().info("LongPoll '" + name + "' started: " + server);
                } catch (Exception e) {
                    plugin.getLogger().warning("LongPoll: failed to load " + f.getName() + ": " + e.getMessage());
                }
            }
        }
    }

    public int getMaxConnections() { return MAX_CONNECTIONS; }
    public int getConnectionCount() { return connections.size(); }

    public void stopAll() {
        for (LongPollConnection conn : connections) conn.stop();
        connections.clear();
    }

    /**
     * Returns a snapshot copy, so callers can keep or iterate it without seeing later reloads.
     */
    public List<LongPollConnection> getConnections() { return new ArrayList<>(connections); }

    /**
     * Reads the script setting in three ways. An empty value means no script, and a value
     * containing '<' is taken as inline script text. Anything else is a path under papca: a
     * directory gives a directory reference, and an existing file has its UTF-8 contents used as
     * inline text. For example, script: id points at papca/id, while script: demo/test.yml loads
     * that file's text. A missing path or a read failure also gives no script, and the failure is
     * logged.
     */
    private ScriptRef resolveScript(YamlConfiguration cfg) {
        String raw = cfg.getString("script", "");
        if (raw.isEmpty()) return new ScriptRef(null, null);

        if (raw.contains("<")) {
            return new ScriptRef(raw, null);
        }

        File f = new File(papcaDir, raw);
        if (f.isDirectory()) return new ScriptRef(null, f);
        if (f.exists()) {
            try {
                String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                return new ScriptRef(content, null);
            } catch (Exception e) {
                plugin.getLogger().warning("LongPoll: failed to read " + f + ": " + e.getMessage());
            }
        }
        return new ScriptRef(null, null);
    }

    /**
     * Each bundled resource is copied only if the target file is absent and the resource exists in
     * the jar, so existing edits are never overwritten. The class loader is asked for the
     * resource's address, which opens no stream that would need closing.
     */
    private void saveDefaultConnections() {
        String[] samples = { "config.yml" };
        for (String name : samples) {
            File f = new File(longPollDir, name);
            if (!f.exists()) {
                String resPath = "longpoll/" + name;
                if (plugin.getClass().getClassLoader().getResource(resPath) != null) {
                    plugin.saveResource(resPath, false);
                }
            }
        }
        // Each pair is a papca subfolder and a sample file inside it; saveResource writes it at
        // the same relative path inside the data folder.
        String[][] papcaDirs = {
            {"id", "donate.yml"},
            {"id", "confirm.yml"},
            {"id", "kick.yml"},
            {"id", "default.yml"},
            {"demo", "test.yml"},
            {"demo", "donate.yml"},
            {"demo", "default.yml"}
        };
        for (String[] pair : papcaDirs) {
            File sub = new File(papcaDir, pair[0]);
            sub.mkdirs();
            File f = new File(sub, pair[1]);
            if (!f.exists()) {
                String resPath = "longpoll/papca/" + pair[0] + "/" + pair[1];
                if (plugin.getClass().getClassLoader().getResource(resPath) != null) {
                    plugin.saveResource(resPath, false);
                }
            }
        }
    }
}
