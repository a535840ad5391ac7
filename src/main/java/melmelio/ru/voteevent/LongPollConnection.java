/*
 * Polls one HTTP long-poll endpoint on its own daemon thread and runs a template script for each
 * event it returns. start launches pollLoop, which opens each request through LongPollHttpClient,
 * parses the JSON reply as one event or an array, and hands each event to processEvent. That
 * method keeps a bounded history and applies the route rule (player, main or a named server). It
 * may claim the event through the shared tracker, then picks the script for the event type and
 * renders it on the custom command manager's engine. stop clears the running flag, disconnects the
 * open request and interrupts the thread.
 */
package melmelio.ru.voteevent;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;

import melmelio.ru.voteevent.customcommands.CustomCommandManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import melmelio.ru.voteevent.template.TemplateEngine;

public class LongPollConnection {

    private final String name;
    private final String serverUrl;
    private final String key;
    private final int wait;
    private final ScriptRef scriptRef;
    private final boolean debug;
    /**
     * Serialized JSON of accepted events, oldest first, capped at 200. The poll thread writes it
     * while getRecentEvents reads it from other threads.
     */
    private final List<String> eventHistory = new CopyOnWriteArrayList<>();

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final VoteEventPlugin plugin;
    private final ObjectMapper mapper;
    private final boolean isMainServer;
    private final String routeTarget;
    private final LongPollEventTracker tracker;
    private final TemplateStorage templateStorage;
    private Thread pollThread;
    /**
     * Volatile so that stop, running on another thread, sees the request in progress and can
     * disconnect it.
     */
    private volatile HttpURLConnection currentConnection;

    public LongPollConnection(String name, String serverUrl, String key,
                               int wait, String inline, boolean debug,
                               VoteEventPlugin plugin, ObjectMapper mapper,
                               boolean isMainServer, String routeTarget,
                               LongPollEventTracker tracker,
                               TemplateStorage templateStorage) {
        this.name = name;
        this.serverUrl = serverUrl;
        this.key = key;
        // wait is the long-poll time in seconds sent as the wait parameter, clamped to 0..60: -3
        // becomes 0 and 90 becomes 60.
        this.wait = wait <= 0 ? 0 : Math.min(wait, 60);
        this.scriptRef = new ScriptRef(inline, null);
        this.debug = debug;
        this.plugin = plugin;
        this.mapper = mapper;
        this.isMainServer = isMainServer;
        this.routeTarget = routeTarget;
        this.tracker = tracker;
        this.templateStorage = templateStorage;
    }

    /**
     * Takes a prepared ScriptRef, which may point to a script directory that is searched by event
     * type; with a null ref no event finds a script.
     */
    public LongPollConnection(String name, String serverUrl, String key,
                               int wait, ScriptRef ref, boolean debug,
                               VoteEventPlugin plugin, ObjectMapper mapper,
                               boolean isMainServer, String routeTarget,
                               LongPollEventTracker tracker,
                               TemplateStorage templateStorage) {
        this.name = name;
        this.serverUrl = serverUrl;
        this.key = key;
        this.wait = wait <= 0 ? 0 : Math.min(wait, 60);
        this.scriptRef = ref;
        this.debug = debug;
        this.plugin = plugin;
        this.mapper = mapper;
        this.isMainServer = isMainServer;
        this.routeTarget = routeTarget;
        this.tracker = tracker;
        this.templateStorage = templateStorage;
    }

    public String getName() { return name; }
    public String getKey() { return key; }
    public String getServerUrl() { return serverUrl; }
    public boolean isRunning() { return running.get(); }
    public boolean isDebug() { return debug; }

    /**
     * Returns at most count of the newest entries, oldest first. With 250 events seen and count 5,
     * the history holds 200 and its entries 195..199 come back. count must not be negative, and 0
     * gives an empty list.
     */
    public List<String> getRecentEvents(int count) {
        // A copy, since the poll thread may add and trim the history between size() and subList().
        List<String> history = new ArrayList<>(eventHistory);
        int size = history.size();
        if (size == 0) return Collections.emptyList();
        int from = Math.max(0, size - count);
        return new ArrayList<>(history.subList(from, size));
    }

    public void start() {
        // getAndSet lets only the first call start a thread; another call while running does
        // nothing, and after stop a call starts a fresh thread.
        if (!running.getAndSet(true)) {
            pollThread = new Thread(this::pollLoop, "LongPoll-" + name);
            pollThread.setDaemon(true);
            pollThread.start();
        }
    }

    /**
     * Disconnecting ends a read that may block for the whole read timeout, and the interrupt cuts
     * short the 5-second retry sleep or the 1-second claim pause, so the loop sees running false
     * and exits.
     */
    public void stop() {
        running.set(false);
        HttpURLConnection conn = currentConnection;
        if (conn != null) {
            conn.disconnect();
        }
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    private void pollLoop() {
        // Each pass is one request. Its events are processed on this thread before the next
        // request, so a slow script delays the next poll.
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                currentConnection = LongPollHttpClient.createConnection(serverUrl, wait, key);
                String response = LongPollHttpClient.executeRequest(currentConnection);
                // Cleared once the body is read, so a later stop has no finished request to
                // disconnect.
                currentConnection = null;

                if (response != null && !response.isEmpty()) {
                    processResponse(response);
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                currentConnection = null;
                if (!running.get()) break;
                plugin.getLogger().warning("LongPoll '" + name + "': " + e.getMessage());
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
    }

    private void processResponse(String json) {
        try {
            JsonNode root = mapper.readTree(json);
            if (root == null) return;

            // The reply may be a JSON array of events, an object with "failed", which is only
            // logged, or a single event object.
            if (root.isArray()) {
                for (JsonNode event : root) processEvent(event);
            } else if (root.has("failed")) {
                plugin.getLogger().warning("LongPoll '" + name + "': failed: " + root);
            } else {
                processEvent(root);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("LongPoll '" + name + "': parse error: " + e.getMessage());
        }
    }

    private void processEvent(JsonNode event) {
        String json;
        // The event is re-serialized to compact JSON, and this string is the history entry, the
        // _event_json variable and the tracker's claim key. So the same event seen by two servers
        // counts as one claim only if its JSON matches field for field.
        try { json = mapper.writeValueAsString(event); } catch (Exception e) { json = "{}"; }

        // An event without a non-empty type is dropped before it reaches the history, since the
        // type picks the script.
        if (!event.has("type") || event.get("type").asText().isEmpty()) {
            plugin.getLogger().warning("LongPoll '" + name + "': event without 'type' rejected: " + json);
            return;
        }

        String type = event.get("type").asText();
        eventHistory.add(json);
        // One entry is trimmed per add, which keeps at most 200: the 201st add removes the oldest.
        if (eventHistory.size() > 200) eventHistory.remove(0);

        if (debug) {
            plugin.getLogger().info("[LongPoll " + name + "] event \"" + type + "\": " + json);
        }

        String nickname = event.has("nickname") ? event.get("nickname").asText() : null;
        boolean hasPlayer = nickname != null && !nickname.isEmpty();
        // A missing or empty nickname makes the event global, and playerHere needs the player
        // online on this server under that exact name.
        boolean playerHere = hasPlayer && Bukkit.getPlayerExact(nickname) != null;

        // With route "player", a non-main server takes only events for players online on it. The
        // main server also takes global events. The main server handles an absent player's event
        // unless another server already claimed it. A server with the player online must win the
        // claim; every server gets the event at once, so the main server claims after a pause.
        // Without a tracker there is no deduplication.
        if (routeTarget.equalsIgnoreCase("player")) {
            if (hasPlayer && !playerHere && !isMainServer) {
                if (debug) plugin.getLogger().info("[LongPoll " + name + "] player \"" + nickname + "\" not on this server, skipping");
                return;
            }
            if (!hasPlayer && !isMainServer) {
                if (debug) plugin.getLogger().info("[LongPoll " + name + "] global event, not main server, skipping");
                return;
            }
            if (hasPlayer && tracker != null) {
                if (!playerHere) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // Only the first server to insert the event's hash runs it. A global event reaches
                // this point only on the main server and skips the claim.
                if (!tracker.tryClaim(json)) {
                    if (debug) plugin.getLogger().info("[LongPoll " + name + "] event already claimed by another server, skipping");
                    return;
                }
            }
        } else if (routeTarget.equalsIgnoreCase("main")) {
            // With route "main" only the main server runs events, and nothing is claimed.
            if (!isMainServer) {
                if (debug) plugin.getLogger().info("[LongPoll " + name + "] route=main, not main server, skipping");
                return;
            }
        } else {
            // Any other route value names one server, matched against this server's name without
            // regard to case, so route "Lobby" runs on a server named "lobby".
            String myName = plugin.getServerName();
            if (!routeTarget.equalsIgnoreCase(myName)) {
                if (debug) plugin.getLogger().info("[LongPoll " + name + "] route=\"" + routeTarget + "\", this=\"" + myName + "\", skipping");
                return;
            }
        }

        CustomCommandManager cmdMgr = plugin.getCustomCommandManager();

        // The script is looked up only after routing, so a skipped event never reads a file.
        String eventScript = resolveEventScript(event);
        if (eventScript == null || eventScript.isEmpty()) {
            plugin.getLogger().warning("LongPoll '" + name + "': no script for event type \"" + type + "\"");
            return;
        }

        if (debug) {
            plugin.getLogger().info("[LongPoll " + name + "] script found (" + eventScript.length() + " chars)");
        }

        try {
            TemplateEngine engine = cmdMgr.getEngine();
            // These variables are set on the shared engine before each render. No player is bound.
            // The render output is only logged. Other connections and custom commands share the
            // engine, so variables and render are held together under the engine's lock.
            synchronized (engine) {
                // _event holds the event as plain maps, lists and scalars, so templates can read
                // fields without JSON node types.
                engine.getContext().setVariable("_event", jsonToMap(event));
                engine.getContext().setVariable("_event_json", json);
                engine.getContext().setVariable("_conn_name", name);
                engine.getContext().setVariable("_lang", plugin.getConfig().getString("language", "en"));
                engine.setPlayer(null);
                String result = engine.render(eventScript);
                if (debug) {
                    plugin.getLogger().info("[LongPoll " + name + "] render result: '" + result + "'");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("LongPoll '" + name + "': script error: " + e.getMessage());
        }
    }

    /**
     * In directory mode the stored template "<name>/<type>" is tried first, then "<name>/default"
     * if the first is absent. A stored entry with empty content falls through to the files
     * <type>.yml and then default.yml in the directory. For connection "votes" and type "vote"
     * that order is "votes/vote", "votes/default", vote.yml, default.yml. Returns null when
     * nothing is found or the chosen file cannot be read; inline mode returns the inline text,
     * which may be null.
     */
    private String resolveEventScript(JsonNode event) {
        if (scriptRef == null) return null;
        if (scriptRef.isDir()) {
            String type = event.get("type").asText();
            String scriptName = name + "/" + type;
            if (templateStorage != null) {
                TemplateStorage.TemplateEntry entry = templateStorage.find(scriptName);
                if (entry == null) {
                    entry = templateStorage.find(name + "/default");
                }
                if (entry != null && entry.content != null && !entry.content.isEmpty()) {
                    return entry.content;
                }
            }
            File sf = new File(scriptRef.dir, type + ".yml");
            // A type with no file falls back to default.yml, and so does a type such as "../x"
            // that resolves outside the directory.
            if (!sf.exists() || !isWithinScriptDir(sf)) {
                sf = new File(scriptRef.dir, "default.yml");
            }
            if (sf.exists()) {
                try {
                    return new String(Files.readAllBytes(sf.toPath()), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    plugin.getLogger().warning("LongPoll '" + name + "': failed to read " + sf);
                }
            }
            return null;
        }
        return scriptRef.inline;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, against the directory
     * default.yml would sit in; an IO error counts as outside.
     */
    private boolean isWithinScriptDir(File file) {
        try {
            File base = new File(scriptRef.dir, "default.yml").getCanonicalFile().getParentFile();
            return base != null && file.getCanonicalFile().toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recursively converts JSON to Java values: objects to a LinkedHashMap in field order, arrays
     * to lists, text to String and booleans to Boolean. Double, Float and BigDecimal numbers
     * become Double and the others Long, so 3 gives 3L and 2.5 gives 2.5. Any other node becomes
     * its text; a JSON null becomes the string "null".
     */
    private Object jsonToMap(JsonNode node) {
        if (node == null) return null;
        if (node.isObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            node.fieldNames().forEachRemaining(f -> map.put(f, jsonToMap(node.get(f))));
            return map;
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            node.forEach(e -> list.add(jsonToMap(e)));
            return list;
        }
        if (node.isTextual()) return node.asText();
        if (node.isNumber()) {
            Number n = node.numberValue();
            return (n instanceof Double || n instanceof Float || n instanceof BigDecimal) ? n.doubleValue() : n.longValue();
        }
        if (node.isBoolean()) return node.asBoolean();
        return node.asText();
    }

}
