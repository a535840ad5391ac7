/*
 * Starts the Discord guild, then the server with the plug-in, optionally with PlaceholderAPI, and
 * waits for the guild's slash commands to be registered before any test acts. Tests type commands
 * in game or on the server console. They then wait for what the bot posts, edits, deletes or sets
 * as its presence on Discord, and for the answers printed back on the server. Message ids read
 * from the bot's lines are reused for reactions and checked against the saved embeds file.
 */
package melmelio.ru.voteevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.DiscordStandIn;
import standin.server.StandInServer;

/**
 * Link codes, votes, embeds, the bot status and the voice placeholder from the game's side: commands
 * typed in game or on the console, what the bot does on the Discord stand-in, and what the users
 * there answer.
 */
class GameToDiscordTest {

    @TempDir
    Path dir;
    StandInServer server;
    DiscordStandIn discord;
    VoteEventPlugin plugin;

    /**
     * Uses the default guild file; the vote test passes its own enlarged copy.
     */
    private void start(boolean papi) throws Exception {
        start(papi, new File("stubs/discord-guild.yml"));
    }

    private void start(boolean papi, File guild) throws Exception {
        discord = DiscordStandIn.start(guild);
        server = TestSupport.server(dir, papi);
        plugin = TestSupport.enable(server, TestSupport.discord(discord));
        // Waiting until /zevent appears in guild 1000's command list ensures slash handling is in
        // place before a test starts.
        discord.awaitOutput("[commands] guild 1000: /zevent", 10000);
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
        if (discord != null) discord.stop();
    }

    @Test
    void zeventFromTheGameCountsEveryVoteAndRunsTheCommand() throws Exception {
        // 100 more members: Discord lists at most 100 reacting users a request.
        StringBuilder guild = new StringBuilder(Files.readString(Path.of("stubs/discord-guild.yml")));
        // Each appended list entry adds a member, for example voter0 with id 5000 up to voter99
        // with id 5099, indented to match the file's member list.
        for (int i = 0; i < 100; i++) guild.append("\n  - {id: ").append(5000 + i).append(", name: voter").append(i).append("}");
        Files.writeString(dir.resolve("guild.yml"), guild);
        start(false, dir.resolve("guild.yml").toFile());
        server.runConsole("join alice_mc op");
        // Title, command, duration 6s and channel 2002 are quoted as separate arguments; alice_mc
        // is an op.
        server.runConsole("as alice_mc /zevent \"Release\" \"zattr set bot released yes\" \"6s\" \"2002\"");
        String poll = discord.awaitOutput("[#votes] VoteBot: embed \""
                + String.format(text("discord.command.zevent.embed-title"), "Release"), 5000);
        discord.runConsole("react bob " + msgId(poll) + " ✅");
        discord.runConsole("react carol " + msgId(poll) + " ✅");
        for (int i = 0; i < 100; i++) discord.runConsole("react voter" + i + " " + msgId(poll) + " ✅");
        // The bot's own seed reactions are not counted.
        discord.awaitOutput(String.format(text("discord.command.zevent.embed-results"), 102, 0), 10000);
        server.awaitOutput("[alice_mc] " + text("minecraft.general.command-executed"), 5000);
        assertEquals("yes", String.valueOf(plugin.getCustomCommandManager().getDataStore().getBotAttribute("released")));
    }

    @Test
    void zembedIsPostedThenRetitledAndDeleted() throws Exception {
        start(false);
        // Run from the console with the key promo, the title, the description and channel 2002.
        server.runConsole("zembed promo \"Big news\" \"Restart at noon\" 2002");
        String id = msgId(discord.awaitOutput("[#votes] VoteBot: embed \"Big news\" | Restart at noon", 5000));
        server.awaitOutput(String.format(text("minecraft.zembed.send-success"), "promo"), 5000);
        // The embeds file records the posted message id under promo.
        assertEquals(id, embeds().getString("promo.messageId"));

        // The edit reads the posted embed back, so the description survives the new title.
        server.runConsole("zembedmanage edit_title promo \"Bigger news\"");
        discord.awaitOutput("[#votes] VoteBot edited msg " + id + ": embed \"Bigger news\" | Restart at noon", 5000);
        server.awaitOutput(String.format(text("minecraft.zembed-manage.edit.success"), "promo"), 5000);

        server.runConsole("zembedmanage delete promo");
        discord.awaitOutput("[#votes] VoteBot deleted msg " + id, 5000);
        server.awaitOutput(String.format(text("minecraft.zembed-manage.delete.success"), "promo"), 5000);
        // After deletion, the promo entry is gone from the file.
        assertFalse(embeds().contains("promo"));
    }

    @Test
    void zstatusSetChangesTheBotsPresence() throws Exception {
        start(false);
        // Right after start, the presence is PLAYING with the default text.
        discord.awaitOutput("[presence] online PLAYING \"с сервером\"", 5000);
        server.runConsole("zstatus set watching the vote");
        // zstatus set takes the activity type first and the rest of the line as its text.
        discord.awaitOutput("[presence] online WATCHING \"the vote\"", 5000);
    }

    @Test
    void inVcPlaceholderFollowsTheLinkedMemberIntoTheVoiceChannel() throws Exception {
        // PlaceholderAPI is enabled here so that papi can resolve %melmelio_in_vc%.
        start(true);
        server.runConsole("join steve");
        // Linking steve straight to 4001 means the later voice join by alice counts for steve.
        plugin.getLinkManager().linkAccount(server.getPlayer("steve").getUniqueId(), "4001");
        // The first lookup answers with the checking text at once; the real state arrives later.
        assertEquals(text("placeholder-messages.checking"), inVc());
        awaitInVc(text("placeholder-messages.not-in-vc"), 5000);
        discord.runConsole("voice alice join");
        // Each answer is cached until the expansion's one-minute clear.
        awaitInVc(text("placeholder-messages.in-vc"), 70000);
    }

    @Test
    void zlinkShowsTheLinkedMembersTag() throws Exception {
        start(false);
        server.runConsole("join steve");
        plugin.getLinkManager().linkAccount(server.getPlayer("steve").getUniqueId(), "4002");
        server.runConsole("as steve /zlink");
        // bob#0000 is the tag shown for member 4002.
        server.awaitOutput("[steve] " + text("minecraft.zlink.already-linked-tag").replace("%discord_tag%", "bob#0000"), 5000);
    }

    private String inVc() {
        // The output size taken before the call marks where papi's answer will land.
        int before = server.output().size();
        server.runConsole("papi steve %melmelio_in_vc%");
        // papi prints its answer as one line, on the main thread before runConsole returns.
        return server.output().get(before);
    }

    private void awaitInVc(String expected, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Asks again every half second until the answer matches, and fails once the timeout
        // passes.
        for (String got = inVc(); !got.equals(expected); got = inVc()) {
            assertTrue(System.currentTimeMillis() < end, "%melmelio_in_vc% still " + got);
            Thread.sleep(500);
        }
    }

    private YamlConfiguration embeds() {
        // The file is reloaded on each call, so it shows what the plug-in saved most recently.
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/VoteEvent/embeds.yml").toFile());
    }

    private String msgId(String line) {
        Matcher m = Pattern.compile("\\(msg (\\d+)\\)$").matcher(line);
        assertTrue(m.find(), line);
        return m.group(1);
    }

    private String text(String key) {
        // Stripping colour codes makes the language text compare equal to the printed lines.
        return ChatColor.stripColor(plugin.getLangManager().getMessage(key));
    }
}
