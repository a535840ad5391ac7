/*
 * Builds and owns the JDA client for the plugin's Discord bot and wires it into the rest of the
 * plugin. initialize blocks until the session is ready, then creates and registers the command
 * listener, replaces the guild's slash commands, and hands the client to the custom-command bridge
 * and then to the status manager, in that order. The REST and gateway addresses can be overridden
 * from config. shutdown stops the client at once. Both getters return null until initialize has
 * succeeded.
 */
package melmelio.ru.voteevent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionController;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.cache.CacheFlag;

import melmelio.ru.voteevent.customcommands.CustomCommandManager;

public class DiscordBotService {

    private final VoteEventPlugin plugin;
    private final LinkManager linkManager;
    private final LinkingSessionManager sessionManager;
    private final CustomCommandManager customCommandManager;
    private final BotStatusManager botStatusManager;
    private final String token;
    /**
     * Slash commands go only to this guild. If the bot is not in it, getGuildById returns null and
     * registerCommands throws, failing initialize.
     */
    private final String guildId;
    private JDA jda;
    private DiscordCommandListener discordCommandListener;

    public DiscordBotService(VoteEventPlugin plugin, LinkManager linkManager, LinkingSessionManager sessionManager,
                             CustomCommandManager customCommandManager, BotStatusManager botStatusManager,
                             String token, String guildId) {
        this.plugin = plugin;
        this.linkManager = linkManager;
        this.sessionManager = sessionManager;
        this.customCommandManager = customCommandManager;
        this.botStatusManager = botStatusManager;
        this.token = token;
        this.guildId = guildId;
    }

    public void initialize() throws Exception {
        // awaitReady blocks the caller until the session is ready, so the steps below can use the
        // cache. MESSAGE_CONTENT lets prefix commands read message text. GUILD_MEMBERS together
        // with MemberCachePolicy.ALL keeps members cached, so lookups such as getMemberById can
        // find them.
        jda = JDABuilder.createDefault(token)
                .enableIntents(
                        GatewayIntent.GUILD_MESSAGES,
                        GatewayIntent.DIRECT_MESSAGES,
                        GatewayIntent.GUILD_VOICE_STATES,
                        GatewayIntent.MESSAGE_CONTENT,
                        GatewayIntent.GUILD_MEMBERS,
                        GatewayIntent.GUILD_PRESENCES
                )
                .setMemberCachePolicy(MemberCachePolicy.ALL)
                .enableCache(EnumSet.of(CacheFlag.MEMBER_OVERRIDES, CacheFlag.VOICE_STATE, CacheFlag.ACTIVITY))
                .setRestConfig(restConfig())
                .setSessionController(sessionController())
                .build().awaitReady();

        // The listener must exist before registerCommands, which asks it for the manager that
        // builds the custom slash commands.
        discordCommandListener = new DiscordCommandListener(plugin, linkManager, sessionManager, customCommandManager, jda);
        jda.addEventListener(discordCommandListener);
        registerCommands();

        customCommandManager.initDiscordBridge(jda, guildId);
        // The client is handed to the status manager last; setJDA applies the configured presence
        // immediately.
        botStatusManager.setJDA(jda);

        plugin.getLogger().info(plugin.getLangManager().getMessage("plugin.startup"));
    }

    // An empty discord-api-url keeps Discord's own REST address; a set one points JDA elsewhere,
    // such as a stand-in on this machine.
    private RestConfig restConfig() {
        String apiUrl = plugin.getConfig().getString("discord-api-url", "");
        // A null from the config is treated the same as an empty string.
        return apiUrl == null || apiUrl.isEmpty() ? new RestConfig() : new RestConfig().setBaseUrl(apiUrl);
    }

    // Null lets JDA use its default controller and so Discord's own gateway.
    private SessionController sessionController() {
        String gatewayUrl = plugin.getConfig().getString("discord-gateway-url", "");
        if (gatewayUrl == null || gatewayUrl.isEmpty()) return null;
        // Only getGateway is overridden, so the adapter's other default session handling is kept.
        return new SessionControllerAdapter() {
            @Override
            public String getGateway() {
                return gatewayUrl;
            }
        };
    }

    private void registerCommands() {
        // Built-in commands come first, then one slash command per custom command; all go into one
        // list so a single update sets them together.
        List<CommandData> allCommands = new ArrayList<>();

        // The first four options are required, and the channel picker offers only text channels;
        // route is optional.
        allCommands.add(Commands.slash("zevent", plugin.getLangManager().getMessage("discord.command.zevent.description"))
                .addOption(OptionType.STRING, "title", plugin.getLangManager().getMessage("discord.command.zevent.title"), true)
                .addOption(OptionType.STRING, "command", plugin.getLangManager().getMessage("discord.command.zevent.command"), true)
                .addOption(OptionType.STRING, "duration", plugin.getLangManager().getMessage("discord.command.zevent.duration"), true)
                .addOptions(new OptionData(OptionType.CHANNEL, "channel", plugin.getLangManager().getMessage("discord.command.zevent.channel"), true).setChannelTypes(ChannelType.TEXT))
                .addOption(OptionType.STRING, "route", "Целевой сервер (например: survival, creative)", false));

        allCommands.add(Commands.slash("link", plugin.getLangManager().getMessage("discord.command.link.description"))
                .addOption(OptionType.STRING, "code", plugin.getLangManager().getMessage("discord.command.link.code"), true));

        allCommands.add(Commands.slash("unlink", plugin.getLangManager().getMessage("discord.command.unlink.description")));

        // zcc groups five subcommands. Only run and remove take options, and run's optional user
        // option lets a member be picked from Discord's user selector.
        allCommands.add(Commands.slash("zcc", "Управление кастомными командами")
                .addSubcommands(
                        new SubcommandData("list", "Список кастомных команд"),
                        new SubcommandData("run", "Выполнить кастомную команду")
                                .addOption(OptionType.STRING, "name", "Имя команды", true)
                                .addOption(OptionType.STRING, "args", "Аргументы (через пробел)", false)
                                .addOption(OptionType.USER, "user", "@упоминание игрока", false),
                        new SubcommandData("create", "Создать кастомную команду"),
                        new SubcommandData("remove", "Удалить кастомную команду")
                                .addOption(OptionType.STRING, "name", "Имя команды", true),
                        new SubcommandData("reload", "Перезагрузить кастомные команды")
                ));

        DiscordSlashCommandManager scm = discordCommandListener.getSlashCommandManager();
        // Every command the custom-command manager holds is passed in, whether enabled or not, and
        // the slash-command manager decides what to build from them.
        allCommands.addAll(scm.buildCustomSlashCommands(customCommandManager.getAllCommands().values()));

        Guild guild = jda.getGuildById(guildId);
        // The first call is waited for with complete() and sets the guild's list to empty. The
        // second queues the full list without waiting, so initialize can return before Discord
        // confirms it.
        guild.updateCommands().complete();
        guild.updateCommands().addCommands(allCommands).queue();
    }

    public void shutdown() {
        if (jda != null) {
            // shutdownNow closes the connection immediately instead of waiting for queued
            // requests.
            jda.shutdownNow();
            // The log line is skipped when the plugin has no language manager.
            if (plugin.getLangManager() != null) {
                plugin.getLogger().info(plugin.getLangManager().getMessage("plugin.discord.shutdown"));
            }
        }
    }

    public JDA getJDA() {
        return jda;
    }

    public DiscordCommandListener getDiscordCommandListener() {
        return discordCommandListener;
    }
}
