/*
 * Runs a timed yes/no vote in a Discord text channel from a slash command and, if the vote passes,
 * runs a console command on this Bukkit server or queues it for another server. handleZEventPoll
 * validates the options, posts an embed with two reactions, then schedules two tasks: a repeating
 * one that rewrites the footer countdown, and a one-shot one that stops the countdown, counts
 * votes and calls dispatchCommand. parseDuration turns the duration option into a Duration, and
 * formatDuration turns it back into text. Discord calls are queued asynchronously, so most of the
 * work happens inside their callbacks.
 */
package melmelio.ru.voteevent;

import java.awt.Color;
import java.time.Duration;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.unions.GuildChannelUnion;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;

import org.bukkit.scheduler.BukkitTask;

public class ZEventPollHandler {
    private final VoteEventPlugin plugin;

    public ZEventPollHandler(VoteEventPlugin plugin) {
        this.plugin = plugin;
    }

    public void handleZEventPoll(SlashCommandInteractionEvent event, String route) {
        // The reply is deferred as ephemeral first, so every later answer, including each error
        // reply below, goes through the interaction hook and only the invoker sees it.
        event.deferReply(true).queue();

        if (!event.isFromGuild()) {
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.not-in-guild")).queue();
            return;
        }
        Guild guild = event.getGuild();
        if (guild == null) {
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.guild-not-found")).queue();
            return;
        }

        // The title, command and duration options are treated as required: if one is absent,
        // requireNonNull throws NullPointerException instead of replying.
        String title = Objects.requireNonNull(event.getOption("title", OptionMapping::getAsString));
        String commandToExecute = Objects.requireNonNull(event.getOption("command", OptionMapping::getAsString));
        String durationString = Objects.requireNonNull(event.getOption("duration", OptionMapping::getAsString));
        OptionMapping channelOption = event.getOption("channel");

        if (channelOption == null) {
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.channel-not-specified")).queue();
            return;
        }
        GuildChannelUnion genericChannel = channelOption.getAsChannel();
        // Only plain text channels are accepted; other channel types get an error reply, which
        // also makes the cast below valid.
        if (genericChannel.getType() != ChannelType.TEXT) {
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.invalid-channel-type")).queue();
            return;
        }
        TextChannel textChannel = (TextChannel) genericChannel;

        long durationMillis;
        try {
            // A digit string too long for parseLong throws NumberFormatException, which is an
            // IllegalArgumentException, so it lands in the format-error branch; "0s" parses but is
            // rejected here as non-positive.
            durationMillis = parseDurationToMillis(durationString);
            if (durationMillis <= 0) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.duration-must-be-positive")).queue();
                return;
            }
        } catch (IllegalArgumentException e) {
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.invalid-duration-format")).queue();
            return;
        }

        // Yellow stays the colour when embed-color is unset, empty or cannot be parsed.
        Color embedColor = Color.YELLOW;
        try {
            String colorString = plugin.getConfig().getString("embed-color");
            if (colorString != null && !colorString.isEmpty()) {
                // A bare hex value gets a "#" prefix so Color.decode reads it as hex, e.g.
                // "FF8800" becomes "#FF8800"; values already starting with "#" or "0x" pass
                // unchanged.
                if (!colorString.startsWith("#") && !colorString.startsWith("0x")) {
                    colorString = "#" + colorString;
                }
                embedColor = Color.decode(colorString);
            }
        } catch (NumberFormatException e) {
            plugin.getLogger().warning(plugin.getLangManager().getMessage("plugin.error.invalid-color-format"));
        }

        // endTime is fixed before the embed is sent, so the countdown measures from when the
        // command was handled, not from when the message was delivered.
        final long endTime = System.currentTimeMillis() + durationMillis;

        EmbedBuilder initialEmbed = new EmbedBuilder();
        initialEmbed.setTitle(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-title"), title));
        initialEmbed.setDescription(plugin.getLangManager().getMessage("discord.command.zevent.embed-description"));
        initialEmbed.setColor(embedColor);
        // The footer shows whole seconds, truncated, e.g. a 90s poll starts at 90.
        initialEmbed.setFooter(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-timer"), durationMillis / 1000L));

        // Everything in the first callback runs only once Discord confirms the message; on
        // failure, the second callback reports to the invoker and logs instead.
        textChannel.sendMessageEmbeds(initialEmbed.build()).queue(message -> {
            message.addReaction(Emoji.fromUnicode("\u2705")).queue();
            message.addReaction(Emoji.fromUnicode("\u274c")).queue();

            event.getHook().sendMessage(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-creation-success"),
                    title, textChannel.getAsMention(), formatDuration(Duration.ofMillis(durationMillis)))).queue();

            // Runs every 20 ticks (about once a second), starting at once and off the main thread.
            // Each run copies initialEmbed and replaces only its footer, so title, colour and
            // description stay as first sent. After endTime it skips editing until it is
            // cancelled.
            BukkitTask taskTimer = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                long timeLeft = endTime - System.currentTimeMillis();
                if (timeLeft > 0) {
                    long secondsLeft = timeLeft / 1000L;
                    EmbedBuilder updateEmbed = new EmbedBuilder(initialEmbed);
                    updateEmbed.setFooter(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-timer"), secondsLeft));
                    message.editMessageEmbeds(updateEmbed.build()).queue();
                }
            }, 0L, 20L);

            // The delay converts milliseconds to ticks at 50 ms per tick, e.g. 30m = 1,800,000 ms
            // gives 36,000 ticks; the countdown is cancelled first so it cannot overwrite the
            // result embed.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                taskTimer.cancel();
                // One request lists at most 100 users, so every page is fetched before counting.
                message.retrieveReactionUsers(Emoji.fromUnicode("\u2705")).takeWhileAsync(user -> true).thenAccept(yesUsers ->
                        message.retrieveReactionUsers(Emoji.fromUnicode("\u274c")).takeWhileAsync(user -> true).thenAccept(noUsers -> {
                            // Bot reactions, including the two seed reactions this bot added, are
                            // left out of both counts.
                            long yesVotes = yesUsers.stream().filter(u -> !u.isBot()).count();
                            long noVotes = noUsers.stream().filter(u -> !u.isBot()).count();

                            EmbedBuilder finalEmbed = new EmbedBuilder(initialEmbed);
                            finalEmbed.setDescription(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-results"), yesVotes, noVotes));
                            finalEmbed.setFooter(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-finished"));
                            message.editMessageEmbeds(finalEmbed.build()).queue();

                            // A tie counts as a failed vote, e.g. 3 yes against 3 no sends the
                            // failure message and runs nothing.
                            if (yesVotes > noVotes) {
                                dispatchCommand(commandToExecute, route, textChannel);
                            } else {
                                textChannel.sendMessage(plugin.getLangManager().getMessage("minecraft.general.command-failed")).queue();
                            }
                        })
                );
            }, durationMillis / 50);

        }, failure -> {
            event.getHook().sendMessage(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-creation-error"), failure.getMessage())).queue();
            plugin.getLogger().severe("Ошибка при создании Discord Embed-голосования: " + failure.getMessage());
            failure.printStackTrace();
        });
    }

    /**
     * A null or empty route, or one equal to this server's name ignoring case, runs the command
     * here. runTask moves the dispatch onto the main server thread, because this is reached from a
     * JDA callback thread. Any other route is handed to the cross-server queue, and a message is
     * sent instead when the plugin has no queue.
     */
    private void dispatchCommand(String command, String route, TextChannel textChannel) {
        if (route == null || route.isEmpty() || route.equalsIgnoreCase(plugin.getServerName())) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
                textChannel.sendMessage(plugin.getLangManager().getMessage("minecraft.general.command-executed")).queue();
            });
        } else {
            CrossServerCommandQueue queue = plugin.getCrossServerCommandQueue();
            if (queue != null) {
                queue.enqueue(route, command);
                textChannel.sendMessage("Команда поставлена в очередь для сервера `" + route + "`.").queue();
            } else {
                textChannel.sendMessage("Невозможно поставить в очередь: MySQL не настроен.").queue();
            }
        }
    }

    /**
     * The whole string must be one number followed by one unit letter: "30m" gives 30 minutes,
     * while "1h30m", "1.5h" or "30 m" throw IllegalArgumentException.
     */
    private Duration parseDuration(String durationString) {
        Pattern pattern = Pattern.compile("(\\d+)([hms])");
        Matcher matcher = pattern.matcher(durationString);
        if (matcher.matches()) {
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);
            return switch (unit) {
                case "h" -> Duration.ofHours(value);
                case "m" -> Duration.ofMinutes(value);
                case "s" -> Duration.ofSeconds(value);
                default -> throw new IllegalArgumentException("Unknown duration unit: " + unit);
            };
        }
        throw new IllegalArgumentException("Invalid duration format. Example: 1h, 30m, 10s.");
    }

    private long parseDurationToMillis(String durationString) {
        return parseDuration(durationString).toMillis();
    }

    /**
     * Picks a single unit and truncates, e.g. 45s gives 45 seconds, 90s gives 1 minute and 5400s
     * gives 1 hour, with the unit word taken from the language file.
     */
    private String formatDuration(Duration duration) {
        long seconds = duration.getSeconds();
        if (seconds < 60) {
            return seconds + " " + plugin.getLangManager().getMessage("duration.seconds");
        } else if (seconds < 3600) {
            return seconds / 60 + " " + plugin.getLangManager().getMessage("duration.minutes");
        } else {
            return seconds / 3600 + " " + plugin.getLangManager().getMessage("duration.hours");
        }
    }
}
