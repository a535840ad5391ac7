// Stand-in for Discord's gateway (the websocket JDA receives events on), which cannot be reached from
// here. It serves the stand-in's guild on 127.0.0.1.
package standin.discord;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static standin.discord.DiscordStandIn.obj;

/**
 * The gateway side: HELLO, IDENTIFY answered by READY and GUILD_CREATE, heartbeats, the bot's
 * presence updates (printed), and the events the console dispatches. With compress=zlib-stream in the
 * query, as JDA asks by default, every frame is one piece of a single deflate stream per connection,
 * sync-flushed, which is what JDA's ZlibDecompressor inflates.
 */
final class Gateway extends WebSocketServer {

    /** One connection: its deflate stream (null when uncompressed) and its sequence number. */
    private static final class Session {
        final Deflater deflater;
        int seq;
        boolean identified;

        Session(Deflater deflater) {
            this.deflater = deflater;
        }
    }

    private final DiscordStandIn discord;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    Gateway(DiscordStandIn discord, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.discord = discord;
        setReuseAddr(true);
    }

    void begin() throws InterruptedException {
        start();
        // start() binds on another thread; getPort() is only known once onStart ran.
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        boolean zlib = handshake.getResourceDescriptor().contains("compress=zlib-stream");
        Session s = new Session(zlib ? new Deflater() : null);
        sessions.put(conn, s);
        send(conn, s, obj("op", 10, "d", obj("heartbeat_interval", 41250)));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session s = sessions.get(conn);
        try {
            JsonNode p = DiscordStandIn.M.readTree(text);
            switch (p.path("op").asInt()) {
                case 1 -> send(conn, s, obj("op", 11));
                case 2 -> {
                    // READY and GUILD_CREATE are built under the stand-in's lock, so no console
                    // event can slip in between them with state the bot has not seen.
                    synchronized (discord) {
                        s.identified = true;
                        dispatch(conn, s, "READY", discord.ready(gatewayUrl()));
                        dispatch(conn, s, "GUILD_CREATE", discord.guildCreate());
                    }
                    discord.print("[gateway] " + discord.names.get(discord.botId) + " identified, READY and GUILD_CREATE sent");
                    discord.presence(p.path("d").path("presence"));
                }
                case 3 -> discord.presence(p.path("d"));
                // Sessions are not kept across connections: INVALID_SESSION makes JDA identify anew.
                case 6 -> send(conn, s, obj("op", 9, "d", false));
                default -> discord.print("[gateway] unhandled op " + p.path("op").asInt() + ": " + text);
            }
        } catch (Exception e) {
            discord.print("[gateway] bad payload " + text + ": " + e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
        discord.print("[gateway] connection closed " + code + (reason.isEmpty() ? "" : " " + reason));
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        discord.print("[gateway] error: " + e);
    }

    String gatewayUrl() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** Sends a dispatch (op 0) to every identified connection. */
    void dispatch(String type, ObjectNode data) {
        boolean sent = false;
        for (Map.Entry<WebSocket, Session> e : sessions.entrySet())
            if (e.getValue().identified) {
                dispatch(e.getKey(), e.getValue(), type, data);
                sent = true;
            }
        // Said aloud, so a console action made before the bot connected is not silently lost.
        if (!sent) discord.print("[gateway] no bot connected, " + type + " dropped");
    }

    private void dispatch(WebSocket conn, Session s, String type, ObjectNode data) {
        synchronized (s) {
            send(conn, s, obj("op", 0, "s", ++s.seq, "t", type, "d", data));
        }
    }

    private void send(WebSocket conn, Session s, ObjectNode payload) {
        synchronized (s) {
            try {
                byte[] json = DiscordStandIn.M.writeValueAsBytes(payload);
                if (s.deflater == null) {
                    conn.send(new String(json, java.nio.charset.StandardCharsets.UTF_8));
                    return;
                }
                s.deflater.setInput(json);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // SYNC_FLUSH ends the piece with 00 00 FF FF, the suffix JDA waits for.
                do {
                    n = s.deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
                    out.write(buf, 0, n);
                } while (n == buf.length);
                conn.send(out.toByteArray());
            } catch (Exception e) {
                discord.print("[gateway] send failed: " + e);
            }
        }
    }
}
