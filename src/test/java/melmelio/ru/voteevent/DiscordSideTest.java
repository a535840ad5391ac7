/*
 * Starts a Discord guild from stubs/discord-guild.yml, then the server with the plug-in pointed at
 * it. Both sides are driven through console lines: slash, say, dm, react, click and modal on
 * Discord, and join and as on the server. Each test calls start itself and passes any extra
 * settings, such as the MySQL routing the vote test needs. Teardown stops whichever side came up.
 * Assertions wait for output lines, pull link codes and message ids out of earlier lines with
 * regular expressions, and compare against language messages with colour codes stripped.
 */
package melmelio.ru.voteevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.DiscordStandIn;
import standin.server.StandInServer;

/**
 * Linking, votes, embeds, custom commands and template actions from the Discord side: the plug-in
 * on the stand-in server with its bot on the Discord stand-in (alice holds the creator role 3001, bob and carol do not).
 */
class DiscordSideTest {

    /**
     * A new directory per test; the plug-in's data folder is built under it.
     */
    @TempDir
    Path dir;
    StandInServer server;
    DiscordStandIn discord;
    VoteEventPlugin plugin;

    // hug fills the mention variables, posts to #general and gives the mentioned member a role;
    // ping only posts; tease queues a button for an embed with no content, poll sends five more
    // buttons and a menu.
    private void start(Map<String, Object> extra) throws Exception {
        // Discord must be running first, because the plug-in's settings are taken from it further
        // down, before the plug-in is enabled.
        discord = DiscordStandIn.start(new File("stubs/discord-guild.yml"));
        server = TestSupport.server(dir, false);
        Path folder = dir.resolve("plugins/VoteEvent");
        Files.createDirectories(folder);
        // The commands are written before enable. roll is a slash command with an INTEGER option
        // named sides that fills args[0], and ping is a slash command as well.
        Files.writeString(folder.resolve("custom_commands.yml"), """
                commands:
                  hug:
                    template: '<do discord.send("2001", "hug for " + _mentioned_user_name)><do discord.role_add(_mentioned_user_id, "3002")>hugged {{ _mentioned_user_id }}'
                  roll:
                    template: 'rolled {{ args[0] }}<if _mentioned_user_id> for {{ _mentioned_user_name }}</if>.'
                    slash: true
                    slash-options:
                      sides: {type: INTEGER, description: sides}
                  ping:
                    template: '<do discord.send("2001", "pong")>'
                    slash: true
                  tease:
                    template: '<do discord.button("success", "later", "Later")><do discord.embed("2001")>'
                  poll:
                    template: '<for i in [1, 2, 3, 4, 5]><do discord.button("primary", "b" + i, "B" + i)></for><do discord.select_menu("e", "pick", "Choose", "act-1")><do discord.embed("2001", "title=Poll")>'
                """);
        Map<String, Object> settings = TestSupport.discord(discord);
        // putAll lets a test's extra entries add to the Discord settings or replace them, as the
        // vote test does with its MySQL settings.
        settings.putAll(extra);
        plugin = TestSupport.enable(server, settings);
        // The second overwrite carries the full command set; slash commands need it in place.
        discord.awaitOutput("[commands] guild 1000: /zevent", 10000);
    }

    @AfterEach
    void stop() throws Exception {
        // The null checks cover a test that failed inside start before both sides were up.
        if (server != null) server.stop();
        if (discord != null) discord.stop();
    }

    @Test
    void linksByDirectMessageAndBySlashCommand() throws Exception {
        start(new HashMap<>());
        server.runConsole("join steve");
        server.runConsole("join alex");
        server.runConsole("as steve /zlink");
        // codeIn takes the six-digit link code from steve's chat line, and bob sends it to the bot
        // by DM.
        discord.runConsole("dm bob /link " + codeIn(server.awaitOutput("[steve] ", 5000)));
        discord.awaitOutput("[DM bob] VoteBot: " + text("discord.command.link.success"), 5000);
        // Only the text before %discord_tag% is matched, because the tag that fills it is not
        // fixed by this test.
        server.awaitOutput("[steve] " + text("minecraft.zlink.success").split("%discord_tag%")[0], 5000);
        // 4002 is the member id that bob's DM links to steve.
        assertEquals("4002", plugin.getLinkManager().getDiscordId(server.getPlayer("steve").getUniqueId()));

        server.runConsole("as alex /zlink");
        String code = codeIn(server.awaitOutput("[alex] ", 5000));
        // bob holds a link already, so alex's code is refused to him.
        discord.runConsole("slash bob dm link code=" + code);
        discord.awaitOutput("[ephemeral to bob] " + text("discord.command.link.already-linked-to-other-mc"), 5000);
        discord.runConsole("slash carol dm link code=" + code);
        discord.awaitOutput("[ephemeral to carol] " + text("discord.command.link.success"), 5000);
        // 4003 is carol's member id, now linked to alex.
        assertEquals("4003", plugin.getLinkManager().getDiscordId(server.getPlayer("alex").getUniqueId()));

        discord.runConsole("slash carol dm unlink");
        // Unlinking from Discord is reported to alex in game, and the link is gone.
        server.awaitOutput("[alex] " + text("minecraft.zunlink.success"), 5000);
        assertNull(plugin.getLinkManager().getDiscordId(server.getPlayer("alex").getUniqueId()));
    }

    @Test
    void zeventVoteRunsTheCommandOrQueuesItForTheRoutedServer() throws Exception {
        // The MySQL settings name this server lobby. A vote without a route runs here, while one
        // routed to survival goes to the queue table.
        start(TestSupport.mysql("lobby"));
        vote("Local", "zattr set bot voted yes", "");
        discord.awaitOutput("[#votes] VoteBot: " + text("minecraft.general.command-executed"), 10000);
        // The local command ran on this server once the vote passed, so the bot attribute now
        // holds yes.
        assertEquals("yes", plugin.getCustomCommandManager().getDataStore().getBotAttribute("voted"));

        vote("Routed", "zattr set bot routed yes", " route=survival");
        discord.awaitOutput("[#votes] VoteBot: Команда поставлена в очередь для сервера `survival`.", 10000);
        // The routed command was not run here; its exact text is stored in the queue under the
        // target server.
        assertNull(plugin.getCustomCommandManager().getDataStore().getBotAttribute("routed"));
        // The table name is the configured prefix followed by command_queue.
        String table = plugin.getConfig().getString("mysql.table-prefix") + "command_queue";
        try (Connection c = TestSupport.dataSource().getConnection();
             PreparedStatement st = c.prepareStatement("SELECT command FROM " + table + " WHERE server = ?")) {
            st.setString(1, "survival");
            ResultSet rs = st.executeQuery();
            assertTrue(rs.next());
            assertEquals("zattr set bot routed yes", rs.getString(1));
        }
    }

    // alice starts a two-second vote and bob votes yes; the bot's own seed reactions do not count.
    private void vote(String title, String command, String route) throws Exception {
        // The command is quoted so its spaces stay within one option, and a duration of 2s ends
        // the vote shortly after bob reacts.
        discord.runConsole("slash alice votes zevent title=" + title + " command=\"" + command + "\" duration=2s channel=votes" + route);
        // The poll line ends with "(msg <id>)", which msgId reads so the reaction targets that
        // message.
        String poll = discord.awaitOutput("[#votes] VoteBot: embed \""
                + String.format(text("discord.command.zevent.embed-title"), title), 5000);
        discord.runConsole("react bob " + msgId(poll) + " ✅");
    }

    @Test
    void embedButtonOpensTheModalWhoseSubmissionPostsTheEmbed() throws Exception {
        start(new HashMap<>());
        // !embed in #general posts a message carrying the open-embed-modal button.
        discord.runConsole("say alice general !embed");
        String buttons = discord.awaitOutput("[#general] VoteBot: " + text("discord.command.embed.button-message"), 5000);
        // The button re-checks the role: bob sees it but may not use it.
        discord.runConsole("click bob " + msgId(buttons) + " open-embed-modal");
        discord.awaitOutput("[ephemeral to bob] " + text("discord.command.zevent.permission-denied"), 5000);
        discord.runConsole("click alice " + msgId(buttons) + " open-embed-modal");
        discord.awaitOutput("[modal to alice] embed-modal", 5000);
        // channel-id-input 2002 sends the embed to #votes, and ff8800 is its colour.
        discord.runConsole("modal alice title-input=News description-input=\"Server restart\" color-input=ff8800 channel-id-input=2002");
        discord.awaitOutput("[#votes] VoteBot: embed \"News\" | Server restart", 5000);
        discord.awaitOutput("[ephemeral to alice] " + text("discord.command.embed.sent"), 5000);

        // A channel id that is no number and a link Discord cannot show each get an answer in
        // place of the embed.
        String[][] refused = {
                {"title-input=News channel-id-input=votes", String.format(text("discord.command.embed.channel-not-found"), "votes")},
                {"title-input=News image-url-input=logo.png channel-id-input=2002", String.format(text("discord.command.embed.invalid-image"), "logo.png")}};
        // Each round clicks the button again, so the modal line count grows: 2 in the first round
        // and 3 in the second.
        for (int i = 0; i < refused.length; i++) {
            discord.runConsole("click alice " + msgId(buttons) + " open-embed-modal");
            // awaitOutput would match the earlier modal line at once, so the test waits for the
            // count instead.
            awaitCount("[modal to alice] embed-modal", i + 2);
            discord.runConsole("modal alice " + refused[i][0]);
            discord.awaitOutput("[ephemeral to alice] " + refused[i][1], 5000);
        }
    }

    @Test
    void prefixAndSlashCustomCommandsRunTheirTemplates() throws Exception {
        start(new HashMap<>());
        // The @carol mention fills _mentioned_user_id and _mentioned_user_name for hug.
        discord.runConsole("say alice general z!hug @carol");
        discord.awaitOutput("[#general] VoteBot: hug for carol", 5000);
        // Role 3002, named Member in the guild, goes to carol, the mentioned member.
        discord.awaitOutput("[roles] added 3002 (Member) to carol", 5000);
        discord.awaitOutput("[#general] VoteBot: hugged 4003", 5000);

        // carol's mention from hug does not reach a later slash command.
        discord.runConsole("slash bob general roll sides=6");
        // sides=6 fills args[0], and the mention test stays empty, which gives "rolled 6.".
        discord.awaitOutput("[#general] VoteBot: rolled 6.", 5000);
        discord.runConsole("slash bob general ping");
        // ping's template only holds a <do> action, so the reply shown is the generic "Command
        // executed.".
        discord.awaitOutput("[#general] VoteBot: Command executed.", 5000);

        // The refused empty embed keeps its button queued for the next embed, whose six buttons
        // and menu are split into rows Discord takes.
        discord.runConsole("say alice general z!tease");
        // The error message is formatted with the exception text raised for the empty embed.
        discord.awaitOutput("[#general] VoteBot: " + String.format(text("customcommands.error"), "Cannot build an empty embed!"), 5000);
        discord.runConsole("say alice general z!poll");
        // The held-over Later button comes first, ahead of b1 from poll's loop.
        discord.awaitOutput("[#general] VoteBot: embed \"Poll\" | menu pick [act-1] | buttons [success later \"Later\", primary b1 \"B1\"", 5000);
    }

    @Test
    void zccSubcommandsAreGatedAndCreateThroughTheModal() throws Exception {
        start(new HashMap<>());
        // bob lacks the creator role 3001, so zcc is refused with the permission message.
        discord.runConsole("slash bob general zcc list");
        discord.awaitOutput("[ephemeral to bob] " + text("discord.command.zevent.permission-denied"), 5000);

        discord.runConsole("slash alice general zcc create");
        discord.awaitOutput("[modal to alice] zcc-create-modal", 5000);
        // The quoted field keeps the template's spaces together as one modal value.
        discord.runConsole("modal alice zcc-name=echo \"zcc-template=echo {{ args[1] }}\"");
        discord.awaitOutput("[ephemeral to alice] " + String.format(text("discord.command.zcc.created"), "echo"), 5000);
        discord.runConsole("slash alice general zcc run name=echo \"args=a b\"");
        // "a b" splits into two arguments, so args[1] is b. The answer goes to alice alone.
        discord.awaitOutput("[ephemeral to alice] echo b", 5000);
        // The user option fills the mention variables as a prefix mention does.
        discord.runConsole("slash alice general zcc run name=hug user=bob");
        // hug with user=bob posts for bob, just as z!hug @carol did for carol.
        discord.awaitOutput("[#general] VoteBot: hug for bob", 5000);

        discord.runConsole("slash alice general zcc remove name=echo");
        discord.awaitOutput("[ephemeral to alice] " + String.format(text("discord.command.zcc.removed"), "echo"), 5000);
        discord.runConsole("slash alice general zcc list");
        discord.awaitOutput("[ephemeral to alice] " + String.format(text("discord.command.zcc.list"), "hug, roll"), 5000);
    }

    // awaitOutput finds the first matching line; this waits for the count-th.
    private void awaitCount(String substring, int count) throws InterruptedException {
        // Polls the recorded Discord output every 50 ms and fails once five seconds have passed
        // without count matching lines.
        for (long end = System.currentTimeMillis() + 5000;
             discord.output().stream().filter(l -> l.contains(substring)).count() < count; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "not " + count + " lines with " + substring);
        }
    }

    private String codeIn(String line) {
        // Link codes are six digits; the first such run in the line is taken.
        Matcher m = Pattern.compile("\\d{6}").matcher(line);
        assertTrue(m.find(), line);
        return m.group();
    }

    private String msgId(String line) {
        // Bot message lines end with "(msg <id>)"; the digits inside are returned.
        Matcher m = Pattern.compile("\\(msg (\\d+)\\)$").matcher(line);
        assertTrue(m.find(), line);
        return m.group(1);
    }

    private String text(String key) {
        // Stripping colour codes makes the language text compare equal to the printed lines.
        return ChatColor.stripColor(plugin.getLangManager().getMessage(key));
    }
}
