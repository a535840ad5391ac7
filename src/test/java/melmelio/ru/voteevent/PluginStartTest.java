/*
 * Runs VoteEventPlugin through its start paths and its MySQL storages. It covers in-game /zlink
 * and /zunlink with links kept in links.yml, /zstatus kept in bot_status.yml, an update check
 * against a local HTTP server, and links, link codes, attributes and a command queue shared
 * through MySQL. Server tests go through TestSupport.server and enable. MySQL tests build storages
 * directly on TestSupport.dataSource with a fresh table name, so rows from other tests or runs
 * never interfere. Expected lines come from the language file through text(), so they follow
 * message changes.
 */
package melmelio.ru.voteevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melmelio.ru.voteevent.template.DataStore;
import melmelio.ru.voteevent.template.MySQLDataStorage;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * Link codes, unlinking, the bot status, the update notice, start and stop on the stand-in server,
 * and the MySQL storages shared between servers.
 */
class PluginStartTest {

    @TempDir
    Path dir;
    StandInServer server;
    VoteEventPlugin plugin;

    /**
     * Only the StandInServer is stopped here. The update test stops its own HttpServer in a
     * finally block.
     */
    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void secondaryServerLinksAndUnlinksInGame() throws Exception {
        server = TestSupport.server(dir, false);
        // An empty settings map leaves MySQL and the bot token unset. Without them there is no bot
        // and the cross-server queue is null, while the MySQL test below does get a queue.
        plugin = TestSupport.enable(server, new HashMap<>());
        assertTrue(plugin.isEnabled());
        assertFalse(plugin.hasDiscordBot());
        assertNull(plugin.getCrossServerCommandQueue());

        // From the console the command is refused as players-only.
        server.runConsole("zlink");
        server.awaitOutput(text("minecraft.zlink.only-players"), 5000);
        server.runConsole("join steve");
        server.runConsole("as steve /zlink");
        // awaitOutput returns the first matching line, and codeIn takes the first run of six
        // digits from it.
        String code = codeIn(server.awaitOutput("[steve] ", 5000));
        // Asked again, the player gets the same pending code.
        server.runConsole("as steve /zlink");
        server.awaitOutput("[steve] " + text("minecraft.zlink.already-pending").replace("%code%", code), 5000);
        UUID uuid = server.getPlayer("steve").getUniqueId();
        // The code maps back to steve's UUID, so it is a pending link for that player.
        assertEquals(uuid, plugin.getSessionManager().getPlayerUuidByCode(code));

        server.runConsole("as steve /zunlink");
        server.awaitOutput("[steve] " + text("minecraft.zunlink.not-linked"), 5000);
        // The test links directly because no bot is running. The link is written to links.yml at
        // once, as the next line reads the file.
        plugin.getLinkManager().linkAccount(uuid, "4002");
        assertEquals("4002", YamlConfiguration.loadConfiguration(dataFile("links.yml")).getString(uuid.toString()));
        // No bot here to fetch the tag: the linked player is shown the Discord id.
        server.runConsole("as steve /zlink");
        server.awaitOutput("[steve] " + text("minecraft.zlink.already-linked-id").replace("%discord_id%", "4002"), 5000);
        server.runConsole("as steve /zunlink");
        server.awaitOutput("[steve] " + text("minecraft.zunlink.success"), 5000);
        // Unlinking removes the player's key from links.yml, not just from memory.
        assertNull(YamlConfiguration.loadConfiguration(dataFile("links.yml")).getString(uuid.toString()));
    }

    @Test
    void zstatusSetIsKeptInBotStatusFile() throws Exception {
        server = TestSupport.server(dir, false);
        plugin = TestSupport.enable(server, new HashMap<>());
        // The first word after set becomes the type and the rest becomes the text, for example
        // "watching" and "the vote".
        server.runConsole("zstatus set watching the vote");
        YamlConfiguration status = YamlConfiguration.loadConfiguration(dataFile("bot_status.yml"));
        assertEquals("watching", status.getString("type"));
        assertEquals("the vote", status.getString("text"));
    }

    @Test
    void updateNoticeReachesAnOpWhoJoins() throws Exception {
        // Port 0 lets the system pick a free port, and the URL below is built from the port it
        // picked.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/version.txt", exchange -> {
            byte[] body = "9.9.9\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        try {
            server = TestSupport.server(dir, false);
            plugin = TestSupport.enable(server, Map.of("update-check-url",
                    "http://127.0.0.1:" + files.getAddress().getPort() + "/version.txt"));
            // The message reports the served 9.9.9 against the plug-in's own version, expected as
            // 1.0.
            server.awaitOutput(text("plugin.update.version-info").replace("%latest%", "9.9.9").replace("%current%", "1.0"), 10000);
            server.runConsole("join steve");
            // The second argument makes admin an operator. The notice goes to admin, and the check
            // below shows that steve gets nothing.
            server.runConsole("join admin op");
            server.awaitOutput("<click: https://updates.example/project/9.9.9/VoteEvent.jar>", 5000);
            assertTrue(server.output().stream().noneMatch(line -> line.startsWith("[steve] ")
                    && line.contains("9.9.9")));
        } finally {
            files.stop(0);
        }
    }

    @Test
    void mysqlLinksAndCodesAreSharedBetweenServerNames() {
        DataSource ds = TestSupport.dataSource();
        // A fresh name makes every table in this test new, so lookups see only rows written here.
        String table = "t" + System.nanoTime() % 1_000_000_000L + "_";
        UUID player = UUID.randomUUID();

        // With the shared flag true, a link saved under server name lobby is found under survival.
        new MySQLLinkStorage(ds, table + "links", true, "lobby").saveLink(player, "4001");
        assertEquals("4001", new MySQLLinkStorage(ds, table + "links", true, "survival").loadAll().get(player));
        // With the flag false, the same save is kept apart per server name, so survival sees no
        // link.
        new MySQLLinkStorage(ds, table + "apart", false, "lobby").saveLink(player, "4001");
        assertNull(new MySQLLinkStorage(ds, table + "apart", false, "survival").loadAll().get(player));

        // A code made on one server is found by the bot on another.
        String code = new LinkingSessionManager(new MySQLLinkingSessionStorage(ds, table + "sessions")).generateCode(player);
        // A second manager over a new storage object finds the code, so the code lives in the
        // table and not only in memory.
        LinkingSessionManager main = new LinkingSessionManager(new MySQLLinkingSessionStorage(ds, table + "sessions"));
        assertEquals(player, main.getPlayerUuidByCode(code));
        // Removing the code also ends the player's pending link.
        main.removeCode(code);
        assertFalse(main.hasPendingLink(player));
    }

    @Test
    void mysqlAttributesAreSharedOnlyForSyncedKeys() {
        DataSource ds = TestSupport.dataSource();
        String prefix = "t" + System.nanoTime() % 1_000_000_000L + "_";
        YamlConfiguration config = new YamlConfiguration();
        // Only coins is listed as synced for player attributes, so rank stays per server.
        config.set("sync.attributes.player", java.util.List.of("coins"));
        SyncConfig sync = new SyncConfig(config);
        DataStore lobby = new DataStore(new MySQLDataStorage(ds, prefix, "lobby", sync));
        DataStore survival = new DataStore(new MySQLDataStorage(ds, prefix, "survival", sync));

        // Lobby adds 5, then survival adds 2 to the same shared row, giving 7 on both servers.
        lobby.incPlayerAttribute("u1", "coins", 5);
        lobby.setPlayerAttribute("u1", "rank", "vip");
        assertEquals(7L, survival.incPlayerAttribute("u1", "coins", 2));
        assertEquals(7L, lobby.getPlayerAttribute("u1", "coins"));
        assertNull(survival.getPlayerAttribute("u1", "rank"));
        assertEquals("vip", lobby.getPlayerAttribute("u1", "rank"));
        // Bot keys are not listed in sync, so every bot key is shared.
        lobby.setBotAttribute("motd", "hi");
        assertEquals("hi", survival.getBotAttribute("motd"));
    }

    @Test
    void queuedCommandRunsOnTheServerItNames() throws Exception {
        server = TestSupport.server(dir, false);
        plugin = TestSupport.enable(server, TestSupport.mysql("lobby"));
        // The command is addressed to survival while this server is named lobby.
        plugin.getCrossServerCommandQueue().enqueue("survival", "zattr set bot carried yes");
        // After 2.5 s the lobby server still has not run it, because the command names another
        // server.
        Thread.sleep(2500);
        assertNull(plugin.getCustomCommandManager().getDataStore().getBotAttribute("carried"));
        server.stop();

        // The same folder restarted as survival picks up the queued command and runs it, which
        // prints the zattr set message.
        server = TestSupport.server(dir, false);
        plugin = TestSupport.enable(server, TestSupport.mysql("survival"));
        server.awaitOutput(text("minecraft.zattr.set").replace("%key%", "carried").replace("%value%", "yes"), 10000);
        assertEquals("yes", plugin.getCustomCommandManager().getDataStore().getBotAttribute("carried"));
    }

    private String codeIn(String line) {
        Matcher m = Pattern.compile("\\d{6}").matcher(line);
        assertTrue(m.find(), line);
        return m.group();
    }

    private String text(String key) {
        // Colour codes are stripped so that the message matches console lines compared as plain
        // text.
        return ChatColor.stripColor(plugin.getLangManager().getMessage(key));
    }

    private File dataFile(String name) {
        return new File(plugin.getDataFolder(), name);
    }
}
