/*
 * Helpers shared by the plug-in tests. server() starts a StandInServer in a folder and remembers
 * that folder. enable() writes the bundled config.yml, with overrides, into plugins/VoteEvent
 * there and loads the plug-in. mysql(), discord() and dataSource() build settings or a connection
 * pool. enable must follow server, because it writes into the folder stored by the last server()
 * call. serverDir is static, so only one server is set up at a time.
 */
package melmelio.ru.voteevent;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.bukkit.configuration.file.YamlConfiguration;

import com.zaxxer.hikari.HikariDataSource;

import standin.discord.DiscordStandIn;
import standin.server.StandInServer;

/**
 * Starts the plug-in on the stand-in server with chosen settings, and reads the test database's
 * address from the TEST_MYSQL_* variables that .ci/run sets.
 */
final class TestSupport {

    // One table prefix per test JVM: its servers share tables, other runs never see its rows.
    private static final String TABLE_PREFIX = "t" + System.nanoTime() % 1_000_000_000L + "_";
    /**
     * Set by server() and read by enable(). It is left as is after a test, so a later enable
     * without server() would write into an old folder.
     */
    private static File serverDir;

    private TestSupport() {}

    static StandInServer server(Path dir, boolean papi) {
        serverDir = dir.toFile();
        return StandInServer.start(serverDir, papi);
    }

    static VoteEventPlugin enable(StandInServer server, Map<String, Object> settings) throws Exception {
        // The defaults come from the plug-in's config.yml on the class path. Each entry of
        // settings then overrides one key, and dotted keys such as "mysql.table-prefix" become
        // nested sections.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                TestSupport.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        settings.forEach(config::set);
        File folder = new File(serverDir, "plugins/VoteEvent");
        folder.mkdirs();
        config.save(new File(folder, "config.yml"));
        // The plug-in classes are loaded through the test's own class loader, so the tests can
        // cast the result and call its managers.
        return (VoteEventPlugin) server.loadPlugin(TestSupport.class.getClassLoader());
    }

    /**
     * The map is mutable, so callers can add to it or override keys, as the long-poll tests do
     * with mysql.table-prefix.
     */
    static Map<String, Object> mysql(String serverName) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("server-name", serverName);
        settings.put("mysql.enabled", true);
        settings.put("mysql.host", env("TEST_MYSQL_HOST"));
        // A port variable that is not a number throws NumberFormatException here, before the
        // plug-in starts.
        settings.put("mysql.port", Integer.parseInt(env("TEST_MYSQL_PORT")));
        settings.put("mysql.database", env("TEST_MYSQL_DATABASE"));
        settings.put("mysql.username", env("TEST_MYSQL_USER"));
        settings.put("mysql.password", env("TEST_MYSQL_PASSWORD"));
        // The per-JVM prefix is the default. Tests that need tables of their own put their own
        // prefix over it.
        settings.put("mysql.table-prefix", TABLE_PREFIX);
        return settings;
    }

    static Map<String, Object> discord(DiscordStandIn discord) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("discord-bot-token", "test-token");
        settings.put("main-discord-guild-id", "1000");
        // The bot's API and gateway calls go to the DiscordStandIn passed in, at the URLs it
        // reports.
        settings.put("discord-api-url", discord.apiUrl());
        settings.put("discord-gateway-url", discord.gatewayUrl());
        settings.put("embed-creator-role-ids", List.of("3001"));
        return settings;
    }

    static DataSource dataSource() {
        // Each call builds a new HikariDataSource on the same database named by the variables.
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl("jdbc:mysql://" + env("TEST_MYSQL_HOST") + ":" + env("TEST_MYSQL_PORT") + "/"
                + env("TEST_MYSQL_DATABASE"));
        dataSource.setUsername(env("TEST_MYSQL_USER"));
        dataSource.setPassword(env("TEST_MYSQL_PASSWORD"));
        return dataSource;
    }

    private static String env(String name) {
        String value = System.getenv(name);
        // A missing variable fails the test at once instead of passing null into the settings.
        if (value == null) throw new IllegalStateException(name + " is not set: run the tests through .ci/run");
        return value;
    }
}
