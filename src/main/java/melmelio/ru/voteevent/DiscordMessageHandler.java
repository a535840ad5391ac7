/*
 * Routes messages from non-bot users to one of three paths. Direct messages are read as
 * account-link requests: a valid /link code ties the sender's Discord account to the Minecraft
 * player who requested that code, and tells that player in game. Other messages starting with the
 * configured prefix run a custom command, with mentions turned into user IDs and the first mention
 * exposed to the command engine as variables. Otherwise, the exact text !embed from a member with
 * the embed-creator role posts the button that opens the embed modal.
 */
package melmelio.ru.voteevent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import melmelio.ru.voteevent.customcommands.CustomCommand;
import melmelio.ru.voteevent.customcommands.CustomCommandManager;

public class DiscordMessageHandler {

    private final VoteEventPlugin plugin;
    private final LinkManager linkManager;
    private final LinkingSessionManager sessionManager;
    private final CustomCommandManager commandManager;

    public DiscordMessageHandler(VoteEventPlugin plugin, LinkManager linkManager, LinkingSessionManager sessionManager, CustomCommandManager commandManager) {
        this.plugin = plugin;
        this.linkManager = linkManager;
        this.sessionManager = sessionManager;
        this.commandManager = commandManager;
    }

    public void onMessageReceived(MessageReceivedEvent event) {
        // Bot authors, this bot included, are ignored so replies never trigger commands.
        if (event.getAuthor().isBot()) return;

        String content = event.getMessage().getContentRaw();
        String discordUserId = event.getAuthor().getId();
        String prefix = plugin.getConfig().getString("discord-command-prefix", "z!");

        if (event.isFromType(ChannelType.PRIVATE)) {
            handleLinkCode(content, discordUserId, event);
        } else if (!prefix.isEmpty() && content.startsWith(prefix) && content.length() > prefix.length()) {
            processMessageCommand(content, prefix, event);
        } else {
            Member member = event.getMember();
            if (member != null && EmbedRoleChecker.hasEmbedCreatorRole(member, plugin)) {
                // The whole message must match, ignoring case: !EMBED matches, but "!embed now"
                // does not.
                if (content.equalsIgnoreCase("!embed")) {
                    event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.embed.button-message"))
                            .setActionRow(Button.primary("open-embed-modal", plugin.getLangManager().getMessage("discord.command.embed.button.text")))
                            .queue();
                }
            }
        }
    }

    private void handleLinkCode(String content, String discordUserId, MessageReceivedEvent event) {
        // The space after /link marks the code, so "/link XYZ " gives code XYZ after trim. A bare
        // /link gets the code-not-specified reply, and other DM text gets no reply.
        if (content.toLowerCase().startsWith("/link ")) {
            String code = content.substring("/link ".length()).trim();
            UUID mcUuid = sessionManager.getPlayerUuidByCode(code);

            if (mcUuid != null) {
                String existingMcUuid = linkManager.getMinecraftUuid(discordUserId);
                // A Discord account already linked to any Minecraft account is refused, and the
                // code is still removed so it cannot be reused.
                if (existingMcUuid != null) {
                    event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.link.already-linked-to-other-mc")).queue();
                    sessionManager.removeCode(code);
                    return;
                }
                linkManager.linkAccount(mcUuid, discordUserId);
                sessionManager.removeCode(code);
                event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.link.success")).queue();
                // Bukkit player calls belong on the main server thread while JDA events arrive on
                // JDA's threads, so the in-game notice is scheduled with runTask.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player player = plugin.getServer().getPlayer(mcUuid);
                    if (player != null && player.isOnline()) {
                        // %discord_tag% in the localized message is replaced with the sender's
                        // tag.
                        player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.success", player).replace("%discord_tag%", event.getAuthor().getAsTag()));
                    }
                });
            } else {
                event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.link.invalid-code")).queue();
            }
        } else if (content.toLowerCase().startsWith("/link")) {
            event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.link.code-not-specified")).queue();
        }
    }

    private void processMessageCommand(String content, String prefix, MessageReceivedEvent event) {
        String afterPrefix = content.substring(prefix.length()).trim();
        if (afterPrefix.isEmpty()) return;

        // The name is lowercased, and the rest is split on single spaces with the empty pieces
        // dropped. For example, "z!Give  Steve   5" gives name give and args [Steve, 5].
        String[] parts = afterPrefix.split(" ", 2);
        String cmdName = parts[0].toLowerCase();
        String[] cmdArgs = parts.length > 1 ? parts[1].trim().split(" ") : new String[0];
        if (cmdArgs.length > 0) {
            List<String> filtered = new ArrayList<>();
            for (String arg : cmdArgs) {
                if (!arg.isEmpty()) filtered.add(arg);
            }
            cmdArgs = filtered.toArray(new String[0]);
        }
        // Clearing these first keeps values from an earlier message out of this run; it happens
        // even when the command turns out not to exist.
        commandManager.getEngine().getContext().setVariable("_mentioned_user_id", null);
        commandManager.getEngine().getContext().setVariable("_mentioned_user_name", null);
        String mentionedId = null;
        String mentionedName = null;
        if (event.isFromGuild() && event.getGuild() != null) {
            Guild guild = event.getGuild();
            // Every mention argument is replaced by its bare ID, but only the first sets the
            // variables. The name is the member's nickname, else the username, else the raw ID
            // when the member is not cached. For example, args [<@!123>, x] become [123, x].
            for (int i = 0; i < cmdArgs.length; i++) {
                String resolved = resolveMentionToId(cmdArgs[i], guild);
                if (resolved != null) {
                    if (mentionedId == null) {
                        mentionedId = resolved;
                        Member mem = guild.getMemberById(resolved);
                        mentionedName = mem != null ? (mem.getNickname() != null ? mem.getNickname() : mem.getUser().getName()) : resolved;
                    }
                    cmdArgs[i] = resolved;
                }
            }
        }
        if (mentionedId != null) {
            commandManager.getEngine().getContext().setVariable("_mentioned_user_id", mentionedId);
            commandManager.getEngine().getContext().setVariable("_mentioned_user_name", mentionedName);
        }
        CustomCommand cc = commandManager.getCommand(cmdName);
        // Unknown or disabled commands are dropped silently, after the mention variables have been
        // set.
        if (cc == null || !cc.isEnabled()) return;
        Member m = event.getMember();
        List<String> memberRoles = m != null
                ? m.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toList())
                : Collections.emptyList();
        Guild g = event.getGuild();
        TextChannel ch = null;
        // Any channel that is not a TextChannel, such as a thread, passes an empty channel ID and
        // name.
        if (event.getChannel() instanceof TextChannel) {
            ch = (TextChannel) event.getChannel();
        }
        // A missing member, channel or guild becomes empty strings, but the nickname is passed as
        // is and can be null.
        String ccResult = commandManager.executeDiscord(cmdName,
                m != null ? m.getId() : "",
                m != null ? m.getUser().getName() : "",
                m != null ? m.getNickname() : "",
                ch != null ? ch.getId() : "",
                ch != null ? ch.getName() : "",
                g != null ? g.getId() : "",
                g != null ? g.getName() : "",
                memberRoles,
                cmdArgs
        );
        // A null result posts nothing.
        if (ccResult != null) event.getChannel().sendMessage(ccResult).queue();
    }

    private String resolveMentionToId(String raw, Guild guild) {
        if (raw == null) return null;
        // Only an argument that is wholly a user mention counts: <@123> and <@!123> give 123,
        // while a role mention like <@&123> or text like hi<@123> give null.
        Matcher m = Pattern.compile("<@!?(\\d+)>").matcher(raw);
        if (m.matches()) {
            return m.group(1);
        }
        return null;
    }
}
