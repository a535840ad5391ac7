/*
 * Handles the command that posts a one-off Discord embed to a text channel and records it by name
 * in embeds.yml. The arguments are rejoined and re-split by parseArguments so quoted text can hold
 * spaces, then read by position. For players they are filled through PlaceholderAPI, and the name
 * and channel are checked first. The embed is built on the calling thread and sent asynchronously.
 * The message and channel ids are stored under the name only after Discord confirms the send.
 */
package melmelio.ru.voteevent;

import java.awt.Color;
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
import org.bukkit.entity.Player;

public class ZEmbedCommand implements CommandExecutor {

    private final VoteEventPlugin plugin;
    private final JDA jda;

    public ZEmbedCommand(VoteEventPlugin plugin, JDA jda) {
        this.plugin = plugin;
        this.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players are checked for the permission; the console and other senders pass.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!player.hasPermission("nexorvane.zembed")) {
                sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zembed.no-permission")); // Используем LangManager
                return true;
            }
        }

        // Сборка всех аргументов в одну строку для парсинга с кавычками
        StringBuilder fullCommand = new StringBuilder();
        // The arguments are rejoined because Bukkit splits on every space, which breaks quoted
        // text apart.
        for (String arg : args) {
            fullCommand.append(arg).append(" ");
        }
        // Example: promo "Big news" "Line one\nLine two" 123 gives four arguments: promo, Big
        // news, Line one\nLine two and 123.
        List<String> parsedArgs = parseArguments(fullCommand.toString().trim());

        // Name, title, description and channel id are required; anything after them is optional.
        if (parsedArgs.size() < 4) {
            sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zembed.invalid-arguments")); // Используем LangManager
            return true;
        }

        String uniqueName = parsedArgs.get(0);
        String title = parsedArgs.get(1);
        String description = parsedArgs.get(2);
        String channelIdString = parsedArgs.get(3);
        // The optional slots are positional. To give a footer without an image or thumbnail, the
        // user passes "" for each; empty values are skipped when the embed is built.
        String imageUrl = parsedArgs.size() > 4 ? parsedArgs.get(4) : null;
        String thumbnailUrl = parsedArgs.size() > 5 ? parsedArgs.get(5) : null;
        String footerText = parsedArgs.size() > 6 ? parsedArgs.get(6) : null;
        String footerIconUrl = parsedArgs.size() > 7 ? parsedArgs.get(7) : null;

        // Использование PlaceholderAPI, если плагин загружен и отправитель - Player
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The name and channel id are never run through PlaceholderAPI, and neither is
            // anything sent from the console.
            if (sender instanceof Player) {
                Player player = (Player) sender;
                title = PlaceholderAPI.setPlaceholders(player, title);
                description = PlaceholderAPI.setPlaceholders(player, description);
                if (imageUrl != null) {
                    imageUrl = PlaceholderAPI.setPlaceholders(player, imageUrl);
                }
                if (thumbnailUrl != null) {
                    thumbnailUrl = PlaceholderAPI.setPlaceholders(player, thumbnailUrl);
                }
                if (footerText != null) {
                    footerText = PlaceholderAPI.setPlaceholders(player, footerText);
                }
                if (footerIconUrl != null) {
                    footerIconUrl = PlaceholderAPI.setPlaceholders(player, footerIconUrl);
                }
            }
        }


        // The name becomes the key of the saved record. In Bukkit config a dot is a path
        // separator, so the name a.b is checked and stored under section a.
        if (plugin.getEmbedsConfig().contains(uniqueName)) {
            sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed.already-exists"), uniqueName)); // Используем LangManager
            return true;
        }

        // An id that is no number is reported as not found.
        TextChannel channel = channelIdString.matches("\\d+") ? jda.getTextChannelById(channelIdString) : null;
        // The channel is also null when it is not in JDA's cache or is not a text channel.
        if (channel == null) {
            sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed.channel-not-found"), channelIdString)); // Используем LangManager
            plugin.getLogger().warning("Could not find Discord channel with ID: " + channelIdString);
            return true;
        }

        EmbedBuilder embedBuilder = new EmbedBuilder();
        // An empty quoted title leaves the embed without one; JDA refuses an empty title.
        embedBuilder.setTitle(title.isEmpty() ? null : title);
        // Only the description turns a typed \n into a line break; the title keeps it as typed.
        embedBuilder.setDescription(description.replace("\\n", "\n"));

        try {
            String colorString = plugin.getConfig().getString("embed-color");
            if (colorString != null && !colorString.isEmpty()) {
                // A bare hex value gets a hash: ff8800 becomes #ff8800 and decodes to RGB
                // 255,136,0. A value starting with 0x is decoded as given.
                if (!colorString.startsWith("#") && !colorString.startsWith("0x")) {
                    colorString = "#" + colorString;
                }
                Color embedColor = Color.decode(colorString);
                embedBuilder.setColor(embedColor);
            }
        } catch (NumberFormatException e) {
            // A bad color only logs a warning, and the embed is still sent without a color.
            plugin.getLogger().warning(plugin.getLangManager().getMessage("plugin.error.invalid-color-format")); // Используем LangManager
        }

        try {
            if (imageUrl != null && !imageUrl.isEmpty()) {
                embedBuilder.setImage(imageUrl);
            }
            if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                embedBuilder.setThumbnail(thumbnailUrl);
            }
            if (footerText != null && !footerText.isEmpty()) {
                // The icon is used only together with footer text; an icon given alone is dropped.
                if (footerIconUrl != null && !footerIconUrl.isEmpty()) {
                    embedBuilder.setFooter(footerText, footerIconUrl);
                } else {
                    embedBuilder.setFooter(footerText);
                }
            }
        } catch (IllegalArgumentException e) {
            // A link that is not http(s) or attachment:// is refused, and nothing is sent.
            sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed.send-error"), e.getMessage()));
            return true;
        }

        // Sending is queued off the server thread. The success and failure callbacks run on JDA
        // threads, so embeds.yml is changed and saved back on the main thread, where the other
        // commands read and write it.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                channel.sendMessageEmbeds(embedBuilder.build()).queue(
                        success -> {
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                // The channel id is stored exactly as typed, next to the id of the
                                // new message.
                                plugin.getEmbedsConfig().set(uniqueName + ".messageId", success.getId());
                                plugin.getEmbedsConfig().set(uniqueName + ".channelId", channelIdString);
                                plugin.saveEmbedsFile();
                                sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed.send-success"), uniqueName)); // Используем LangManager
                            });
                        },
                        failure -> {
                            // Nothing is written to embeds.yml on failure, so the name stays free
                            // for another try.
                            sender.sendMessage(String.format(plugin.getLangManager().getMessage("minecraft.zembed.send-error"), failure.getMessage())); // Используем LangManager
                            plugin.getLogger().log(Level.SEVERE, "Failed to send embed message", failure);
                        }
                );
            } catch (Exception e) {
                sender.sendMessage(plugin.getLangManager().getMessage("minecraft.zembed.unexpected-error")); // Используем LangManager
                plugin.getLogger().log(Level.SEVERE, "Unexpected error when sending embed", e);
            }
        });

        // Always true, so Bukkit never shows the plugin.yml usage text, even for bad input.
        return true;
    }

    // Вспомогательный метод для парсинга аргументов, поддерживающий кавычки
    private List<String> parseArguments(String commandString) {
        List<String> parsed = new ArrayList<>();
        // A quoted run becomes one argument without its quotes, and "" yields an empty argument.
        // Any other run of non-space characters is one argument. An unclosed quote cannot match
        // the first branch, so "abc stays one argument with the quote mark in it.
        Pattern pattern = Pattern.compile("\"([^\"]*)\"|([^\\s]+)"); // Matches words separated by space, or content within quotes
        Matcher matcher = pattern.matcher(commandString);
        while (matcher.find()) {
            if (matcher.group(1) != null) { // Content within quotes
                parsed.add(matcher.group(1));
            } else { // Non-quoted word
                parsed.add(matcher.group(2));
            }
        }
        return parsed;
    }
}
