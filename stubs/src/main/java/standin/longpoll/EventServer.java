// Stand-in for a long-poll event server (the web service a long-poll connection of the plug-in polls),
// which cannot be reached from here. It serves the same exchange on 127.0.0.1.
package standin.longpoll;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers GET ?wait=N with "Authorization: Bearer &lt;key&gt;": the queued events as a JSON array, or
 * 204 when none arrives within N seconds; any other key gets 401. Events are queued by offer() or,
 * from main, one JSON object per stdin line. Every client polling the feed gets every event: each
 * client (its kept-alive connection) has its own place in the event list, so an event that arrives
 * between two of its polls comes with the next one, and a request left behind by a client that hung
 * up (the plug-in drops its socket on reload) takes nothing from the others. A new client starts
 * with the events that no client has had yet.
 */
public class EventServer {

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<JsonNode> log = new ArrayList<>();
    // Per client address: how many events of the log it has had.
    private final Map<String, Integer> cursors = new HashMap<>();
    private int delivered;
    private final String key;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private boolean stopped;

    private EventServer(int port, String key) throws IOException {
        this.key = key;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // Each request may hold its thread for the whole wait, so every one needs its own thread.
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static EventServer start(String key) {
        try {
            return new EventServer(0, key);
        } catch (IOException e) {
            throw new IllegalStateException("Event server failed to start", e);
        }
    }

    /** The address to put in a connection's server key; the client adds ?wait=N. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Queues one event; the line must be a JSON object. */
    public void offer(String jsonObjectLine) {
        JsonNode node;
        try {
            node = mapper.readTree(jsonObjectLine);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not JSON: " + jsonObjectLine);
        }
        if (node == null || !node.isObject()) throw new IllegalArgumentException("Not a JSON object: " + jsonObjectLine);
        synchronized (this) {
            log.add(node);
            notifyAll();
        }
        System.out.println("[EventServer] queued " + node);
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                reply(ex, 405, null);
                return;
            }
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"failed\":\"unauthorized\"}");
                return;
            }
            int waitSeconds = 0;
            String query = ex.getRequestURI().getQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("wait=")) {
                        try {
                            waitSeconds = Integer.parseInt(pair.substring(5));
                        } catch (NumberFormatException e) {
                            reply(ex, 400, "{\"failed\":\"bad wait\"}");
                            return;
                        }
                    }
                }
            }
            ArrayNode events = mapper.createArrayNode();
            String client = ex.getRemoteAddress().toString();
            synchronized (this) {
                int cursor = cursors.getOrDefault(client, delivered);
                long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
                while (!stopped && cursor == log.size()) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) break;
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!stopped) {
                    events.addAll(log.subList(cursor, log.size()));
                    cursors.put(client, log.size());
                    delivered = Math.max(delivered, log.size());
                }
            }
            if (events.isEmpty()) {
                reply(ex, 204, null);
            } else {
                reply(ex, 200, mapper.writeValueAsString(events));
            }
        } finally {
            ex.close();
        }
    }

    private void reply(HttpExchange ex, int code, String body) throws IOException {
        System.out.println("[EventServer] GET " + ex.getRequestURI() + " -> " + code + (body != null ? " " + body : ""));
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java -cp ... standin.longpoll.EventServer &lt;port&gt; &lt;key&gt;, then one JSON object per line. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: EventServer <port> <key>");
            System.exit(2);
        }
        EventServer server = new EventServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("[EventServer] listening on " + server.url() + " key " + args[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                server.offer(line.trim());
            } catch (IllegalArgumentException e) {
                System.out.println("[EventServer] " + e.getMessage());
            }
        }
        server.stop();
    }
}
