/*
 * Handles button presses for the embed builder. A press from a member without the embed-creator
 * role, or with no member at all (outside a guild), gets an ephemeral permission-denied reply
 * visible only to the presser. For the button with ID open-embed-modal, the handler answers with a
 * five-field modal; that button is posted by the message handler's !embed command. Only the
 * channel ID field is required. The modal ID embed-modal and the input IDs are the keys by which
 * the submitted values are identified.
 */
package melmelio.ru.voteevent;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;
import net.dv8tion.jda.api.interactions.modals.Modal;

import melmelio.ru.voteevent.customcommands.CustomCommandManager;

public class DiscordButtonHandler {

    private final VoteEventPlugin plugin;
    private final LinkManager linkManager;
    private final LinkingSessionManager sessionManager;
    private final CustomCommandManager commandManager;

    public DiscordButtonHandler(VoteEventPlugin plugin, LinkManager linkManager, LinkingSessionManager sessionManager, CustomCommandManager commandManager) {
        this.plugin = plugin;
        this.linkManager = linkManager;
        this.sessionManager = sessionManager;
        this.commandManager = commandManager;
    }

    public void onButtonInteraction(ButtonInteractionEvent event) {
        Member member = event.getMember();
        // The role check runs before the ID check, so the denial covers every button this handler
        // receives.
        if (member == null || !EmbedRoleChecker.hasEmbedCreatorRole(member, plugin)) {
            event.reply(plugin.getLangManager().getMessage("discord.command.zevent.permission-denied")).setEphemeral(true).queue();
            return;
        }

        // Other button IDs that pass the role check get no reply from this handler.
        if (event.getComponentId().equals("open-embed-modal")) {
            // A modal has to be the first response to an interaction, so it is sent directly
            // instead of after a deferred reply.
            event.replyModal(createEmbedModal()).queue();
        }
    }

    private Modal createEmbedModal() {
        // Labels and placeholders come from the language manager, while the field IDs stay fixed
        // so values can be read back by ID after submission.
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
                .setRequired(true) // Обязательное поле для канала
                .setPlaceholder(plugin.getLangManager().getMessage("discord.command.embed.modal-field-channel-id-placeholder"))
                .build();

        // Each input needs its own action row, giving five rows, which is the most a modal allows.
        return Modal.create("embed-modal", plugin.getLangManager().getMessage("discord.command.embed.modal-title"))
                .addActionRows(ActionRow.of(title), ActionRow.of(description), ActionRow.of(color), ActionRow.of(imageUrl), ActionRow.of(channelId))
                .build();
    }
}
