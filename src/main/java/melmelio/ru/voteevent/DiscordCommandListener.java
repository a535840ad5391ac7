package melmelio.ru.voteevent;

import java.awt.Color;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.Channel;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;
import net.dv8tion.jda.api.interactions.modals.Modal;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles the Discord side of the plugin: the /zevent vote, the /link and /unlink slash commands,
 * linking by a "/link <code>" direct message, and the "!embed" button and modal flow.
 */
public class DiscordCommandListener extends ListenerAdapter {

    private final VoteEventPlugin plugin;
    private final LinkManager linkManager;
    private final LinkingSessionManager sessionManager;

    public DiscordCommandListener(VoteEventPlugin plugin, LinkManager linkManager, LinkingSessionManager sessionManager) {
        this.plugin = plugin;
        this.linkManager = linkManager;
        this.sessionManager = sessionManager;
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        User user = event.getUser();
        String commandName = event.getName();

        // Проверка прав для команды /zevent
        if (commandName.equals("zevent")) {
            boolean hasPermission = false;
            // The role list is read from config on every call, so nothing is cached here. An empty
            // list means no member passes, and a null member (outside a guild) never passes.
            List<String> allowedRoleIds = plugin.getConfig().getStringList("embed-creator-role-ids");
            Member member = event.getMember();

            if (member != null) {
                for (Role role : member.getRoles()) {
                    if (allowedRoleIds.contains(role.getId())) {
                        hasPermission = true;
                        break;
                    }
                }
            }

            if (!hasPermission) {
                // Deferring with true keeps the denial visible only to the sender. The hook can
                // only be used after the interaction has been acknowledged.
                event.deferReply(true).queue(); // Отложенный ответ
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.permission-denied")).queue();
                return;
            }
        }


        if (commandName.equals("zevent")) {
            event.deferReply(true).queue(); // Отложенный ответ, видим только отправителю

            if (!event.isFromGuild()) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.not-in-guild")).queue();
                return;
            }

            Guild guild = event.getGuild();
            if (guild == null) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.guild-not-found")).queue();
                return;
            }

            // These options are read with requireNonNull, so a missing title, command or duration
            // throws NullPointerException here instead of producing a reply.
            String title = Objects.requireNonNull(event.getOption("title", OptionMapping::getAsString));
            String commandToExecute = Objects.requireNonNull(event.getOption("command", OptionMapping::getAsString));
            String durationString = Objects.requireNonNull(event.getOption("duration", OptionMapping::getAsString));
            OptionMapping channelOption = event.getOption("channel");

            if (channelOption == null) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.channel-not-specified")).queue();
                return;
            }

            Channel genericChannel = channelOption.getAsChannel();
            if (genericChannel.getType() != ChannelType.TEXT) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.invalid-channel-type")).queue();
                return;
            }
            // The ChannelType.TEXT check above guarantees this cast.
            TextChannel textChannel = (TextChannel) genericChannel;

            long durationMillis;
            try {
                // A value that fails to parse, including digits too long for a long, arrives as
                // IllegalArgumentException, since NumberFormatException extends it. "0s" parses to
                // 0 and is rejected by the check below.
                durationMillis = parseDurationToMillis(durationString);
                if (durationMillis <= 0) {
                    event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.duration-must-be-positive")).queue();
                    return;
                }
            } catch (IllegalArgumentException e) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.invalid-duration-format")).queue();
                return;
            }

            Color embedColor = Color.YELLOW; // Дефолтный цвет для zevent, если не указан в конфиге
            try {
                String colorString = plugin.getConfig().getString("embed-color");
                if (colorString != null && !colorString.isEmpty()) {
                    // Color.decode reads a string without "#" or "0x" as decimal, so bare hex such
                    // as "FF8800" is prefixed to become "#FF8800".
                    if (!colorString.startsWith("#") && !colorString.startsWith("0x")) {
                        colorString = "#" + colorString;
                    }
                    embedColor = Color.decode(colorString);
                }
            } catch (NumberFormatException e) {
                plugin.getLogger().warning(plugin.getLangManager().getMessage("plugin.error.invalid-color-format"));
            }

            // The end time is fixed once, so the countdown does not drift with timer scheduling.
            long endTime = System.currentTimeMillis() + durationMillis;

            EmbedBuilder embed = new EmbedBuilder();
            embed.setTitle(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-title"), title));
            embed.setDescription(plugin.getLangManager().getMessage("discord.command.zevent.embed-description"));
            embed.setColor(embedColor);
            // Seconds are truncated, e.g. 90500 ms shows 90.
            embed.setFooter(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-timer"), durationMillis / 1000));

            textChannel.sendMessageEmbeds(embed.build()).queue(message -> {
                message.addReaction(Emoji.fromUnicode("✅")).queue();
                message.addReaction(Emoji.fromUnicode("❌")).queue();

                // Sent only after the vote message exists, so the sender never gets a success
                // reply for a message that failed to post.
                event.getHook().sendMessage(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-creation-success"), title, textChannel.getAsMention(), formatDuration(Duration.ofMillis(durationMillis)))).queue();

                // Runs off the main thread every 20 ticks (about one second), starting
                // immediately. It edits the same EmbedBuilder that the results step later
                // rewrites.
                BukkitTask timerTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                    long timeLeft = endTime - System.currentTimeMillis();
                    // Skips a tick that lands after the end but before cancellation, so the footer
                    // never shows a negative countdown.
                    if (timeLeft > 0) {
                        long secondsLeft = timeLeft / 1000;
                        embed.setFooter(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-timer"), secondsLeft));
                        message.editMessageEmbeds(embed.build()).queue();
                    }
                }, 0L, 20L);

                // Bukkit ticks are 50 ms, so the delay in ticks is durationMillis / 50, e.g. 30m =
                // 1800000 ms = 36000 ticks. This task runs on the main thread.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // Cancelled first so a late countdown tick cannot overwrite the finished
                    // footer set below.
                    timerTask.cancel();

                    message.retrieveReactionUsers(Emoji.fromUnicode("✅")).queue(yesUsers -> {
                        message.retrieveReactionUsers(Emoji.fromUnicode("❌")).queue(noUsers -> {
                            // Bot users are dropped, so the bot's own seed reactions are never
                            // counted as votes.
                            long yesVotes = yesUsers.stream().filter(u -> !u.isBot()).count();
                            long noVotes = noUsers.stream().filter(u -> !u.isBot()).count();

                            embed.setDescription(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-results"), yesVotes, noVotes));
                            embed.setFooter(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-finished"));
                            message.editMessageEmbeds(embed.build()).queue();

                            // Requires a strict majority: a tie, including 0 to 0, does not run
                            // the command.
                            if (yesVotes > noVotes) {
                                // The reaction callbacks run on JDA threads, so the console
                                // command is moved back onto the server's main thread.
                                plugin.getServer().getScheduler().runTask(plugin, () -> {
                                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), commandToExecute);
                                    textChannel.sendMessage(plugin.getLangManager().getMessage("minecraft.general.command-executed")).queue();
                                });
                            } else {
                                textChannel.sendMessage(plugin.getLangManager().getMessage("minecraft.general.command-failed")).queue();
                            }
                        });
                    });
                }, durationMillis / 50L);

            }, failure -> {
                event.getHook().sendMessage(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-creation-error"), failure.getMessage())).queue();
                plugin.getLogger().severe("Ошибка при создании Discord Embed-голосования: " + failure.getMessage());
                failure.printStackTrace();
            });

        } else if (commandName.equals("link")) {
            // Deferred first so every branch below can answer through the hook.
            event.deferReply(true).queue(); // Отложенный ответ, видим только отправителю

            if (event.getChannelType() != ChannelType.PRIVATE) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.not-in-dm")).queue();
                return;
            }

            OptionMapping codeOption = event.getOption("code");
            if (codeOption == null) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.code-not-specified")).queue();
                return;
            }

            String code = codeOption.getAsString();
            UUID playerUuid = sessionManager.getPlayerUuidByCode(code);

            if (playerUuid == null) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.invalid-code")).queue();
                return;
            }

            // Проверка на уже привязанные аккаунты
            String existingMcUuidString = linkManager.getMinecraftUuid(user.getId());
            // A Discord account may hold only one Minecraft link. The code is consumed only when
            // the link already points to this same player; otherwise it stays valid.
            if (existingMcUuidString != null) {
                // Throws IllegalArgumentException if the stored value is not a UUID string.
                UUID linkedMcUuid = UUID.fromString(existingMcUuidString);
                if (linkedMcUuid.equals(playerUuid)) {
                    event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.already-linked-to-self")).queue();
                    sessionManager.removeCode(code);
                    return;
                }
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.already-linked-to-other-mc")).queue();
                return;
            }
            // The reverse check stops one Minecraft account from being linked to two Discord
            // accounts.
            String existingDiscordId = linkManager.getDiscordId(playerUuid);
            if (existingDiscordId != null) {
                if (existingDiscordId.equals(user.getId())) {
                    event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.already-linked-to-self")).queue();
                    sessionManager.removeCode(code);
                    return;
                }
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.mc-linked-to-other-discord")).queue();
                return;
            }

            // The link is stored before the code is removed. The code is single-use after a
            // successful link.
            linkManager.linkAccount(playerUuid, user.getId());
            sessionManager.removeCode(code);
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.success")).queue();

            Player mcPlayer = plugin.getServer().getPlayer(playerUuid);
            if (mcPlayer != null && mcPlayer.isOnline()) {
                mcPlayer.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.success").replace("%discord_tag%", user.getAsTag()));
            } else {
                plugin.getLogger().warning(String.format(plugin.getLangManager().getMessage("minecraft.zlink.player-offline-warning"), playerUuid));
            }

        } else if (commandName.equals("unlink")) {
            event.deferReply(true).queue(); // Отложенный ответ, видим только отправителю

            if (event.getChannelType() != ChannelType.PRIVATE) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.unlink.not-in-dm")).queue();
                return;
            }

            String mcUuidString = linkManager.getMinecraftUuid(user.getId());
            if (mcUuidString == null) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.unlink.not-linked")).queue();
                return;
            }

            // Unlinking is keyed by the Minecraft UUID that is stored for this Discord user.
            UUID mcUuid = UUID.fromString(mcUuidString);
            linkManager.unlinkAccount(mcUuid);
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.unlink.success")).queue();
            Player mcPlayer = plugin.getServer().getPlayer(mcUuid);
            if (mcPlayer != null && mcPlayer.isOnline()) {
                mcPlayer.sendMessage(plugin.getLangManager().getMessage("minecraft.zunlink.success"));
            }
        }
    }

    // Обработка текстовых сообщений: !embed на сервере и /link в ЛС
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignoring bots keeps the bot's own replies from being handled as input.
        if (event.getAuthor().isBot()) return;

        String content = event.getMessage().getContentRaw();
        String discordUserId = event.getAuthor().getId();

        if (event.isFromType(ChannelType.PRIVATE)) {
            // Case-insensitive prefix match that requires the trailing space. A bare "/link" or
            // any other direct message gets the code-not-specified reply.
            if (content.toLowerCase().startsWith("/link ")) {
                String code = content.substring("/link ".length()).trim();
                UUID mcUuid = sessionManager.getPlayerUuidByCode(code);

                if (mcUuid != null) {
                    String existingMcUuid = linkManager.getMinecraftUuid(discordUserId);
                    // This path checks only the Discord side of the link, and it consumes the code
                    // even when it refuses.
                    if (existingMcUuid != null) {
                        event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.link.already-linked-to-other-mc")).queue();
                        sessionManager.removeCode(code);
                        return;
                    }

                    linkManager.linkAccount(mcUuid, discordUserId);
                    sessionManager.removeCode(code);
                    event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.link.success")).queue();
                    // The Player lookup and message happen on the main thread, not the JDA event
                    // thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Player player = plugin.getServer().getPlayer(mcUuid);
                        if (player != null && player.isOnline()) {
                            player.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.success").replace("%discord_tag%", event.getAuthor().getAsTag()));
                        }
                    });
                } else {
                    event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.link.invalid-code")).queue();
                }
            } else {
                event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.link.code-not-specified")).queue();
            }
        } else {
            // Логика для !embed в серверном канале
            Member member = event.getMember();
            List<String> allowedRoleIds = plugin.getConfig().getStringList("embed-creator-role-ids");
            boolean hasRequiredRole = false;

            if (member != null) {
                for (Role role : member.getRoles()) {
                    if (allowedRoleIds.contains(role.getId())) {
                        hasRequiredRole = true;
                        break;
                    }
                }
            }

            // Returns silently, so ordinary guild chat from members without a listed role gets no
            // reply.
            if (member == null || !hasRequiredRole) {
                return;
            }

            if (content.equalsIgnoreCase("!embed")) {
                // The button id must match the one checked in onButtonInteraction.
                event.getChannel().sendMessage(plugin.getLangManager().getMessage("discord.command.embed.button-message"))
                        .setActionRow(
                                Button.primary("open-embed-modal", plugin.getLangManager().getMessage("discord.command.embed.button.text"))
                        ).queue();
            }
        }
    }

    // Обработчик нажатий на кнопки
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        Member member = event.getMember();
        List<String> allowedRoleIds = plugin.getConfig().getStringList("embed-creator-role-ids");
        boolean hasRequiredRole = false;

        if (member != null) {
            for (Role role : member.getRoles()) {
                if (allowedRoleIds.contains(role.getId())) {
                    hasRequiredRole = true;
                    break;
                }
            }
        }

        if (member == null || !hasRequiredRole) {
            // Button clicks re-check roles, because anyone who can see the channel can press the
            // button.
            event.reply(plugin.getLangManager().getMessage("discord.command.zevent.permission-denied")).setEphemeral(true).queue(); // Используем zevent.permission-denied для общего случая
            return;
        }

        // Only this component id opens the modal. Other buttons pass the role check but get no
        // response here.
        if (event.getComponentId().equals("open-embed-modal")) {
            event.replyModal(createEmbedModal()).queue();
        }
    }

    // Обработчик отправки модального окна
    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        Member member = event.getMember();
        List<String> allowedRoleIds = plugin.getConfig().getStringList("embed-creator-role-ids");
        boolean hasRequiredRole = false;

        if (member != null) {
            for (Role role : member.getRoles()) {
                if (allowedRoleIds.contains(role.getId())) {
                    hasRequiredRole = true;
                    break;
                }
            }
        }

        if (member == null || !hasRequiredRole) {
            // Submissions are checked again at this stage, separately from the button check.
            event.reply(plugin.getLangManager().getMessage("discord.command.zevent.permission-denied")).setEphemeral(true).queue(); // Используем zevent.permission-denied
            return;
        }

        if (event.getModalId().equals("embed-modal")) {
            // Acknowledged before the fields are processed, and kept ephemeral so only the
            // submitter sees the result.
            event.deferReply().setEphemeral(true).queue();

            // The field ids must match those in createEmbedModal. The isEmpty checks below treat a
            // blank optional field as not set.
            String title = event.getValue("title-input").getAsString();
            String description = event.getValue("description-input").getAsString();
            String colorString = event.getValue("color-input").getAsString();
            String imageUrl = event.getValue("image-url-input").getAsString();
            String channelId = event.getValue("channel-id-input").getAsString();

            EmbedBuilder embed = new EmbedBuilder();
            if (!title.isEmpty()) {
                embed.setTitle(title);
            }
            if (!description.isEmpty()) {
                embed.setDescription(description);
            }

            try {
                if (!colorString.isEmpty()) {
                    // Same prefixing as in /zevent: a bare hex value is read as "#"-prefixed hex
                    // instead of decimal.
                    if (!colorString.startsWith("#") && !colorString.startsWith("0x")) {
                        colorString = "#" + colorString;
                    }
                    Color color = Color.decode(colorString);
                    embed.setColor(color);
                }
            } catch (NumberFormatException e) {
                // On a bad color the embed is still sent, just without a color.
                plugin.getLogger().warning(plugin.getLangManager().getMessage("plugin.error.invalid-color-format") + colorString);
            }

            if (!imageUrl.isEmpty()) {
                embed.setImage(imageUrl);
            }

            if (!channelId.isEmpty()) {
                // The lookup uses the JDA cache for the given id. A missing or unknown id reports
                // channel-not-found and sends nothing.
                TextChannel channel = event.getJDA().getTextChannelById(channelId);
                if (channel != null) {
                    channel.sendMessageEmbeds(embed.build()).queue();
                    event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.embed.sent")).queue();
                } else {
                    event.getHook().sendMessage(String.format(plugin.getLangManager().getMessage("discord.command.embed.channel-not-found"), channelId)).queue();
                }
            } else {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.embed.channel-id-not-specified")).queue();
            }
        }
    }

    /**
     * Builds the five-row "embed-modal". Its ids are read back in onModalInteraction. Only the
     * channel id is required, so the other fields may come back blank.
     */
    private Modal createEmbedModal() {
        TextInput title = TextInput.create("title-input", plugin.getLangManager().getMessage("discord.command.embed.modal-field-title"), TextInputStyle.SHORT)
                .setRequired(false)
                .setPlaceholder(plugin.getLangManager().getMessage("discord.command.embed.modal-field-title-placeholder"))
                .build();

        TextInput description = TextInput.create("description-input", plugin.getLangManager().getMessage("discord.command.embed.modal-field-description"), TextInputStyle.PARAGRAPH)
                .setRequired(false)
                .setPlaceholder(plugin.getLangManager().getMessage("discord.command.embed.modal-field-description-placeholder"))
                .build();

        TextInput color = TextInput.create("color-input", plugin.getLangManager().getMessage("discord.command.embed.modal-field-color"), TextInputStyle.SHORT)
                .setRequired(false)
                .setPlaceholder(plugin.getLangManager().getMessage("discord.command.embed.modal-field-color-placeholder"))
                .build();

        TextInput imageUrl = TextInput.create("image-url-input", plugin.getLangManager().getMessage("discord.command.embed.modal-field-image-url"), TextInputStyle.SHORT)
                .setRequired(false)
                .setPlaceholder(plugin.getLangManager().getMessage("discord.command.embed.modal-field-image-url-placeholder"))
                .build();

        TextInput channelId = TextInput.create("channel-id-input", plugin.getLangManager().getMessage("discord.command.embed.modal-field-channel-id"), TextInputStyle.SHORT)
                .setRequired(true)
                .setPlaceholder(plugin.getLangManager().getMessage("discord.command.embed.modal-field-channel-id-placeholder"))
                .build();

        return Modal.create("embed-modal", plugin.getLangManager().getMessage("discord.command.embed.modal-title"))
                .addActionRows(
                        ActionRow.of(title),
                        ActionRow.of(description),
                        ActionRow.of(color),
                        ActionRow.of(imageUrl),
                        ActionRow.of(channelId)
                )
                .build();
    }

    // Разбирает строку вида 1h, 30m, 10s в Duration
    private Duration parseDuration(String durationString) {
        // The whole string must be one number followed by one lowercase unit: "1h30m", "1H" and
        // "1.5h" all fail matches().
        Pattern pattern = Pattern.compile("(\\d+)([hms])");
        Matcher matcher = pattern.matcher(durationString);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid duration format. Example: 1h, 30m, 10s.");
        }

        long value = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2);

        switch (unit) {
            case "h":
                return Duration.ofHours(value);
            case "m":
                return Duration.ofMinutes(value);
            case "s":
                return Duration.ofSeconds(value);
            default:
                throw new IllegalArgumentException("Unknown duration unit: " + unit);
        }
    }

    // Разбирает строку вида 1h, 30m, 10s в миллисекунды
    private long parseDurationToMillis(String durationString) {
        Pattern pattern = Pattern.compile("(\\d+)([hms])");
        Matcher matcher = pattern.matcher(durationString);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid duration format. Example: 1h, 30m, 10s.");
        }

        // Digits too large for a long throw NumberFormatException, which callers catch as
        // IllegalArgumentException.
        long value = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2);

        switch (unit) {
            case "h":
                return TimeUnit.HOURS.toMillis(value);
            case "m":
                return TimeUnit.MINUTES.toMillis(value);
            case "s":
                return TimeUnit.SECONDS.toMillis(value);
            default:
                throw new IllegalArgumentException("Unknown duration unit: " + unit);
        }
    }

    /**
     * Shows only the largest whole unit, truncating the rest: 90 s becomes "1" plus the minutes
     * word, and 5400 s becomes "1" plus the hours word. The word does not change for singular or
     * plural.
     */
    private String formatDuration(Duration duration) {
        long seconds = duration.getSeconds();
        if (seconds < 60) {
            return seconds + " " + plugin.getLangManager().getMessage("duration.seconds");
        } else if (seconds < 3600) {
            return (seconds / 60) + " " + plugin.getLangManager().getMessage("duration.minutes");
        } else {
            return (seconds / 3600) + " " + plugin.getLangManager().getMessage("duration.hours");
        }
    }
}
