/*
 * Runs the plug-in on a test server with a custom_commands.yml written before it is enabled, then
 * drives players through console lines of the form "as <name> /command" and waits for their chat
 * output. Each test gets a fresh temporary folder, a server where admin joins as op and steve
 * joins without it, and the four commands defined in the YAML. Teardown stops the server. Expected
 * texts are read from the plug-in's language messages with colour codes stripped, so the
 * assertions follow edits to those messages.
 */
package melmelio.ru.voteevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * In game: custom commands typed as their own names and through /zcc, and /zattr.
 */
class CustomCommandsTest {

    /**
     * JUnit creates a new empty directory for each test, so files written or changed by one test
     * never reach another.
     */
    @TempDir
    Path dir;
    StandInServer server;
    VoteEventPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        server = TestSupport.server(dir, false);
        Path folder = dir.resolve("plugins/VoteEvent");
        Files.createDirectories(folder);
        // The YAML defines greet with its alias gr and a 30-second cooldown, secret behind
        // test.secret with its own refusal text, the discord-scoped dsonly, and motd whose
        // template is read from a file.
        Files.writeString(folder.resolve("custom_commands.yml"), """
                commands:
                  greet:
                    template: 'Hi {{ player }}, <if args[0] == "x">x-mode<else>plain</if>'
                    cooldown: 30
                    aliases: [gr]
                  secret:
                    template: 'secret'
                    permission: test.secret
                    permission-message: 'No secrets for you'
                  dsonly:
                    template: 'discord'
                    scope: discord
                  motd:
                    file: commands/motd.txt
                """);
        Files.createDirectories(folder.resolve("commands"));
        // motd's template lives in this file, and a later test rewrites it to "Motd v2" to check
        // that a reload reads it again.
        Files.writeString(folder.resolve("commands/motd.txt"), "Motd v1");
        // The plug-in is enabled only after both files exist, so its first load sees them.
        plugin = TestSupport.enable(server, new HashMap<>());
        // admin joins as op, which the zcc and zattr commands below rely on. steve joins without
        // op and so is refused test.secret and melmelio.attr.set.
        server.runConsole("join admin op");
        server.runConsole("join steve");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void customCommandRunsAsItsOwnNameWithCooldownAndAccessRules() {
        server.runConsole("as steve /greet x");
        // The args[0] == "x" test picks the x-mode branch, and the player name fills the {{ player
        // }} variable.
        server.awaitOutput("[steve] Hi steve, x-mode", 5000);
        // The alias reaches the same command, whose cooldown now runs for steve.
        server.runConsole("as steve /gr");
        // The cooldown message is formatted with 30, the cooldown configured for greet. The bare
        // /gr never reaches the template's plain branch.
        server.awaitOutput("[steve] " + String.format(text("customcommands.cooldown"), 30), 5000);

        server.runConsole("as steve /secret");
        // The permission-message from the YAML is shown in place of the default refusal.
        server.awaitOutput("[steve] No secrets for you", 5000);
        // A discord-scoped command is neither registered in game nor run through /zcc.
        server.runConsole("as admin /zcc run dsonly");
        server.awaitOutput("[admin] " + String.format(text("customcommands.discord-only"), "dsonly"), 5000);
    }

    @Test
    void zccCreatesRunsAndRemovesACommand() throws Exception {
        // create takes the rest of the line as the template, so {{ args[0] }} is stored as written
        // and filled on each call.
        server.runConsole("as admin /zcc create shout Loud {{ args[0] }}");
        server.runConsole("as admin /shout hey");
        server.awaitOutput("[admin] Loud hey", 5000);
        // "/zcc shout again" passes "again" as args[0], the same as typing /shout again.
        server.runConsole("as admin /zcc shout again");
        server.awaitOutput("[admin] Loud again", 5000);

        server.runConsole("as admin /zcc remove shout");
        // Removal drops shout from the manager and from the saved file, while greet stays in both.
        assertNull(plugin.getCustomCommandManager().getCommand("shout"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFile("custom_commands.yml"));
        assertFalse(saved.contains("commands.shout"));
        assertTrue(saved.contains("commands.greet"));
        server.runConsole("as admin /zcc run shout");
        // run on a name that no longer exists answers with the not-found message formatted with
        // that name.
        server.awaitOutput("[admin] " + String.format(text("customcommands.not-found"), "shout"), 5000);

        // Saving kept motd's file reference, so an edit of the file shows after a reload.
        Files.writeString(dataFile("commands/motd.txt").toPath(), "Motd v2");
        server.runConsole("as admin /zcc reload");
        server.runConsole("as admin /zcc motd");
        server.awaitOutput("[admin] Motd v2", 5000);
    }

    @Test
    void zattrSetsIncrementsReadsAndListsPlayerAttributes() {
        server.runConsole("as admin /zattr set player title hero");
        // A number set by command is stored as text and still counts as that number.
        server.runConsole("as admin /zattr set player coins 10");
        // 10 + 5 - 2 gives 13, the value get then reports.
        server.runConsole("as admin /zattr inc player coins 5");
        server.runConsole("as admin /zattr dec player coins 2");
        server.runConsole("as admin /zattr get player coins");
        server.awaitOutput("[admin] " + text("minecraft.zattr.value").replace("%key%", "coins").replace("%value%", "13"), 5000);
        server.runConsole("as admin /zattr list player");
        // The title line is awaited among the lines that list prints.
        server.awaitOutput("[admin] " + text("minecraft.zattr.list-entry").replace("%key%", "title").replace("%value%", "hero"), 5000);
        // Text that is no number counts as 0.
        server.runConsole("as admin /zattr inc player title 1");
        // title holds "hero", which counts as 0, so inc by 1 gives 1.
        server.awaitOutput("[admin] " + text("minecraft.zattr.inc-result").replace("%key%", "title").replace("%result%", "1"), 5000);

        String uuid = server.getPlayer("admin").getUniqueId().toString();
        // The attributes file is keyed by the admin's UUID, and getInt reads the stored coins back
        // as 13, as in game.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(dataFile("player_attributes.yml"));
        assertEquals(13, saved.getInt(uuid + ".coins"));
        // A non-op lacks melmelio.attr.set and changes nothing.
        server.runConsole("as steve /zattr set player coins 100");
        server.awaitOutput("[steve] " + text("minecraft.zattr.no-permission"), 5000);
    }

    private String text(String key) {
        // Messages carry colour codes; stripping them gives the plain text the test server prints.
        return org.bukkit.ChatColor.stripColor(plugin.getLangManager().getMessage(key));
    }

    private File dataFile(String name) {
        // Files resolve against the plug-in's data folder, the plugins/VoteEvent directory that
        // setup writes into.
        return new File(plugin.getDataFolder(), name);
    }
}
