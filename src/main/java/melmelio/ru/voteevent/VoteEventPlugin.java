package melmelio.ru.voteevent;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Objects;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.cache.CacheFlag;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import melmelio.ru.voteevent.expansion.MelmeLioExpansion;

public final class VoteEventPlugin extends JavaPlugin {

    private JDA jda;
    private LinkManager linkManager;
    private LinkingSessionManager sessionManager;
    private DiscordCommandListener discordCommandListener;

    private LangManager langManager; // Переменная для LangManager

    private File embedsFile;
    private FileConfiguration embedsConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig(); // Сохраняем config.yml по умолчанию, если его нет

        loadEmbedsFile(); // Загружаем embeds.yml

        // Инициализация менеджера языков
        String language = getConfig().getString("language", "ru"); // По умолчанию русский
        // Created before the token check so that even that error message is localised. onDisable
        // also calls getLangManager.
        langManager = new LangManager(this, language);

        linkManager = new LinkManager(this);
        sessionManager = new LinkingSessionManager();

        // Without a token the plugin disables itself with jda still null, so onDisable skips the
        // Discord shutdown.
        String token = getConfig().getString("discord-bot-token");
        if (token == null || token.isEmpty()) {
            getLogger().severe(langManager.getMessage("plugin.error.token-not-found")); // Используем LangManager
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // GUILD_MEMBERS, GUILD_PRESENCES and MESSAGE_CONTENT are privileged intents that must also
        // be allowed for the bot in Discord's settings. Otherwise login fails and the generic
        // catch below disables the plugin. MemberCachePolicy.ALL needs GUILD_MEMBERS, and the
        // ACTIVITY cache needs GUILD_PRESENCES.
        try {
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
                    .enableCache(EnumSet.of(
                            CacheFlag.MEMBER_OVERRIDES,
                            CacheFlag.VOICE_STATE,
                            CacheFlag.ACTIVITY
                    ))
                    .setActivity(Activity.playing("Minecraft"))
                    .build();

            // Registered before awaitReady so that no events are missed while connecting.
            discordCommandListener = new DiscordCommandListener(this, linkManager, sessionManager);
            jda.addEventListener(discordCommandListener);

            // Blocks the server thread until the connection is ready. The command registration
            // below needs it.
            jda.awaitReady();

            // Replaces the bot's whole global command list with these three. Descriptions are
            // taken from the language file at startup. queue() is asynchronous, so a rejected
            // registration is not reported here.
            jda.updateCommands().addCommands(
                Commands.slash("zevent", langManager.getMessage("discord.command.zevent.description"))
                    .addOption(OptionType.STRING, "title", langManager.getMessage("discord.command.zevent.title"), true)
                    .addOption(OptionType.STRING, "command", langManager.getMessage("discord.command.zevent.command"), true)
                    .addOption(OptionType.STRING, "duration", langManager.getMessage("discord.command.zevent.duration"), true)
                    .addOptions(new OptionData(OptionType.CHANNEL, "channel", langManager.getMessage("discord.command.zevent.channel"), true).setChannelTypes(ChannelType.TEXT)),
                Commands.slash("link", langManager.getMessage("discord.command.link.description"))
                    .addOption(OptionType.STRING, "code", langManager.getMessage("discord.command.link.code"), true),
                Commands.slash("unlink", langManager.getMessage("discord.command.unlink.description"))
            ).queue();

            // The expansion is registered only when PlaceholderAPI is installed. Otherwise only a
            // warning is logged.
            if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
                new MelmeLioExpansion(this, this.linkManager).register();
                getLogger().info(getLangManager().getMessage("plugin.placeholder.registered")); // Добавляем логирование
            } else {
                getLogger().warning(getLangManager().getMessage("plugin.placeholder.not-found")); // Добавляем логирование
            }

            // requireNonNull throws if a command is missing from plugin.yml. The exception reaches
            // the generic catch, which disables the plugin.
            Objects.requireNonNull(getCommand("zlink")).setExecutor(new ZLinkCommand(this, linkManager, sessionManager));
            Objects.requireNonNull(getCommand("zunlink")).setExecutor(new ZUnlinkCommand(this, linkManager));
            Objects.requireNonNull(getCommand("zevent")).setExecutor(new ZEventCommand(this, jda));
            Objects.requireNonNull(getCommand("zembed")).setExecutor(new ZEmbedCommand(this, jda));
            Objects.requireNonNull(getCommand("zembedmanage")).setExecutor(new ZEmbedManageCommand(this, jda, getEmbedsConfig()));

            getLogger().info(getLangManager().getMessage("plugin.startup")); // Используем LangManager
        } catch (InterruptedException e) {
            getLogger().severe(getLangManager().getMessage("plugin.error.jda-startup") + e.getMessage()); // Используем LangManager
            // Restores the interrupt flag. Unlike the generic failure below, this path leaves the
            // plugin enabled.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, getLangManager().getMessage("plugin.error.discord-startup"), e); // Используем LangManager
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (jda != null) {
            // shutdownNow does not wait for queued requests to finish.
            jda.shutdownNow();
            getLogger().info(getLangManager().getMessage("plugin.discord.shutdown")); // Используем LangManager
        }
        if (linkManager != null) {
            // Every link change already saves. This is a last write of the current maps.
            linkManager.saveLinks();
        }

        // Returns early if embeds.yml was never loaded.
        saveEmbedsFile();

        getLogger().info(getLangManager().getMessage("plugin.shutdown")); // Используем LangManager
    }

    private void loadEmbedsFile() {
        embedsFile = new File(getDataFolder(), "embeds.yml");
        if (!embedsFile.exists()) {
            // Copies the bundled default only when the file is missing, so existing edits are
            // kept.
            saveResource("embeds.yml", false);
        }
        embedsConfig = YamlConfiguration.loadConfiguration(embedsFile);
    }

    public void saveEmbedsFile() {
        if (embedsConfig == null || embedsFile == null) {
            return;
        }
        try {
            embedsConfig.save(embedsFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, getLangManager().getMessage("plugin.error.save-embeds"), e); // Используем LangManager
        }
    }

    public FileConfiguration getEmbedsConfig() {
        return embedsConfig;
    }

    public JDA getJDA() {
        return jda;
    }

    public LinkManager getLinkManager() {
        return linkManager;
    }

    public LinkingSessionManager getSessionManager() {
        return sessionManager;
    }

    public String color(String message) {
        // '&' codes become colour codes, e.g. "&aHi" shows "Hi" in green.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public LangManager getLangManager() {
        return langManager;
    }
}
