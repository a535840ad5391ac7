/*
 * Routes Discord events to the code that answers them. Messages and buttons go to handlers built
 * in the constructor. Slash commands are split four ways: /zevent and /zcc need the embed creator
 * role, /link and /unlink are answered here, and any other name goes to the slash command manager.
 * Modal submits need the same role, and then either go to the embed handler or create a custom
 * command. Most replies are deferred as visible only to the sender and then sent through the hook.
 * Changes to the custom command map and reloads run later on the Bukkit server thread through the
 * scheduler.
 */
package melmelio.ru.voteevent;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;
import net.dv8tion.jda.api.interactions.modals.Modal;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import melmelio.ru.voteevent.customcommands.CustomCommand;
import melmelio.ru.voteevent.customcommands.CustomCommandManager;
import melmelio.ru.voteevent.template.TemplateContext;

/**
 * Receives every Discord event and hands it to the class that covers it: messages, buttons, the
 * embed modal, the /zevent vote and custom slash commands. The /link and /unlink slash commands
 * and the /zcc subcommands are answered here.
 */
public class DiscordCommandListener extends ListenerAdapter {

    private final VoteEventPlugin plugin;
    private final LinkManager linkManager;
    /**
     * Holds one-time codes that map to player UUIDs. A code is removed when linking succeeds or
     * the accounts are already linked to each other. It stays valid when the conflict is with a
     * different account.
     */
    private final LinkingSessionManager sessionManager;
    private final CustomCommandManager customCommandManager;
    private final DiscordMessageHandler messageHandler;
    private final DiscordButtonHandler buttonHandler;
    private final EmbedModalHandler embedModalHandler;
    private final ZEventPollHandler zEventPollHandler;
    private final DiscordSlashCommandManager slashCommandManager;

    // jda is not kept: every event carries its own JDA.
    public DiscordCommandListener(VoteEventPlugin plugin, LinkManager linkManager, LinkingSessionManager sessionManager,
                                  CustomCommandManager customCommandManager, JDA jda) {
        this.plugin = plugin;
        this.linkManager = linkManager;
        this.sessionManager = sessionManager;
        this.customCommandManager = customCommandManager;
        // Both handlers get the same link, session and command manager instances as this listener,
        // so every path reads and changes one set of links, codes and commands.
        this.messageHandler = new DiscordMessageHandler(plugin, linkManager, sessionManager, customCommandManager);
        this.buttonHandler = new DiscordButtonHandler(plugin, linkManager, sessionManager, customCommandManager);
        this.embedModalHandler = new EmbedModalHandler(plugin);
        this.zEventPollHandler = new ZEventPollHandler(plugin);
        this.slashCommandManager = new DiscordSlashCommandManager(plugin, customCommandManager);
    }

    /**
     * Returns the one slash command manager built in the constructor, the same one that answers
     * unknown command names below.
     */
    public DiscordSlashCommandManager getSlashCommandManager() {
        return slashCommandManager;
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        User user = event.getUser();
        String commandName = event.getName();

        // Проверка прав для команд /zevent и /zcc
        if (commandName.equals("zevent") || commandName.equals("zcc")) {
            // A null member (outside a guild) never passes.
            Member member = event.getMember();
            boolean hasPermission = member != null && EmbedRoleChecker.hasEmbedCreatorRole(member, plugin);

            if (!hasPermission) {
                // The reply is deferred as ephemeral, so the denial sent through the hook is seen
                // only by the sender.
                event.deferReply(true).queue(); // Отложенный ответ
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.zevent.permission-denied")).queue();
                return;
            }
        }

        if (commandName.equals("zevent")) {
            // getOption with a resolver yields null when the route option is absent, so the poll
            // handler must accept a null route.
            zEventPollHandler.handleZEventPoll(event, event.getOption("route", OptionMapping::getAsString));

        } else if (commandName.equals("zcc")) {
            handleZcc(event);

        } else if (commandName.equals("link")) {
            event.deferReply(true).queue(); // Отложенный ответ, видим только отправителю

            // Linking is accepted only in a private channel. In a server channel the user gets the
            // not-in-DM message, and the code is left untouched.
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
            // A null result means the code is not known to the session manager, so nothing is
            // linked.
            UUID playerUuid = sessionManager.getPlayerUuidByCode(code);

            if (playerUuid == null) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.invalid-code")).queue();
                return;
            }

            // Проверка на уже привязанные аккаунты
            String existingMcUuidString = linkManager.getMinecraftUuid(user.getId());
            // The Discord user already has a link. If it points to the same player, the code is
            // consumed as already done. If it points to a different player, the link is refused
            // and the code stays usable.
            if (existingMcUuidString != null) {
                // UUID.fromString throws IllegalArgumentException if the stored string is not a
                // valid UUID.
                UUID linkedMcUuid = UUID.fromString(existingMcUuidString);
                if (linkedMcUuid.equals(playerUuid)) {
                    event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.already-linked-to-self")).queue();
                    sessionManager.removeCode(code);
                    return;
                }
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.already-linked-to-other-mc")).queue();
                return;
            }
            // This is the same check seen from the player's side: the player may already be linked
            // to this or to another Discord account.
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

            // The link is written before the code is removed, and the code is removed before the
            // success reply, so one code cannot link twice.
            linkManager.linkAccount(playerUuid, user.getId());
            sessionManager.removeCode(code);
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.link.success")).queue();

            // getPlayer returns null for an offline player. In that case the link still stands,
            // and only a warning is logged.
            Player mcPlayer = plugin.getServer().getPlayer(playerUuid);
            if (mcPlayer != null && mcPlayer.isOnline()) {
                mcPlayer.sendMessage(plugin.getLangManager().getMessage("minecraft.zlink.success").replace("%discord_tag%", user.getAsTag()));
            } else {
                // The language message is used as the String.format pattern, and the player UUID
                // fills its first placeholder.
                plugin.getLogger().warning(String.format(plugin.getLangManager().getMessage("minecraft.zlink.player-offline-warning"), playerUuid));
            }

        } else if (commandName.equals("unlink")) {
            event.deferReply(true).queue(); // Отложенный ответ, видим только отправителю

            // /unlink has the same private-channel rule as /link.
            if (event.getChannelType() != ChannelType.PRIVATE) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.unlink.not-in-dm")).queue();
                return;
            }

            String mcUuidString = linkManager.getMinecraftUuid(user.getId());
            if (mcUuidString == null) {
                event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.unlink.not-linked")).queue();
                return;
            }

            // The Minecraft UUID is looked up from the sender's Discord id, so a user can only
            // remove their own link.
            UUID mcUuid = UUID.fromString(mcUuidString);
            linkManager.unlinkAccount(mcUuid);
            event.getHook().sendMessage(plugin.getLangManager().getMessage("discord.command.unlink.success")).queue();
            Player mcPlayer = plugin.getServer().getPlayer(mcUuid);
            if (mcPlayer != null && mcPlayer.isOnline()) {
                // The in-game notice is sent only when the player is online. Unlike /link, no
                // warning is logged otherwise.
                mcPlayer.sendMessage(plugin.getLangManager().getMessage("minecraft.zunlink.success"));
            }
        } else {
            // handleSlashCommand answers only the custom commands it registered.
            slashCommandManager.handleSlashCommand(event);
        }
    }

    // Обработка текстовых сообщений: !embed на сервере, префиксные команды и /link в ЛС
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        messageHandler.onMessageReceived(event);
    }

    // Обработчик нажатий на кнопки
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        buttonHandler.onButtonInteraction(event);
    }

    // Обработчик отправки модального окна
    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        Member member = event.getMember();

        // Every modal submit is checked again here, because the role can change between opening
        // the modal and submitting it.
        if (member == null || !EmbedRoleChecker.hasEmbedCreatorRole(member, plugin)) {
            // Replies directly rather than deferring, since nothing else has answered the
            // interaction yet.
            event.reply(plugin.getLangManager().getMessage("discord.command.zevent.permission-denied")).setEphemeral(true).queue(); // Используем zevent.permission-denied
            return;
        }

        if (event.getModalId().equals("embed-modal")) {
            embedModalHandler.handleEmbedModal(event);
        } else if (event.getModalId().equals("zcc-create-modal")) {
            // The interaction is acknowledged now, because the scheduled task runs later on the
            // server thread. The result goes through the hook.
            event.deferReply(true).queue();
            // Both field ids come from createZccModal, where both fields are required. The name is
            // trimmed, and the template is kept exactly as typed.
            String name = event.getValue("zcc-name").getAsString().trim();
            String template = event.getValue("zcc-template").getAsString();
            // addCommand registers the game commands again, which belongs on the server thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The command is built from only the name and the template; the remaining
                // constructor arguments are empty or zero.
                customCommandManager.addCommand(new CustomCommand(name, template, "", 0, Collections.emptyList()));
                event.getHook().sendMessage(String.format(plugin.getLangManager().getMessage("discord.command.zcc.created"), name)).queue();
            });
        }
    }

    /**
     * The /zcc subcommands, answered only to the sender. The ones that change the command map run
     * on the server thread, because the manager registers the game commands again.
     */
    private void handleZcc(SlashCommandInteractionEvent event) {
        String sub = event.getSubcommandName();
        if ("create".equals(sub)) {
            // A modal must be the first answer to an interaction, so this one is not deferred.
            event.replyModal(createZccModal()).queue();
            return;
        }
        event.deferReply(true).queue();
        LangManager lang = plugin.getLangManager();
        // For list and reload there is no name option, so name is null and is not used.
        String name = event.getOption("name", OptionMapping::getAsString);
        // run and remove need an existing command. For example, /zcc remove foo with no command
        // foo replies not-found and schedules nothing.
        if (("run".equals(sub) || "remove".equals(sub)) && customCommandManager.getCommand(name) == null) {
            event.getHook().sendMessage(String.format(lang.getMessage("discord.command.zcc.not-found"), name)).queue();
            return;
        }
        switch (sub) {
            case "list" -> {
                List<String> names = customCommandManager.listCommands();
                // An empty map gets its own message instead of a list joined from zero names.
                event.getHook().sendMessage(names.isEmpty() ? lang.getMessage("discord.command.zcc.list-empty")
                        : String.format(lang.getMessage("discord.command.zcc.list"), String.join(", ", names))).queue();
            }
            // run is not scheduled. It executes on the JDA event thread with the deferred hook.
            case "run" -> runZcc(event, name);
            case "remove" -> Bukkit.getScheduler().runTask(plugin, () -> {
                // The confirmation is sent inside the task, so it arrives only after the removal
                // has happened on the server thread.
                customCommandManager.removeCommand(name);
                event.getHook().sendMessage(String.format(lang.getMessage("discord.command.zcc.removed"), name)).queue();
            });
            case "reload" -> Bukkit.getScheduler().runTask(plugin, () -> {
                // load runs on the server thread, and the reloaded message follows it in the same
                // task.
                customCommandManager.load();
                event.getHook().sendMessage(lang.getMessage("discord.command.zcc.reloaded")).queue();
            });
            default -> { }
        }
    }

    // Runs a custom command for the sender, filling the mention variables from the user option the
    // way DiscordMessageHandler fills them from a mention in a prefix command.
    private void runZcc(SlashCommandInteractionEvent event, String name) {
        String argLine = event.getOption("args", "", OptionMapping::getAsString).trim();
        // Splits on runs of whitespace, so "a  b c" gives ["a","b","c"]. An empty line gives a
        // zero-length array instead of the single empty string that split would return.
        String[] args = argLine.isEmpty() ? new String[0] : argLine.split("\\s+");
        // The engine context is shared, so a mention from an earlier command is cleared first.
        TemplateContext context = customCommandManager.getEngine().getContext();
        context.setVariable("_mentioned_user_id", null);
        context.setVariable("_mentioned_user_name", null);
        OptionMapping userOption = event.getOption("user");
        if (userOption != null) {
            User mentioned = userOption.getAsUser();
            Member mentionedMember = userOption.getAsMember();
            context.setVariable("_mentioned_user_id", mentioned.getId());
            // getAsMember is null when the chosen user is not a member of this guild. In that
            // case, or when the member has no nickname, the account name is used.
            context.setVariable("_mentioned_user_name", mentionedMember != null && mentionedMember.getNickname() != null
                    ? mentionedMember.getNickname() : mentioned.getName());
        }
        // The role check has passed, so the member and the guild are present.
        Member m = event.getMember();
        Guild g = event.getGuild();
        // Passes the sender's id, account name and nickname, the channel and guild ids and names,
        // and the ids of the sender's roles. The manager fills its template from these values.
        String result = customCommandManager.executeDiscord(name, m.getId(), m.getUser().getName(), m.getNickname(),
                event.getChannel().getId(), event.getChannel().getName(), g.getId(), g.getName(),
                m.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toList()), args);
        // Discord refuses an empty message, so a command without output gets a confirmation.
        event.getHook().sendMessage(result != null && !result.isBlank() ? result
                : plugin.getLangManager().getMessage("discord.command.zcc.executed")).queue();
    }

    // The ids are read back in onModalInteraction.
    private Modal createZccModal() {
        // SHORT takes one line for the name, and PARAGRAPH takes multi-line text for the template.
        // setRequired stops Discord from submitting either field empty.
        TextInput name = TextInput.create("zcc-name", plugin.getLangManager().getMessage("discord.command.zcc.modal-field-name"), TextInputStyle.SHORT)
                .setRequired(true)
                .build();
        TextInput template = TextInput.create("zcc-template", plugin.getLangManager().getMessage("discord.command.zcc.modal-field-template"), TextInputStyle.PARAGRAPH)
                .setRequired(true)
                .build();
        // This modal id is the one onModalInteraction matches to create the command.
        return Modal.create("zcc-create-modal", plugin.getLangManager().getMessage("discord.command.zcc.modal-title"))
                .addActionRows(ActionRow.of(name), ActionRow.of(template))
                .build();
    }
}
