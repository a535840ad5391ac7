/*
 * Tests that the plug-in reads JSON events from an EventServer over its long-poll connections,
 * runs a script chosen by the event's type, skips events routed to another server name, and uses a
 * MySQL tracker table so each event runs on one server at most. Each test calls start() to get a
 * key-protected EventServer and a StandInServer with the plug-in enabled and steve joined. It then
 * creates a connection or writes one by hand, offers events, and waits for console lines. tearDown
 * stops whatever is still set.
 */
package melmelio.ru.voteevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.DiscordStandIn;
import standin.longpoll.EventServer;
import standin.server.StandInServer;

/**
 * Long-poll feeds through /zlongpoll on the stand-in server, fed by the event-server stand-in.
 */
class LongPollTest {

    @TempDir
    Path dir;
    /**
     * Each of these is null until started, which is why tearDown checks them one by one.
     */
    private StandInServer server;
    private EventServer events;
    private DiscordStandIn discord;

    @AfterEach
    void tearDown() throws Exception {
        if (server != null) server.stop();
        if (events != null) events.stop();
        if (discord != null) discord.stop();
    }

    /**
     * Overwrites the events and server fields, so a second call replaces the first pair. The key
     * given here must match the key the connection is created with. The returned folder holds
     * connection files such as feed.yml and their script folders under papca.
     */
    private File start(Path serverDir, Map<String, Object> settings, String key) throws Exception {
        events = EventServer.start(key);
        server = TestSupport.server(serverDir, false);
        TestSupport.enable(server, settings);
        // With steve online, broadcasts reach a player and show up as "[steve] ..." lines, which
        // the tests wait for.
        server.runConsole("join steve");
        return new File(serverDir.toFile(), "plugins/VoteEvent/longpoll");
    }

    @Test
    void eventRunsItsTypeScriptElseDefault() throws Exception {
        File longPoll = start(dir, Map.of("server-name", "survival"), "k1");
        // Creating connection shop also generates papca/shop/default.yml, which the next line
        // checks.
        server.runConsole("zlongpoll create shop " + events.url() + " k1");
        Path scripts = new File(longPoll, "papca/shop").toPath();
        assertTrue(Files.isRegularFile(scripts.resolve("default.yml")));
        // Because the file is named after the event type, a donate event runs this script instead
        // of default.yml.
        Files.writeString(scripts.resolve("donate.yml"),
                "<do mc.broadcast(\"Thanks \" + _event.nickname + \" for \" + _event.amount + \" via \" + _conn_name)>");

        events.offer("{\"type\":\"donate\",\"nickname\":\"steve\",\"amount\":5}");
        // _conn_name is the connection's name, so "via shop" shows that the connection passed its
        // own name to the script.
        server.awaitOutput("[steve] Thanks steve for 5 via shop", 10_000);
        // No vote.yml: the generated default.yml broadcasts the event's fields.
        events.offer("{\"type\":\"vote\",\"nickname\":\"steve\",\"amount\":1}");
        server.awaitOutput("[steve] Event: type=vote, nickname=steve, amount=1", 10_000);
    }

    @Test
    void routeNamingAnotherServerIsSkipped() throws Exception {
        File longPoll = start(dir, Map.of("server-name", "survival"), "k2");
        // debug: true makes the plug-in log why it skips the event, and the test waits for that
        // line. route: lobby differs from server-name survival.
        Files.writeString(new File(longPoll, "feed.yml").toPath(),
                "server: " + events.url() + "\nkey: k2\ndebug: true\nscript: feed\nroute: lobby\n");
        Path scripts = Files.createDirectories(new File(longPoll, "papca/feed").toPath());
        Files.writeString(scripts.resolve("default.yml"), "<do mc.broadcast(\"ran \" + _event.type)>");
        // The hand-written feed.yml and script are only picked up once the plug-in reloads.
        server.runConsole("zlongpoll reload");

        events.offer("{\"type\":\"drop\",\"nickname\":\"steve\"}");
        server.awaitOutput("route=\"lobby\", this=\"survival\", skipping", 10_000);
        // This is checked only after the skip line has appeared, so the event has already been
        // handled and not run.
        assertTrue(server.output().stream().noneMatch(line -> line.contains("ran drop")));
    }

    @Test
    void trackerLetsOnlyOneServerRunAnEvent() throws Exception {
        // A fresh prefix, so the tracker table holds only this test's claims.
        String prefix = "lp" + System.nanoTime() % 1_000_000_000L + "_";
        String event = "{\"type\":\"donate\",\"nickname\":\"steve\",\"amount\":3}";
        // Both servers share the MySQL tables through the same prefix but have separate folders,
        // and each gets the same event from a new EventServer with key k3. alpha runs first and
        // claims the event, so beta must find the claim.
        for (String name : List.of("alpha", "beta")) {
            Map<String, Object> settings = TestSupport.mysql(name);
            settings.put("mysql.table-prefix", prefix);
            start(dir.resolve(name), settings, "k3");
            server.runConsole("zlongpoll create shop " + events.url() + " k3");
            events.offer(event);
            if (name.equals("alpha")) {
                server.awaitOutput("[steve] Event: type=donate, nickname=steve, amount=3", 10_000);
            } else {
                server.awaitOutput("event already claimed by another server, skipping", 10_000);
                assertTrue(server.output().stream().noneMatch(line -> line.contains("Event: type=donate")));
            }
            // The fields are stopped and nulled here so that tearDown does not stop them again,
            // and so that the next start() begins fresh.
            server.stop();
            events.stop();
            server = null;
            events = null;
        }
        // Exactly one row is expected, alpha's claim. beta's skip adds no row for the same event.
        try (Connection conn = TestSupport.dataSource().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + prefix + "longpoll_events")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void mainServerRunsAnAbsentPlayersEventOnlyWhenNoServerClaimedIt() throws Exception {
        discord = DiscordStandIn.start(new File("stubs/discord-guild.yml"));
        String prefix = "lp" + System.nanoTime() % 1_000_000_000L + "_";
        Map<String, Object> settings = TestSupport.mysql("main");
        settings.putAll(TestSupport.discord(discord));
        settings.put("mysql.table-prefix", prefix);
        start(dir, settings, "k4");
        server.runConsole("zlongpoll create shop " + events.url() + " k4");

        // alex is online on another server, which gets the event at the same time and claims it.
        String claimed = "{\"type\":\"donate\",\"nickname\":\"alex\",\"amount\":4}";
        events.offer(claimed);
        // The 300 ms lets the plug-in receive the first event before the test claims it, as
        // another server would. The claim succeeds, so by then the plug-in has not claimed the
        // event for the absent alex itself.
        Thread.sleep(300);
        assertTrue(new LongPollEventTracker(TestSupport.dataSource(), prefix + "longpoll_events").tryClaim(claimed));
        events.offer("{\"type\":\"donate\",\"nickname\":\"alex\",\"amount\":6}");
        server.awaitOutput("Event: type=donate, nickname=alex, amount=6", 10_000);
        // This runs after the amount=6 event has been handled, so the claimed amount=4 event had
        // its chance and was not run.
        assertTrue(server.output().stream().noneMatch(line -> line.contains("amount=4")));
    }
}
