// Stand-in for Discord's REST API (the HTTP routes JDA calls), which cannot be reached from here. It
// works on the stand-in's guild on 127.0.0.1.
package standin.discord;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import static standin.discord.DiscordStandIn.M;
import static standin.discord.DiscordStandIn.obj;
import static standin.discord.DiscordStandIn.s;

/**
 * The REST routes the plug-in reaches through JDA, on the stand-in's state: the token check, the
 * guild command overwrite, messages (send, fetch, edit, delete), reactions (add, list), users,
 * members and their roles, DM channels, interaction callbacks and follow-ups. Any other route is
 * printed and answered 404, so a gap shows in the output.
 */
final class Rest implements HttpHandler {

    /** A Discord error answer. */
    private static final class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final String PREFIX = "/api/v10/";
    private final DiscordStandIn d;

    Rest(DiscordStandIn d) {
        this.d = d;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        List<String> path = new ArrayList<>();
        for (String seg : raw.substring(Math.min(raw.length(), PREFIX.length())).split("/"))
            path.add(URLDecoder.decode(seg, StandardCharsets.UTF_8));
        Map<String, String> query = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            String[] p = kv.split("=", 2);
            query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        JsonNode answer;
        try {
            if (!raw.startsWith(PREFIX)) throw new Fail(404, 0, "404: Not Found");
            // Only the header's presence is checked, so any token passes here, whereas Discord
            // answers 401 to a token it does not recognise.
            if (ex.getRequestHeaders().getFirst("Authorization") == null) throw new Fail(401, 0, "401: Unauthorized");
            byte[] in = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Discord also accepts multipart/form-data bodies, which are used for file uploads;
            // this stub refuses them with 400.
            if (in.length > 0 && type != null && !type.startsWith("application/json"))
                throw new Fail(400, 50035, "The stand-in reads JSON bodies only, got " + type);
            JsonNode body = in.length == 0 ? M.createObjectNode() : M.readTree(in);
            synchronized (d) {
                answer = route(method, path, query, body);
            }
            if (answer == null) status = 204;
        } catch (Fail f) {
            status = f.status;
            answer = obj("message", f.getMessage(), "code", f.code);
            if (f.code == 0 && f.status == 404) d.print("[rest] unknown route " + method + " " + raw + " -> 404");
        } catch (RuntimeException e) {
            status = 500;
            answer = obj("message", e.toString(), "code", 0);
            d.print("[rest] " + method + " " + raw + " failed: " + e);
        }
        byte[] out = answer == null ? new byte[0] : M.writeValueAsBytes(answer);
        // No X-RateLimit headers are ever sent, unlike Discord, so JDA's rate limiter never sees a
        // bucket or a 429 from here.
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The wildcards of pattern ("GET users/*") when method and path fit it, else null. */
    private static List<String> match(String method, List<String> path, String pattern) {
        String[] p = pattern.split(" ");
        String[] segs = p[1].split("/");
        if (!p[0].equals(method) || segs.length != path.size()) return null;
        List<String> vars = new ArrayList<>();
        for (int i = 0; i < segs.length; i++) {
            if (segs[i].equals("*")) vars.add(path.get(i));
            else if (!segs[i].equals(path.get(i))) return null;
        }
        return vars;
    }

    private JsonNode route(String method, List<String> path, Map<String, String> query, JsonNode body) {
        List<String> v;
        if (match(method, path, "GET users/@me") != null)
            return d.user(d.botId).put("verified", true).put("mfa_enabled", false);
        if ((v = match(method, path, "GET users/*")) != null)
            return d.user(user(v.get(0)));
        if (match(method, path, "POST users/@me/channels") != null)
            return d.channel(d.dm(user(body.path("recipient_id").asText())));
        if ((v = match(method, path, "PUT applications/*/guilds/*/commands")) != null) {
            guild(v.get(1));
            ArrayNode cmds = (ArrayNode) body;
            for (JsonNode c : cmds)
                ((ObjectNode) c).put("id", s(d.nextId())).put("application_id", s(d.botId)).put("guild_id", s(d.guildId)).put("version", "1");
            d.commands = cmds;
            List<String> sigs = new ArrayList<>();
            cmds.forEach(c -> sigs.add(DiscordStandIn.signature(c)));
            d.print("[commands] guild " + d.guildId + ": " + (sigs.isEmpty() ? "(none)" : String.join(", ", sigs)));
            return cmds;
        }
        if ((v = match(method, path, "GET guilds/*/members/*")) != null) {
            guild(v.get(0));
            return d.member(member(v.get(1)), true);
        }
        if ((v = match(method, path, "PUT guilds/*/members/*/roles/*")) != null
                || (v = match(method, path, "DELETE guilds/*/members/*/roles/*")) != null) {
            guild(v.get(0));
            long member = member(v.get(1)), role = Long.parseLong(v.get(2));
            if (!d.roles.containsKey(role)) throw new Fail(404, 10011, "Unknown Role");
            Set<Long> roles = d.memberRoles.get(member);
            boolean add = method.equals("PUT");
            if (add ? roles.add(role) : roles.remove(role)) {
                d.print("[roles] " + (add ? "added " : "removed ") + role + " (" + d.roles.get(role).path("name").asText() + ")"
                        + (add ? " to " : " from ") + d.names.get(member));
                d.gateway().dispatch("GUILD_MEMBER_UPDATE", d.member(member, true).put("guild_id", s(d.guildId)));
            }
            return null;
        }
        if ((v = match(method, path, "POST channels/*/messages")) != null) {
            long channel = channel(v.get(0));
            // No permission check is made here, whereas Discord answers 403 with code 50013 when
            // the bot may not post in the channel.
            ObjectNode m = d.store(channel, d.botId, body);
            d.print("[" + d.where(channel) + "] " + d.names.get(d.botId) + ": " + DiscordStandIn.describe(m) + " (msg " + m.get("id").asText() + ")");
            return d.view(m);
        }
        if ((v = match(method, path, "GET channels/*/messages/*")) != null)
            return d.view(message(v.get(0), v.get(1)));
        if ((v = match(method, path, "PATCH channels/*/messages/*")) != null) {
            ObjectNode m = message(v.get(0), v.get(1));
            edit(m, body);
            return d.view(m);
        }
        if ((v = match(method, path, "DELETE channels/*/messages/*")) != null) {
            ObjectNode m = message(v.get(0), v.get(1));
            d.messages.remove(m.get("id").asLong());
            d.print("[" + d.where(m.get("channel_id").asLong()) + "] " + d.names.get(d.botId) + " deleted msg " + m.get("id").asText());
            return null;
        }
        if ((v = match(method, path, "PUT channels/*/messages/*/reactions/*/@me")) != null) {
            ObjectNode m = message(v.get(0), v.get(1));
            d.react(m, d.botId, v.get(2));
            return null;
        }
        if ((v = match(method, path, "GET channels/*/messages/*/reactions/*")) != null) {
            ObjectNode m = message(v.get(0), v.get(1));
            long after = Long.parseLong(query.getOrDefault("after", "0"));
            // Discord caps limit at 100; here any number is taken as given.
            int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
            ArrayNode users = M.createArrayNode();
            // Discord lists reacting users by ascending id, paged with "after".
            d.reactions.getOrDefault(m.get("id").asLong(), Map.of()).getOrDefault(v.get(2), Set.of()).stream()
                    .sorted().filter(u -> u > after).limit(limit).forEach(u -> users.add(d.user(u)));
            return users;
        }
        if ((v = match(method, path, "POST interactions/*/*/callback")) != null)
            return callback(interaction(v.get(1)), body);
        if ((v = match(method, path, "POST webhooks/*/*")) != null) {
            DiscordStandIn.Interaction i = interaction(v.get(1));
            ObjectNode m = d.store(i.channel, d.botId, body);
            m.put("webhook_id", s(d.botId)).put("application_id", s(d.botId));
            // The first follow-up after a deferral replaces the "thinking" message and keeps its
            // visibility, whatever flags it carries itself.
            if (i.original == 0 && i.ephemeral) m.put("flags", m.path("flags").asInt() | 64);
            if (i.original == 0) i.original = m.get("id").asLong();
            d.printReply(i, m);
            return d.view(m);
        }
        if ((v = match(method, path, "PATCH webhooks/*/*/messages/*")) != null) {
            DiscordStandIn.Interaction i = interaction(v.get(1));
            String id = v.get(2).equals("@original") ? s(i.original) : v.get(2);
            ObjectNode m = message(s(i.channel), id);
            edit(m, body);
            return d.view(m);
        }
        throw new Fail(404, 0, "404: Not Found");
    }

    /** An interaction answer: a reply, a deferral, a message update or a modal. */
    private JsonNode callback(DiscordStandIn.Interaction i, JsonNode body) {
        if (i.answered) throw new Fail(400, 40060, "Interaction has already been acknowledged.");
        i.answered = true;
        JsonNode data = body.path("data");
        String who = d.names.get(i.user);
        switch (body.path("type").asInt()) {
            case 4 -> {
                ObjectNode m = d.store(i.channel, d.botId, data);
                i.original = m.get("id").asLong();
                d.printReply(i, m);
            }
            case 5 -> {
                i.ephemeral = (data.path("flags").asInt() & 64) != 0;
                d.print("[deferred reply to " + who + (i.ephemeral ? ", ephemeral]" : "]"));
            }
            case 6 -> d.print("[deferred update for " + who + "]");
            case 7 -> edit(i.message, data);
            case 9 -> {
                i.modal = (ObjectNode) data;
                d.modals.put(i.user, i);
                d.print("[modal to " + who + "] " + DiscordStandIn.describeModal(data));
            }
            default -> throw new Fail(400, 50035, "Unsupported interaction callback type " + body.path("type"));
        }
        return null;
    }

    private void edit(ObjectNode m, JsonNode body) {
        d.apply(m, body);
        m.put("edited_timestamp", DiscordStandIn.now());
        long channel = m.get("channel_id").asLong();
        d.print("[" + d.where(channel) + "] " + d.names.get(d.botId) + " edited msg " + m.get("id").asText() + ": " + DiscordStandIn.describe(m));
    }

    private DiscordStandIn.Interaction interaction(String token) {
        // Tokens are kept with no time limit here, whereas Discord stops accepting an initial
        // callback after 3 seconds and an interaction token after 15 minutes.
        DiscordStandIn.Interaction i = d.interactions.get(token);
        if (i == null) throw new Fail(404, 10015, "Unknown Webhook");
        return i;
    }

    private long user(String id) {
        long u = parse(id);
        if (!d.names.containsKey(u)) throw new Fail(404, 10013, "Unknown User");
        return u;
    }

    private long member(String id) {
        long u = parse(id);
        if (!d.memberRoles.containsKey(u)) throw new Fail(404, 10007, "Unknown Member");
        return u;
    }

    private void guild(String id) {
        if (parse(id) != d.guildId) throw new Fail(404, 10004, "Unknown Guild");
    }

    private long channel(String id) {
        long c = parse(id);
        if (d.channel(c) == null) throw new Fail(404, 10003, "Unknown Channel");
        return c;
    }

    private ObjectNode message(String channel, String id) {
        long c = channel(channel);
        ObjectNode m = d.messages.get(parse(id));
        if (m == null || m.get("channel_id").asLong() != c) throw new Fail(404, 10008, "Unknown Message");
        return m;
    }

    private static long parse(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new Fail(400, 50035, "Invalid snowflake " + id);
        }
    }
}
