/*
 * Builds an embed from a modal's five text fields and posts it to the channel whose id was typed
 * in. The reply is deferred as ephemeral, so every notice goes only to the submitting user through
 * the hook. Title, description, colour and image are each applied only when filled in, and the
 * channel id decides where the embed goes.
 */
package melmelio.ru.voteevent;

import java.awt.Color;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;

public class EmbedModalHandler {

    private final VoteEventPlugin plugin;

    public EmbedModalHandler(VoteEventPlugin plugin) {
        this.plugin = plugin;
    }

    public void handleEmbedModal(ModalInteractionEvent event) {
        event.deferReply().setEphemeral(true).queue();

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

        // A colour without a prefix gets "#": "ff8800" becomes "#ff8800" and decodes to RGB
        // 255,136,0. A value Color.decode rejects is only logged, and the embed is still sent
        // without a colour.
        try {
            if (!colorString.isEmpty()) {
                if (!colorString.startsWith("#") && !colorString.startsWith("0x")) {
                    colorString = "#" + colorString;
                }

                Color color = Color.decode(colorString);
                embed.setColor(color);
            }
        } catch (NumberFormatException e) {
            plugin.getLogger().warning(plugin.getLangManager().getMessage("plugin.error.invalid-color-format") + colorString);
        }

        if (!imageUrl.isEmpty()) {
            try {
                embed.setImage(imageUrl);
            } catch (IllegalArgumentException e) {
                // Only http(s) and attachment:// links are taken; nothing is sent for another one.
                event.getHook().sendMessage(String.format(plugin.getLangManager().getMessage("discord.command.embed.invalid-image"), imageUrl)).queue();
                return;
            }
        }

        // An empty channel id sends nothing; the user only gets a notice. An id that is no number
        // is reported as not found.
        if (!channelId.isEmpty()) {
            TextChannel channel = channelId.matches("\\d+") ? event.getJDA().getTextChannelById(channelId) : null;

            // When the channel exists but the embed has no content, the user gets a notice
            // instead, since an empty embed cannot be built.
            if (channel != null && embed.isEmpty()) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.embed.empty")).queue();
            } else if (channel != null) {
                // The send is only queued, so the "sent" notice follows at once and does not wait
                // for the send to succeed.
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
