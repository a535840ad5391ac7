/*
 * Starts a timed yes/no vote in a Discord channel of the configured main guild and, if yes wins,
 * runs a console command on the server. The arguments must hold four quoted values: title,
 * command, duration such as 10m, and channel id. Once these are checked, onCommand posts an embed
 * with ✅ and ❌ reactions and refreshes its countdown footer about once a second. When the time is
 * up it counts the non-bot reactions, shows the result and dispatches the command on the server
 * thread. The command returns as soon as the post is queued, and everything afterwards happens in
 * callbacks and scheduled tasks.
 */
package melmelio.ru.voteevent;

import java.awt.Color;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.emoji.Emoji;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ZEventCommand implements CommandExecutor {

    private final VoteEventPlugin plugin;
    private final JDA jda;
    // Паттерн для поиска текста в кавычках
    private final Pattern pattern = Pattern.compile("\"([^\"]*)\"");

    public ZEventCommand(VoteEventPlugin plugin, JDA jda) {
        this.plugin = plugin;
        this.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked for every kind of sender, not only players.
        if (!sender.hasPermission("melmelio.use")) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.general.no-permission"));
            return true;
        }

        // Собираем все аргументы в одну строку
        String fullCommandString = String.join(" ", args);
        // Text outside quotes is ignored, and quoted values after the fourth are dropped;
        // "Restart" "restart" "5m" "123" fills all four slots.
        Matcher matcher = pattern.matcher(fullCommandString);

        String[] params = new String[4];
        int i = 0;

        // Ищем все подстроки в кавычках
        while (matcher.find() && i < 4) {
            params[i] = matcher.group(1); // group(1) - это текст внутри кавычек
            i++;
        }

        // Проверяем, нашли ли мы все 4 параметра
        if (i < 4) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.general.invalid-arguments"));
            return true;
        }

        String title = params[0];
        String commandToExecute = params[1];
        String timeString = params[2];
        String channelId = params[3];

        // Шаг 1. Применение плейсхолдеров
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null && sender instanceof Player) {
            Player player = (Player) sender;
            // Only the title and the command get placeholders; the duration and channel id are
            // used exactly as quoted.
            title = PlaceholderAPI.setPlaceholders(player, title);
            commandToExecute = PlaceholderAPI.setPlaceholders(player, commandToExecute);
        }

        // Шаг 2. Парсинг времени
        long durationMillis;
        try {
            // The last character is the unit and the rest the amount. "90s" gives 90 and 's', so
            // 90,000 ms, and "2h" gives 7,200,000 ms. "90" reads as 9 with unit '0' and is
            // rejected by the switch.
            char unit = timeString.charAt(timeString.length() - 1);
            int value = Integer.parseInt(timeString.substring(0, timeString.length() - 1));
            switch (unit) {
                case 's':
                    durationMillis = TimeUnit.SECONDS.toMillis(value);
                    break;
                case 'm':
                    durationMillis = TimeUnit.MINUTES.toMillis(value);
                    break;
                case 'h':
                    durationMillis = TimeUnit.HOURS.toMillis(value);
                    break;
                default:
                    sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zevent.invalid-time-format"));
                    return true;
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // An empty duration has no unit letter to read.
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zevent.invalid-time-format"));
            return true;
        }

        // Шаг 3. Поиск текстового канала
        String guildIdConfig = plugin.getConfig().getString("main-discord-guild-id");
        // A missing or empty guild id stops the command before any Discord lookup.
        if (guildIdConfig == null || guildIdConfig.isEmpty()) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zevent.guild-not-specified"));
            return true;
        }

        Guild guild = jda.getGuildById(guildIdConfig);
        if (guild == null) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zevent.guild-not-found"));
            return true;
        }

        // The channel is looked up only in the configured main guild, so an id from another guild,
        // or one that is no number, is reported as not found.
        TextChannel textChannel = channelId.matches("\\d+") ? guild.getTextChannelById(channelId) : null;
        if (textChannel == null) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zevent.channel-not-found"));
            return true;
        }

        // Шаг 4. Подготовка и отправка сообщения
        Color embedColor = Color.YELLOW;
        try {
            String colorString = plugin.getConfig().getString("embed-color");
            if (colorString != null && !colorString.isEmpty()) {
                // A bare hex value gets a leading # so Color.decode reads it as hex: FFAA00
                // becomes #FFAA00.
                if (!colorString.startsWith("#") && !colorString.startsWith("0x")) {
                    colorString = "#" + colorString;
                }
                embedColor = Color.decode(colorString);
            }
        } catch (NumberFormatException e) {
            plugin.getLogger().warning(plugin.getLangManager().getMessage("plugin.error.invalid-color-format"));
        }

        // The deadline is fixed now, before the message is sent, so time spent waiting for Discord
        // counts against the vote.
        final long endTime = System.currentTimeMillis() + durationMillis;
        final String finalCommandToExecute = commandToExecute;

        EmbedBuilder initialEmbed = new EmbedBuilder();
        initialEmbed.setTitle(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-title"), title));
        initialEmbed.setDescription(plugin.getLangManager().getMessage("discord.command.zevent.embed-description"));
        initialEmbed.setColor(embedColor);
        // The footer shows whole seconds: 90,000 ms shows 90.
        initialEmbed.setFooter(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-timer"), durationMillis / 1000));

        // The vote only starts once Discord accepts the message; if sending fails, no timer or end
        // task is scheduled.
        textChannel.sendMessageEmbeds(initialEmbed.build()).queue(message -> {
            message.addReaction(Emoji.fromUnicode("✅")).queue();
            message.addReaction(Emoji.fromUnicode("❌")).queue();

            // Runs at once and then every 20 ticks, about one second, editing the footer with the
            // seconds left. Once the deadline passes it does nothing until the end task cancels
            // it.
            BukkitTask timerTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                long timeLeft = endTime - System.currentTimeMillis();
                if (timeLeft > 0) {
                    long secondsLeft = timeLeft / 1000;
                    // Each update starts from initialEmbed, so only the footer changes.
                    EmbedBuilder updateEmbed = new EmbedBuilder(initialEmbed);
                    updateEmbed.setFooter(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-timer"), secondsLeft));
                    message.editMessageEmbeds(updateEmbed.build()).queue();
                }
            }, 0L, 20L);

            // A tick is 50 ms, so the delay is durationMillis / 50: 5m is 300,000 ms, or 6,000
            // ticks.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                timerTask.cancel();
                // One request lists at most 100 users, so every page is fetched before counting.
                message.retrieveReactionUsers(Emoji.fromUnicode("✅")).takeWhileAsync(user -> true).thenAccept(yesUsers -> {
                    message.retrieveReactionUsers(Emoji.fromUnicode("❌")).takeWhileAsync(user -> true).thenAccept(noUsers -> {
                        // Bot reactions, including the two the bot added above, are left out of
                        // both counts.
                        long yesVotes = yesUsers.stream().filter(user -> !user.isBot()).count();
                        long noVotes = noUsers.stream().filter(user -> !user.isBot()).count();

                        EmbedBuilder finalEmbed = new EmbedBuilder(initialEmbed);
                        finalEmbed.setDescription(String.format(plugin.getLangManager().getMessage("discord.command.zevent.embed-results"), yesVotes, noVotes));
                        finalEmbed.setFooter(plugin.getLangManager().getMessage("discord.command.zevent.embed-footer-finished"));
                        message.editMessageEmbeds(finalEmbed.build()).queue();

                        // Yes needs a strict majority; a tie, including 0 to 0, counts as failed.
                        if (yesVotes > noVotes) {
                            // The command is dispatched as the console through runTask, so it runs
                            // on the server thread.
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), finalCommandToExecute);
                                sender.sendMessage(plugin.getLangManager().getMessage("minecraft.general.command-executed"));
                            });
                        } else {
                            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.general.command-failed"));
                        }
                    });
                });
            }, durationMillis / 50);
        });

        // Sent right after queuing, before Discord has confirmed the post.
        sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zevent.vote-started").replace("%channel%", textChannel.getName()));
        return true;
    }
}
