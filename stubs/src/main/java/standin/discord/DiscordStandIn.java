// Stand-in for Discord (its gateway and REST API as JDA 5.0.0-beta.24 talks to them), which cannot be
// reached from here. It serves one guild, read from a YAML file, on 127.0.0.1.
package standin.discord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import org.yaml.snakeyaml.Yaml;

/**
 * Discord for one guild and one bot. The guild (id, name, text channels, one voice channel, roles,
 * members, the bot user) comes from a YAML file (see stubs/discord-guild.yml); messages, reactions,
 * member roles, voice states, DM channels and slash commands are kept as the bot and the users change
 * them. Everything the bot does and every console action is printed to stdout and kept in output().
 * JDA is pointed here with RestConfig.setBaseUrl(apiUrl()) and a SessionController whose getGateway()
 * returns gatewayUrl().
 *
 * <p>Console lines act as users (users and channels by name or id; values with spaces in "..."):
 * <pre>
 * dm &lt;user&gt; &lt;text&gt;                         a direct message to the bot
 * say &lt;user&gt; &lt;channel&gt; &lt;text&gt;              a guild message; @name mentions a member
 * slash &lt;user&gt; &lt;channel|dm&gt; &lt;command&gt; [subcommand] [option=value ...]
 * click &lt;user&gt; &lt;messageId&gt; &lt;customId&gt; [value ...]   a button, or a select menu with the values picked
 * modal &lt;user&gt; [fieldId=value ...]            submits the last modal shown to the user
 * react &lt;user&gt; &lt;messageId&gt; &lt;emoji&gt;
 * voice &lt;user&gt; join|leave                     joins or leaves the voice channel
 * </pre>
 */
public final class DiscordStandIn {

    static final ObjectMapper M = new ObjectMapper();
    // What Discord grants @everyone in a new guild: view, send, embed, attach, history, reactions,
    // connect, speak, application commands.
    private static final long EVERYONE = 1L << 6 | 1L << 10 | 1L << 11 | 1L << 14 | 1L << 15 | 1L << 16 | 1L << 20 | 1L << 21 | 1L << 31;
    private static final String[] ACTIVITIES = {"PLAYING", "STREAMING", "LISTENING", "WATCHING", "CUSTOM_STATUS", "COMPETING"};
    private static final String[] STYLES = {"?", "primary", "secondary", "success", "danger", "link"};
    /**
     * Every member gets this same fixed join time, whereas Discord reports when each member
     * actually joined.
     */
    private static final String JOINED = "2024-01-01T00:00:00+00:00";
    private static final Pattern MENTION = Pattern.compile("<@!?(\\d+)>");

    /** One interaction as Discord keeps it: who, where, on which message, and how it was answered. */
    static final class Interaction {
        final long id, user, channel;
        final String token = UUID.randomUUID().toString();
        final ObjectNode message; // the message whose component was used, else null
        long original;            // the message the reply or first follow-up became
        boolean answered, ephemeral; // ephemeral: deferred as an ephemeral reply
        ObjectNode modal;

        Interaction(long id, long user, long channel, ObjectNode message) {
            this.id = id;
            this.user = user;
            this.channel = channel;
            this.message = message;
        }
    }

    final long guildId, ownerId, botId, voiceId;
    final String guildName, voiceName;
    final Map<Long, String> names = new LinkedHashMap<>();          // every user, the bot included
    final Map<Long, Set<Long>> memberRoles = new LinkedHashMap<>();  // the guild's members
    final Map<Long, ObjectNode> roles = new LinkedHashMap<>();
    final Map<Long, String> textChannels = new LinkedHashMap<>();
    final Set<Long> inVoice = new LinkedHashSet<>();
    final Map<Long, Long> dms = new LinkedHashMap<>();               // user -> DM channel
    final Map<Long, ObjectNode> messages = new HashMap<>();
    final Map<Long, Map<String, Set<Long>>> reactions = new HashMap<>(); // message -> emoji -> users
    final Map<String, Interaction> interactions = new HashMap<>();  // by token
    final Map<Long, Interaction> modals = new HashMap<>();          // user -> interaction answered with a modal
    ArrayNode commands = M.createArrayNode();
    private final List<String> out = new ArrayList<>();
    private final AtomicLong lastId = new AtomicLong();
    private Gateway gateway;
    private HttpServer http;
    private ExecutorService pool;

    private DiscordStandIn(Map<String, Object> y) {
        Map<String, Object> g = map(y.get("guild")), bot = map(y.get("bot")), voice = map(y.get("voice-channel"));
        guildId = num(g.get("id"));
        guildName = String.valueOf(g.get("name"));
        // Without an owner key the owner id is 0, which names no user, whereas every Discord guild
        // has an owner.
        ownerId = g.containsKey("owner") ? num(g.get("owner")) : 0;
        botId = num(bot.get("id"));
        voiceId = num(voice.get("id"));
        voiceName = String.valueOf(voice.get("name"));
        roles.put(guildId, role(guildId, "@everyone", EVERYONE, 0));
        int position = 1;
        for (Object o : list(y.get("roles"))) {
            Map<String, Object> r = map(o);
            long id = num(r.get("id"));
            roles.put(id, role(id, String.valueOf(r.get("name")), r.containsKey("permissions") ? num(r.get("permissions")) : 0, position++));
        }
        for (Object o : list(y.get("text-channels")))
            textChannels.put(num(map(o).get("id")), String.valueOf(map(o).get("name")));
        List<Object> members = new ArrayList<>(list(y.get("members")));
        members.add(bot);
        for (Object o : members) {
            Map<String, Object> m = map(o);
            long id = num(m.get("id"));
            names.put(id, String.valueOf(m.get("name")));
            Set<Long> rs = new LinkedHashSet<>();
            for (Object r : list(m.get("roles"))) rs.add(num(r));
            memberRoles.put(id, rs);
        }
    }

    /** Reads the guild file and serves it on free ports of 127.0.0.1. */
    public static DiscordStandIn start(File guildFile) throws Exception {
        return start(guildFile, 0);
    }

    // REST on port, the gateway on port + 1 (both free ones when port is 0).
    private static DiscordStandIn start(File guildFile, int port) throws Exception {
        DiscordStandIn d;
        try (Reader r = new FileReader(guildFile, java.nio.charset.StandardCharsets.UTF_8)) {
            d = new DiscordStandIn(new Yaml().load(r));
        }
        // This is plain HTTP, whereas Discord serves its REST API over HTTPS.
        d.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        d.http.createContext("/", new Rest(d));
        d.pool = Executors.newCachedThreadPool();
        d.http.setExecutor(d.pool);
        d.http.start();
        d.gateway = new Gateway(d, port == 0 ? 0 : port + 1);
        d.gateway.begin();
        return d;
    }

    /** JDA's RestConfig base URL (config key discord-api-url). */
    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + Rest.PREFIX;
    }

    /** What the session controller's getGateway() returns (config key discord-gateway-url). */
    public String gatewayUrl() {
        return gateway.gatewayUrl();
    }

    Gateway gateway() {
        return gateway;
    }

    public void stop() throws InterruptedException {
        gateway.stop(1000);
        http.stop(0);
        pool.shutdownNow();
    }

    public List<String> output() {
        synchronized (out) {
            return new ArrayList<>(out);
        }
    }

    /** The first output line, from now or earlier, containing substring. */
    public String awaitOutput(String substring, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (out) {
            for (int seen = 0; ; ) {
                for (; seen < out.size(); seen++)
                    if (out.get(seen).contains(substring)) return out.get(seen);
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new IllegalStateException("No Discord output containing \"" + substring + "\" within " + timeoutMillis + " ms");
                out.wait(left);
            }
        }
    }

    void print(String line) {
        synchronized (out) {
            out.add(line);
            out.notifyAll();
        }
        System.out.println(line);
    }

    // ---- console ----

    /** Acts as a user; the syntax is in the class comment. Throws IllegalArgumentException on a bad line. */
    public synchronized void runConsole(String line) {
        String[] w = line.trim().split("\\s+", 4);
        List<String> t = tokens(line);
        switch (w[0]) {
            case "dm" -> {
                need(w.length >= 3, "dm <user> <text>");
                message(dm(userId(w[1])), userId(w[1]), line.trim().split("\\s+", 3)[2]);
            }
            case "say" -> {
                need(w.length == 4, "say <user> <channel> <text>");
                message(textChannel(w[2]), memberId(w[1]), w[3]);
            }
            case "slash" -> {
                need(t.size() >= 4, "slash <user> <channel|dm> <command> [subcommand] [option=value ...]");
                slash(userId(t.get(1)), t.get(2), t.subList(3, t.size()));
            }
            case "click" -> {
                need(t.size() >= 4, "click <user> <messageId> <customId> [value ...]");
                click(userId(t.get(1)), t.get(2), t.get(3), t.subList(4, t.size()));
            }
            case "modal" -> {
                need(t.size() >= 2, "modal <user> [fieldId=value ...]");
                modal(userId(t.get(1)), t.subList(2, t.size()));
            }
            case "react" -> {
                need(t.size() == 4, "react <user> <messageId> <emoji>");
                ObjectNode m = messages.get(parseId(t.get(2)));
                need(m != null, "no message " + t.get(2));
                react(m, userId(t.get(1)), t.get(3));
            }
            case "voice" -> {
                need(t.size() == 3 && (t.get(2).equals("join") || t.get(2).equals("leave")), "voice <user> join|leave");
                long u = memberId(t.get(1));
                if (t.get(2).equals("join") ? inVoice.add(u) : inVoice.remove(u))
                    print("[voice] " + names.get(u) + (t.get(2).equals("join") ? " joined " : " left ") + voiceName);
                gateway.dispatch("VOICE_STATE_UPDATE", voiceState(u));
            }
            default -> need(false, "dm | say | slash | click | modal | react | voice (see the DiscordStandIn class comment)");
        }
    }

    private void message(long channel, long user, String text) {
        // "@name" is what a user types; Discord turns it into a <@id> mention.
        for (Map.Entry<Long, String> e : names.entrySet()) text = text.replace("@" + e.getValue(), "<@" + e.getKey() + ">");
        ObjectNode m = store(channel, user, obj("content", text));
        print("[" + where(channel) + "] " + names.get(user) + ": " + text + " (msg " + m.get("id").asText() + ")");
        ObjectNode event = view(m);
        if (m.has("guild_id")) event.set("member", member(user, false));
        gateway.dispatch("MESSAGE_CREATE", event);
    }

    private void slash(long user, String where, List<String> args) {
        boolean inDm = where.equals("dm");
        long channel = inDm ? dm(user) : textChannel(where);
        JsonNode cmd = null;
        for (JsonNode c : commands) if (c.path("name").asText().equals(args.get(0))) cmd = c;
        List<String> known = new ArrayList<>();
        commands.forEach(c -> known.add(c.path("name").asText()));
        need(cmd != null, "/" + args.get(0) + " is not registered; registered: " + known);
        ObjectNode data = obj("id", cmd.get("id"), "name", args.get(0), "type", 1, "guild_id", s(guildId)), resolved = obj();
        ArrayNode target = data.putArray("options");
        JsonNode defs = cmd.path("options");
        int i = 1;
        boolean hasSubcommands = false;
        for (JsonNode def : cmd.path("options")) {
            if (def.path("type").asInt() > 2) continue;
            hasSubcommands = true;
            // A subcommand group (type 2) is entered the same way as a subcommand, but no
            // subcommand inside it is picked next. The next word must then be name=value, so
            // options under a group can never be given and "/cmd group" alone goes through with
            // empty options. Discord always nests group, subcommand and options.
            if (i == 1 && args.size() > 1 && def.path("name").asText().equals(args.get(1))) {
                target = target.addObject().put("name", args.get(i++)).put("type", def.path("type").asInt()).putArray("options");
                defs = def.path("options");
            }
        }
        need(!hasSubcommands || i > 1, "pick a subcommand: " + signature(cmd));
        Set<String> given = new LinkedHashSet<>();
        for (String a : args.subList(i, args.size())) {
            int eq = a.indexOf('=');
            JsonNode def = null;
            for (JsonNode o : defs) if (eq > 0 && o.path("name").asText().equals(a.substring(0, eq))) def = o;
            need(def != null && def.path("type").asInt() > 2, "unknown option " + a + " for " + signature(cmd));
            given.add(def.path("name").asText());
            target.add(option(def.path("type").asInt(), def.path("name").asText(), a.substring(eq + 1), resolved));
        }
        // Discord's client does not send a command without its required options.
        for (JsonNode o : defs)
            need(!o.path("required").asBoolean() || given.contains(o.path("name").asText()), "missing option " + o.path("name").asText() + " for " + signature(cmd));
        if (!resolved.isEmpty()) data.set("resolved", resolved);
        print("[" + where(channel) + "] " + names.get(user) + ": /" + String.join(" ", args));
        // The plug-in registers guild commands only; Discord offers those in the guild alone.
        if (inDm) print("[note] /" + args.get(0) + " is a guild command; Discord would not offer it in a DM");
        interact(2, user, channel, data, null);
    }

    private ObjectNode option(int type, String name, String value, ObjectNode resolved) {
        Object v = switch (type) {
            case 4 -> Long.parseLong(value);
            case 5 -> Boolean.parseBoolean(value);
            case 10 -> Double.parseDouble(value);
            case 6 -> {
                long u = userId(value);
                resolved.withObjectProperty("users").set(s(u), user(u));
                if (memberRoles.containsKey(u)) resolved.withObjectProperty("members").set(s(u), member(u, false));
                yield s(u);
            }
            case 7 -> {
                long c = value.equals(voiceName) || value.equals(s(voiceId)) ? voiceId : textChannel(value);
                resolved.withObjectProperty("channels").set(s(c), channel(c));
                yield s(c);
            }
            case 8 -> {
                ObjectNode r = roles.values().stream().filter(o -> o.get("id").asText().equals(value) || o.get("name").asText().equals(value))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no role " + value));
                resolved.withObjectProperty("roles").set(r.get("id").asText(), r);
                yield r.get("id").asText();
            }
            // Strings pass through as typed. Mentionables (9) and attachments (11) also arrive as
            // plain text with nothing added to resolved, whereas Discord resolves both.
            default -> value;
        };
        return obj("name", name, "type", type, "value", v);
    }

    private void click(long user, String messageId, String customId, List<String> values) {
        ObjectNode m = messages.get(parseId(messageId));
        need(m != null, "no message " + messageId);
        JsonNode component = null;
        for (JsonNode row : m.path("components"))
            for (JsonNode c : row.path("components")) if (c.path("custom_id").asText().equals(customId)) component = c;
        need(component != null, "msg " + messageId + " has no component " + customId + ": " + describe(m));
        // Two things are not checked here: the component's disabled flag, and, for a select menu,
        // whether the values are among its options and within its min and max counts. Discord's
        // client enforces both.
        ObjectNode data = obj("custom_id", customId, "component_type", component.path("type").asInt());
        if (component.path("type").asInt() != 2) data.set("values", M.valueToTree(values));
        print("[" + where(m.get("channel_id").asLong()) + "] " + names.get(user) + " clicked " + customId
                + (values.isEmpty() ? "" : " " + values) + " on msg " + messageId);
        interact(3, user, m.get("channel_id").asLong(), data, m);
    }

    private void modal(long user, List<String> fields) {
        Interaction shown = modals.get(user);
        need(shown != null, "no modal is open for " + names.get(user));
        Map<String, String> values = new LinkedHashMap<>();
        for (String f : fields) {
            need(f.indexOf('=') > 0, "modal <user> [fieldId=value ...]");
            values.put(f.substring(0, f.indexOf('=')), f.substring(f.indexOf('=') + 1));
        }
        ArrayNode rows = M.createArrayNode();
        for (JsonNode row : shown.modal.path("components")) {
            ArrayNode inputs = rows.addObject().put("type", 1).putArray("components");
            for (JsonNode input : row.path("components")) {
                String id = input.path("custom_id").asText();
                // Discord's client refuses to submit an empty required field.
                need(values.containsKey(id) || !input.path("required").asBoolean(true), "missing required field " + id + " of " + describeModal(shown.modal));
                // Values are not checked against the input's min_length and max_length, which
                // Discord's client enforces before it submits.
                inputs.addObject().put("type", 4).put("custom_id", id).put("value", values.getOrDefault(id, ""));
                values.remove(id);
            }
        }
        need(values.isEmpty(), "unknown fields " + values.keySet() + " for " + describeModal(shown.modal));
        modals.remove(user);
        print("[" + where(shown.channel) + "] " + names.get(user) + " submitted " + shown.modal.path("custom_id").asText() + " " + fields);
        interact(5, user, shown.channel, obj("custom_id", shown.modal.path("custom_id").asText(), "components", rows), shown.message);
    }

    private void interact(int type, long user, long channel, ObjectNode data, ObjectNode message) {
        Interaction i = new Interaction(nextId(), user, channel, message);
        interactions.put(i.token, i);
        ObjectNode e = obj("id", s(i.id), "application_id", s(botId), "type", type, "token", i.token, "version", 1,
                "channel_id", s(channel), "channel", channel(channel), "data", data, "locale", "en-US", "entitlements", List.of());
        if (dmUser(channel) == null) e.put("guild_id", s(guildId)).put("guild_locale", "en-US").set("member", member(user, true));
        else e.set("user", user(user));
        if (message != null) e.set("message", view(message));
        gateway.dispatch("INTERACTION_CREATE", e);
    }

    /** Adds a reaction (from a user or the bot), prints it and tells the bot. */
    void react(ObjectNode m, long user, String emoji) {
        long id = m.get("id").asLong(), channel = m.get("channel_id").asLong();
        if (!reactions.computeIfAbsent(id, k -> new LinkedHashMap<>()).computeIfAbsent(emoji, k -> new LinkedHashSet<>()).add(user)) return;
        print("[" + where(channel) + "] " + names.get(user) + " reacted " + emoji + " on msg " + id);
        ObjectNode e = obj("user_id", s(user), "channel_id", s(channel), "message_id", s(id), "emoji", emoji(emoji),
                "message_author_id", m.path("author").path("id").asText(), "burst", false, "type", 0);
        if (m.has("guild_id")) e.put("guild_id", s(guildId)).set("member", member(user, true));
        gateway.dispatch("MESSAGE_REACTION_ADD", e);
    }

    /** Prints the bot's interaction reply or follow-up where the user sees it. */
    void printReply(Interaction i, ObjectNode m) {
        String text = describe(m) + " (msg " + m.get("id").asText() + ")";
        if ((m.path("flags").asInt() & 64) != 0) print("[ephemeral to " + names.get(i.user) + "] " + text);
        else print("[" + where(i.channel) + "] " + names.get(botId) + ": " + text);
    }

    void presence(JsonNode p) {
        if (p.isMissingNode()) return;
        StringBuilder b = new StringBuilder("[presence] " + (p.hasNonNull("status") ? p.get("status").asText() : "online"));
        for (JsonNode a : p.path("activities")) {
            int type = a.path("type").asInt();
            b.append(' ').append(type < ACTIVITIES.length ? ACTIVITIES[type] : "type" + type).append(" \"").append(a.path("name").asText()).append('"');
            if (a.hasNonNull("state")) b.append(" state \"").append(a.get("state").asText()).append('"');
            if (a.hasNonNull("url")) b.append(" url ").append(a.get("url").asText());
        }
        print(b.toString());
    }

    // ---- state as Discord's JSON ----

    ObjectNode ready(String gatewayUrl) {
        return obj("v", 10, "user", user(botId).put("verified", true).put("mfa_enabled", false), "session_id", UUID.randomUUID().toString(),
                "resume_gateway_url", gatewayUrl, "guilds", List.of(obj("id", s(guildId), "unavailable", true)),
                "private_channels", dms.values().stream().map(this::channel).toList(), "application", obj("id", s(botId), "flags", 0));
    }

    ObjectNode guildCreate() {
        List<Long> channels = new ArrayList<>(textChannels.keySet());
        channels.add(voiceId);
        // Every member except the bot is reported online with no activity, whatever happens here,
        // whereas Discord sends each member's real presence.
        return obj("id", s(guildId), "name", guildName, "owner_id", s(ownerId), "unavailable", false, "large", false, "afk_timeout", 300,
                "member_count", memberRoles.size(), "roles", roles.values(), "channels", channels.stream().map(this::channel).toList(),
                "members", memberRoles.keySet().stream().map(u -> member(u, true)).toList(),
                "voice_states", inVoice.stream().map(this::voiceState).toList(),
                "presences", memberRoles.keySet().stream().filter(u -> u != botId)
                        .map(u -> obj("user", obj("id", s(u)), "status", "online", "activities", List.of())).toList(),
                "threads", List.of(), "emojis", List.of(), "stickers", List.of(), "guild_scheduled_events", List.of(),
                "stage_instances", List.of(), "features", List.of(), "preferred_locale", "en-US");
    }

    ObjectNode user(long id) {
        return obj("id", s(id), "username", names.get(id), "global_name", null, "discriminator", "0", "avatar", null,
                "bot", id == botId, "public_flags", 0);
    }

    ObjectNode member(long id, boolean withUser) {
        ObjectNode m = obj("roles", memberRoles.get(id).stream().map(String::valueOf).toList(), "nick", null, "joined_at", JOINED,
                "deaf", false, "mute", false, "pending", false, "flags", 0);
        return withUser ? m.set("user", user(id)) : m;
    }

    /** A text, voice or DM channel, or null when there is none with this id. */
    ObjectNode channel(long id) {
        // Channels here never carry permission overwrites, which Discord channels may have.
        if (id == voiceId)
            return obj("id", s(id), "type", 2, "guild_id", s(guildId), "name", voiceName, "position", 0, "bitrate", 64000,
                    "user_limit", 0, "nsfw", false, "permission_overwrites", List.of());
        if (textChannels.containsKey(id))
            return obj("id", s(id), "type", 0, "guild_id", s(guildId), "name", textChannels.get(id),
                    "position", new ArrayList<>(textChannels.keySet()).indexOf(id), "nsfw", false, "permission_overwrites", List.of());
        Long user = dmUser(id);
        return user == null ? null : obj("id", s(id), "type", 1, "recipients", List.of(user(user)));
    }

    ObjectNode voiceState(long user) {
        return obj("guild_id", s(guildId), "channel_id", inVoice.contains(user) ? s(voiceId) : null, "user_id", s(user),
                "member", member(user, true), "session_id", "session-" + user, "deaf", false, "mute", false, "self_deaf", false,
                "self_mute", false, "self_video", false, "suppress", false, "request_to_speak_timestamp", null);
    }

    private static ObjectNode role(long id, String name, long permissions, int position) {
        return obj("id", s(id), "name", name, "color", 0, "position", position, "permissions", s(permissions),
                "managed", false, "hoist", false, "mentionable", false);
    }

    private static ObjectNode emoji(String code) {
        // Custom emojis travel as name:id, unicode ones as themselves.
        int colon = code.lastIndexOf(':');
        return colon > 0 ? obj("id", code.substring(colon + 1), "name", code.substring(0, colon)) : obj("id", null, "name", code);
    }

    /** Keeps a new message sent by author; body holds content, embeds, components and flags. */
    ObjectNode store(long channel, long author, JsonNode body) {
        ObjectNode m = obj("id", s(nextId()), "type", 0, "channel_id", s(channel), "author", user(author), "content", "",
                "embeds", List.of(), "components", List.of(), "attachments", List.of(), "mention_everyone", false,
                "mention_roles", List.of(), "pinned", false, "tts", false, "flags", 0, "timestamp", now(), "edited_timestamp", null);
        if (dmUser(channel) == null) m.put("guild_id", s(guildId));
        apply(m, body);
        messages.put(m.get("id").asLong(), m);
        return m;
    }

    void apply(ObjectNode m, JsonNode body) {
        for (String f : List.of("content", "embeds", "components", "flags"))
            if (body.hasNonNull(f)) m.set(f, body.get(f).deepCopy());
        // JDA sends embeds without their type; Discord stores them as "rich".
        for (JsonNode e : m.path("embeds")) if (!e.has("type")) ((ObjectNode) e).put("type", "rich");
        // Only <@id> user mentions are parsed. Role mentions and @everyone leave mention_roles
        // empty and mention_everyone false, whereas Discord fills both from the content.
        ArrayNode mentions = m.putArray("mentions");
        Matcher mm = MENTION.matcher(m.path("content").asText());
        while (mm.find()) {
            long u = Long.parseLong(mm.group(1));
            if (!names.containsKey(u)) continue;
            ObjectNode mention = user(u);
            if (m.has("guild_id") && memberRoles.containsKey(u)) mention.set("member", member(u, false));
            mentions.add(mention);
        }
    }

    /** The message as Discord answers it: with its reactions counted. */
    ObjectNode view(ObjectNode m) {
        ObjectNode v = m.deepCopy();
        ArrayNode rs = v.putArray("reactions");
        reactions.getOrDefault(m.get("id").asLong(), Map.of()).forEach((emoji, users) -> {
            if (!users.isEmpty()) rs.add(obj("emoji", emoji(emoji), "count", users.size(), "count_details", obj("normal", users.size(), "burst", 0),
                    "me", users.contains(botId), "me_burst", false, "burst_colors", List.of()));
        });
        return v;
    }

    long dm(long user) {
        return dms.computeIfAbsent(user, u -> nextId());
    }

    private Long dmUser(long channel) {
        for (Map.Entry<Long, Long> e : dms.entrySet()) if (e.getValue() == channel) return e.getKey();
        return null;
    }

    String where(long channel) {
        if (textChannels.containsKey(channel)) return "#" + textChannels.get(channel);
        Long user = dmUser(channel);
        return user != null ? "DM " + names.get(user) : channel == voiceId ? "#" + voiceName : s(channel);
    }

    /** A Discord snowflake: milliseconds since 2015 in the high bits, so JDA's times make sense. */
    long nextId() {
        long t = (System.currentTimeMillis() - 1420070400000L) << 22;
        // Discord fills the low 22 bits with worker, process and sequence numbers; here they are a
        // counter. Within one millisecond each new id is the previous one plus one, so ids stay
        // unique and rising.
        return lastId.updateAndGet(p -> Math.max(p + 1, t));
    }

    // ---- readable output ----

    /** content | embed "title" | description | fields | footer | image | buttons and menus. */
    static String describe(JsonNode m) {
        List<String> parts = new ArrayList<>();
        if (!m.path("content").asText().isEmpty()) parts.add(m.path("content").asText());
        for (JsonNode e : m.path("embeds")) {
            parts.add("embed \"" + e.path("title").asText() + "\"");
            if (e.hasNonNull("description")) parts.add(e.get("description").asText());
            List<String> fields = new ArrayList<>();
            e.path("fields").forEach(f -> fields.add(f.path("name").asText() + ": " + f.path("value").asText()));
            if (!fields.isEmpty()) parts.add("fields " + String.join("; ", fields));
            if (e.has("footer")) parts.add("footer \"" + e.path("footer").path("text").asText() + "\"");
            if (e.has("image")) parts.add("image " + e.path("image").path("url").asText());
            if (e.has("thumbnail")) parts.add("thumbnail " + e.path("thumbnail").path("url").asText());
        }
        List<String> buttons = new ArrayList<>();
        for (JsonNode row : m.path("components"))
            for (JsonNode c : row.path("components")) {
                if (c.path("type").asInt() == 2) {
                    int style = c.path("style").asInt();
                    buttons.add(STYLES[style < STYLES.length ? style : 0] + " " + c.path(style == 5 ? "url" : "custom_id").asText()
                            + " \"" + c.path("label").asText() + "\"");
                } else {
                    List<String> options = new ArrayList<>();
                    c.path("options").forEach(o -> options.add(o.path("value").asText()));
                    parts.add("menu " + c.path("custom_id").asText() + " " + options);
                }
            }
        if (!buttons.isEmpty()) parts.add("buttons " + buttons);
        return String.join(" | ", parts);
    }

    static String describeModal(JsonNode modal) {
        List<String> fields = new ArrayList<>();
        for (JsonNode row : modal.path("components"))
            for (JsonNode c : row.path("components"))
                fields.add(c.path("custom_id").asText() + " \"" + c.path("label").asText() + "\"" + (c.path("required").asBoolean(true) ? "" : " (optional)"));
        return modal.path("custom_id").asText() + " \"" + modal.path("title").asText() + "\" fields: " + String.join(", ", fields);
    }

    /** /name option optional? subcommand(option ...): what a command takes. */
    static String signature(JsonNode command) {
        return "/" + command.path("name").asText() + parameters(command);
    }

    private static String parameters(JsonNode c) {
        StringBuilder b = new StringBuilder();
        for (JsonNode o : c.path("options")) {
            b.append(' ').append(o.path("name").asText());
            if (o.path("type").asInt() <= 2) b.append(o.path("options").isEmpty() ? "" : "(" + parameters(o).trim() + ")");
            else if (!o.path("required").asBoolean()) b.append('?');
        }
        return b.toString();
    }

    // ---- small helpers ----

    static ObjectNode obj(Object... kv) {
        ObjectNode n = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) n.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return n;
    }

    static String s(long id) {
        return Long.toString(id);
    }

    static String now() {
        return OffsetDateTime.now().toString();
    }

    private long userId(String nameOrId) {
        for (Map.Entry<Long, String> e : names.entrySet())
            if (e.getValue().equalsIgnoreCase(nameOrId) || s(e.getKey()).equals(nameOrId)) return e.getKey();
        throw new IllegalArgumentException("no user " + nameOrId + "; users: " + names.values());
    }

    private long memberId(String nameOrId) {
        long u = userId(nameOrId);
        need(memberRoles.containsKey(u), names.get(u) + " is not in the guild");
        return u;
    }

    private long textChannel(String nameOrId) {
        for (Map.Entry<Long, String> e : textChannels.entrySet())
            if (("#" + e.getValue()).equals(nameOrId) || e.getValue().equals(nameOrId) || s(e.getKey()).equals(nameOrId)) return e.getKey();
        throw new IllegalArgumentException("no text channel " + nameOrId + "; channels: " + textChannels.values());
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /** Words split on spaces; "..." keeps spaces and may sit inside a word (title="a b"). */
    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean quoted = false, word = false;
        for (char c : line.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (Character.isWhitespace(c) && !quoted) {
                if (word) t.add(b.toString());
                b.setLength(0);
                word = false;
                continue;
            } else b.append(c);
            word = true;
        }
        if (word) t.add(b.toString());
        return t;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o == null ? Map.of() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? List.of() : (List<Object>) o;
    }

    private static long num(Object o) {
        return ((Number) o).longValue();
    }

    /** Usage: DiscordStandIn &lt;guildFile&gt; [port]; REST on port, the gateway on port + 1; console lines on stdin. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: standin.discord.DiscordStandIn <guildFile> [port]");
            System.exit(2);
        }
        DiscordStandIn d = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("discord-api-url: " + d.apiUrl());
        System.out.println("discord-gateway-url: " + d.gatewayUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            if (line.trim().equals("stop")) break;
            try {
                d.runConsole(line);
            } catch (RuntimeException e) {
                System.out.println("[error] " + e.getMessage());
            }
        }
        d.stop();
    }
}
