/*
 * Lets a command sender delete an embed message in Discord, or change its title or description.
 * The embed is found through an entry in the embeds configuration, stored under a unique name with
 * its messageId and channelId. onCommand re-parses the raw arguments so quoted text survives as
 * one value, then looks up the stored ids and the channel. It then hands off to handleDelete or
 * handleEdit, which start a Bukkit async task and queue JDA requests, so results reach the sender
 * later through callbacks. The embeds configuration is shared with the plugin, which writes it to
 * disk through saveEmbedsFile whenever an entry is dropped.
 */
package melmelio.ru.voteevent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class ZEmbedManageCommand implements CommandExecutor {

    private final VoteEventPlugin plugin;
    private final JDA jda;
    /**
     * Keyed by unique name, each entry holds messageId and channelId strings, and entries are
     * removed here when their channel or message no longer exists.
     */
    private final FileConfiguration embedsConfig;

    public ZEmbedManageCommand(VoteEventPlugin plugin, JDA jda, FileConfiguration embedsConfig) {
        this.plugin = plugin;
        this.jda = jda;
        this.embedsConfig = embedsConfig;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are checked against the permission, so the console and other non-player
        // senders always pass.
        if (sender instanceof Player && !sender.hasPermission("melmelio.zembed_manage")) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zembed-manage.no-permission"));
            return true;
        }

        // Собираем все аргументы в одну строку
        StringBuilder fullCommand = new StringBuilder();
        // Bukkit splits input on spaces, so the words are glued back together before
        // parseArguments regroups them by quotes.
        for (String arg : args) {
            fullCommand.append(arg).append(" ");
        }

        // Парсим аргументы с учетом кавычек
        List<String> parsedArgs = parseArguments(fullCommand.toString().trim());

        // At least an action and a unique name are needed, for example delete promo.
        if (parsedArgs.size() < 2) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zembed-manage.invalid-usage"));
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zembed-manage.actions-list"));
            return true;
        }

        // The action is lower-cased so DELETE and delete match, while the unique name is used
        // exactly as typed.
        String action = parsedArgs.get(0).toLowerCase();
        String uniqueName = parsedArgs.get(1);

        // getString returns null for a missing key, so an unknown name or an entry lacking either
        // id is reported as not found.
        String messageId = embedsConfig.getString(uniqueName + ".messageId");
        String channelId = embedsConfig.getString(uniqueName + ".channelId");

        if (messageId == null || channelId == null) {
            sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.not-found"), uniqueName));
            return true;
        }

        TextChannel channel = jda.getTextChannelById(channelId);
        // A channel the bot cannot see is treated as gone: the whole entry is removed and the file
        // saved, so later calls with this name stop at the not-found check.
        if (channel == null) {
            sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.channel-not-found-and-deleted"), channelId));
            embedsConfig.set(uniqueName, null);
            plugin.saveEmbedsFile();
            return true;
        }

        // --- Обработка действий ---
        switch (action) {
            case "delete":
                handleDelete(sender, uniqueName, channel, messageId);
                break;

            case "edit_title":
            case "edit_description":
                // The new value is the third parsed argument and must be quoted to contain spaces.
                // JDA refuses an empty title, so "" counts as no value for edit_title.
                if (parsedArgs.size() < 3 || (action.equals("edit_title") && parsedArgs.get(2).isEmpty())) {
                    sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zembed-manage.edit-value-required"));
                    return true;
                }
                // For edit_description an empty quoted value is accepted and passed on; only
                // edit_title rejects it.
                String newValue = parsedArgs.get(2);
                handleEdit(sender, uniqueName, channel, messageId, action, newValue);
                break;

            default:
                sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zembed-manage.unknown-action"));
                break;
        }
        return true;
    }

    /**
     * The config entry is removed only after Discord confirms the delete. A failed delete keeps
     * it, while a failure to fetch the message removes it as already gone. The callbacks run on
     * JDA threads, so the entry is removed and saved back on the server thread.
     */
    private void handleDelete(CommandSender sender, String uniqueName, TextChannel channel, String messageId) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // The message is fetched first so a missing message can be told apart from a
                // delete that Discord refused.
                channel.retrieveMessageById(messageId).queue(message -> {
                    message.delete().queue(success -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                        embedsConfig.set(uniqueName, null);
                        plugin.saveEmbedsFile();
                        sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.delete.success"), uniqueName));
                    }), failure -> {
                        // The entry is kept here, so the same delete can be tried again.
                        sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.delete.error"), failure.getMessage()));
                    });
                }, failure -> {
                    sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.delete.not-found-and-deleted"), messageId));
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        embedsConfig.set(uniqueName, null);
                        plugin.saveEmbedsFile();
                    });
                });
            } catch (Exception e) {
                // Catches only what is thrown while queuing the request; failures of the request
                // itself arrive in the failure callbacks above.
                sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.delete.unexpected-error"), e.getMessage()));
                plugin.getLogger().log(Level.SEVERE, "Ошибка при удалении embed-сообщения", e);
            }
        });
    }

    /**
     * Rebuilds the first embed of the stored message with one field replaced and edits the message
     * in place. The config entry is never changed here, even when the message cannot be found.
     */
    private void handleEdit(CommandSender sender, String uniqueName, TextChannel channel, String messageId, String action, String newValue) {
        String finalNewValue = newValue;
        // Placeholders are resolved only when PlaceholderAPI is loaded and the sender is a player;
        // console input is used as typed.
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null && sender instanceof Player) {
            finalNewValue = PlaceholderAPI.setPlaceholders((Player) sender, newValue);
        }

        // A second final variable is needed because finalNewValue is reassigned, so the lambda
        // cannot capture it.
        final String finalResolvedNewValue = finalNewValue;

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                channel.retrieveMessageById(messageId).queue(message -> {
                    // Messages with no embed, such as plain text, are refused rather than given a
                    // new embed.
                    if (message.getEmbeds().isEmpty()) {
                        sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.edit.not-an-embed"), messageId));
                        return;
                    }

                    // Only the first embed is copied, and editMessageEmbeds sets the message's
                    // embeds to just this rebuilt one.
                    EmbedBuilder embedBuilder = new EmbedBuilder(message.getEmbeds().get(0));

                    switch (action) {
                        case "edit_title":
                            embedBuilder.setTitle(finalResolvedNewValue);
                            break;
                        case "edit_description":
                            // The two characters backslash and n typed in chat become a real line
                            // break, so Line1\nLine2 shows as two lines.
                            embedBuilder.setDescription(finalResolvedNewValue.replace("\\n", "\n"));
                            break;
                    }

                    message.editMessageEmbeds(embedBuilder.build()).queue(
                            success -> sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.edit.success"), uniqueName)),
                            failure -> sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.edit.error"), failure.getMessage()))
                    );
                }, failure -> {
                    sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.edit.not-found"), messageId));
                });
            } catch (Exception e) {
                sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed-manage.edit.unexpected-error"), e.getMessage()));
                plugin.getLogger().log(Level.SEVERE, "Ошибка при изменении embed-сообщения", e);
            }
        });
    }

    // ВСПОМОГАТЕЛЬНЫЙ МЕТОД ДЛЯ НАДЕЖНОГО ПАРСИНГА АРГУМЕНТОВ
    private List<String> parseArguments(String commandString) {
        List<String> parsed = new ArrayList<>();
        // Each match is either a quoted run, whose text without the quotes lands in group 1, or a
        // run of non-space characters in group 2. For example, edit_title promo "Big sale" gives
        // edit_title, promo and Big sale. A pair of empty quotes gives an empty string, and a
        // quote with no closing partner stays part of a plain token.
        Pattern pattern = Pattern.compile("\"([^\"]*)\"|([^\\s]+)");
        Matcher matcher = pattern.matcher(commandString);

        while (matcher.find()) {
            if (matcher.group(1) != null) { // Аргумент в кавычках
                parsed.add(matcher.group(1));
            } else { // Обычный аргумент
                parsed.add(matcher.group(2));
            }
        }
        return parsed;
    }
}
