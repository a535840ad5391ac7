/*
 * Turns custom commands into Discord slash command definitions and runs them when a slash
 * interaction arrives. buildCustomSlashCommands keeps only slash commands scoped to "all" or
 * "discord" and builds one definition per name. handleSlashCommand repeats that filter on the
 * looked-up command and defers the reply. It then collects option values in declared order, plus
 * member, channel and guild data, and passes them to the command manager's executeDiscord. The
 * text that execution returns becomes the reply, sent through the interaction hook.
 */
package melmelio.ru.voteevent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import melmelio.ru.voteevent.customcommands.CustomCommand;
import melmelio.ru.voteevent.customcommands.CustomCommandManager;

public class DiscordSlashCommandManager {

    private final VoteEventPlugin plugin;
    private final CustomCommandManager commandManager;

    public DiscordSlashCommandManager(VoteEventPlugin plugin, CustomCommandManager commandManager) {
        this.plugin = plugin;
        this.commandManager = commandManager;
    }

    /**
     * Definitions come back in the commands' iteration order. For a duplicate name the first
     * command wins, because putIfAbsent never overwrites: two commands both named "vote" yield one
     * definition, built from the first. A command with a null Discord name is skipped.
     */
    public List<CommandData> buildCustomSlashCommands(Collection<CustomCommand> commands) {
        Map<String, CommandData> unique = new LinkedHashMap<>();
        for (CustomCommand cmd : commands) {
            if (!cmd.isSlash()) continue;
            String scope = cmd.getScope();
            if (!"all".equals(scope) && !"discord".equals(scope)) continue;
            String name = cmd.getCommandDs();
            if (name == null) continue;
            unique.putIfAbsent(name, buildCommandData(cmd));
        }
        return new ArrayList<>(unique.values());
    }

    private CommandData buildCommandData(CustomCommand cmd) {
        // A null or empty description is replaced with a single space: JDA refuses an empty one,
        // and the loader reads a missing description as "".
        SlashCommandData sd = Commands.slash(cmd.getCommandDs(),
                cmd.getDescription() != null && !cmd.getDescription().isEmpty() ? cmd.getDescription() : " ");
        List<CustomCommand.SlashOptionDef> opts = cmd.getSlashOptions();
        if (opts != null) {
            for (CustomCommand.SlashOptionDef def : opts) {
                OptionType type = parseOptionType(def.getType());
                // parseOptionType never returns null, so every listed option is added; an unknown
                // type becomes a STRING option.
                if (type != null) {
                    sd.addOption(type, def.getName(), def.getDescription(), def.isRequired());
                }
            }
        }
        return sd;
    }

    /**
     * Matching ignores case, so "integer" and "Integer" both give INTEGER; a null or unrecognised
     * name such as "float" falls back to STRING.
     */
    private OptionType parseOptionType(String type) {
        if (type == null) return OptionType.STRING;
        return switch (type.toUpperCase()) {
            case "STRING" -> OptionType.STRING;
            case "INTEGER" -> OptionType.INTEGER;
            case "BOOLEAN" -> OptionType.BOOLEAN;
            case "USER" -> OptionType.USER;
            case "CHANNEL" -> OptionType.CHANNEL;
            case "ROLE" -> OptionType.ROLE;
            case "MENTIONABLE" -> OptionType.MENTIONABLE;
            case "NUMBER" -> OptionType.NUMBER;
            default -> OptionType.STRING;
        };
    }

    /**
     * Returns false, without deferring or replying, when the name is no known slash command scoped
     * to "all" or "discord". Otherwise it returns true once a reply is queued.
     */
    public boolean handleSlashCommand(SlashCommandInteractionEvent event) {
        String name = event.getName();
        CustomCommand cmd = commandManager.getCommand(name);
        if (cmd == null || !cmd.isSlash()) return false;
        String scope = cmd.getScope();
        if (!"all".equals(scope) && !"discord".equals(scope)) return false;

        // Deferring acknowledges the interaction before the command runs; every answer after this
        // goes through the hook.
        event.deferReply().queue();

        List<CustomCommand.SlashOptionDef> defs = cmd.getSlashOptions();
        // args is positional, so args[i] holds the value of the i-th declared option and an option
        // the user left out becomes "". For options a and b where only b is given as 5, args is
        // ["", "5"].
        String[] args = new String[defs != null ? defs.size() : 0];
        for (int i = 0; i < args.length; i++) {
            OptionMapping mapping = event.getOption(defs.get(i).getName());
            args[i] = mapping != null ? mapping.getAsString() : "";
        }

        Member m = event.getMember();
        // Role ids as strings; with no member, for example outside a guild, the list is empty and
        // the member fields below are passed as "".
        List<String> memberRoles = m != null ? m.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toList()) : Collections.emptyList();
        Guild g = event.getGuild();
        // Any channel that is not a plain text channel passes an empty channel id and name.
        TextChannel ch = event.getChannel() instanceof TextChannel tc ? tc : null;
        // The engine context is shared, so a mention from an earlier prefix command is cleared.
        commandManager.getEngine().getContext().setVariable("_mentioned_user_id", null);
        commandManager.getEngine().getContext().setVariable("_mentioned_user_name", null);

        // The nickname may be null when the member has none, and it is passed as it is.
        String result = commandManager.executeDiscord(name,
                m != null ? m.getId() : "",
                m != null ? m.getUser().getName() : "",
                m != null ? m.getNickname() : "",
                ch != null ? ch.getId() : "",
                ch != null ? ch.getName() : "",
                g != null ? g.getId() : "",
                g != null ? g.getName() : "",
                memberRoles,
                args);

        // A null or blank result, which Discord would refuse, still gets a generic confirmation,
        // so the deferred reply is always completed.
        if (result != null && !result.isBlank()) {
            event.getHook().sendMessage(result).queue();
        } else {
            event.getHook().sendMessage("Command executed.").queue();
        }
        return true;
    }
}
