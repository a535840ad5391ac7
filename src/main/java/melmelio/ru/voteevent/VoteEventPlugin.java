package melmelio.ru.voteevent;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import melmelio.ru.voteevent.customcommands.CustomCommandManager;
import melmelio.ru.voteevent.expansion.MelmeLioExpansion;
import melmelio.ru.voteevent.template.DataStorage;
import melmelio.ru.voteevent.template.DataStore;
import melmelio.ru.voteevent.template.MySQLDataStorage;
import melmelio.ru.voteevent.template.YamlDataStorage;

/**
 * The plug-in: chooses the storage, starts custom commands, attributes, long-poll feeds, the bot
 * status and the update check on every server, and the Discord bot on the main server.
 */
public final class VoteEventPlugin extends JavaPlugin {

    private JDA jda;
    private LinkManager linkManager;
    private LinkingSessionManager sessionManager;
    private DiscordBotService discordBotService;
    private CustomCommandManager customCommandManager;
    private BotStatusManager botStatusManager;
    private LongPollManager longPollManager;
    private HikariDataSource dataSource;
    private LinkStorage linkStorage;
    private TemplateStorage templateStorage;
    private LongPollEventTracker eventTracker;
    private CrossServerCommandQueue crossServerCommandQueue;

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

        // One pool serves every MySQL storage; without MySQL the links and attributes live in YAML
        // files in the data folder.
        DataStorage dataStorage;
        LinkingSessionStorage sessionStorage = null;
        if (getConfig().getBoolean("mysql.enabled", false)) {
            dataSource = createDataSource();
            String prefix = getConfig().getString("mysql.table-prefix", "voteevent_");
            SyncConfig syncConfig = new SyncConfig(getConfig());
            linkStorage = new MySQLLinkStorage(dataSource, prefix + "links", syncConfig.syncLinks(), getServerName());
            sessionStorage = new MySQLLinkingSessionStorage(dataSource, prefix + "linking_sessions");
            dataStorage = new MySQLDataStorage(dataSource, prefix, getServerName(), syncConfig);
            templateStorage = new TemplateStorage(dataSource, prefix + "templates");
            eventTracker = new LongPollEventTracker(dataSource, prefix + "longpoll_events");
            crossServerCommandQueue = new CrossServerCommandQueue(this, dataSource, prefix + "command_queue");
            LinkingSessionStorage sessions = sessionStorage;
            // Expired link codes and old long-poll claims are dropped once a minute.
            getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
                sessions.cleanup();
                eventTracker.cleanup();
            }, 1200L, 1200L);
        } else {
            linkStorage = new YamlLinkStorage(this);
            dataStorage = new YamlDataStorage(this);
        }

        linkManager = new LinkManager(this, linkStorage);
        sessionManager = new LinkingSessionManager(sessionStorage);
        customCommandManager = new CustomCommandManager(this, new DataStore(dataStorage));
        customCommandManager.load();

        // The status applies once the bot is ready; until then apply() does nothing.
        botStatusManager = new BotStatusManager(this);
        botStatusManager.startAutoRefresh();
        getServer().getPluginManager().registerEvents(new StatusRefreshListener(botStatusManager), this);

        VersionChecker versionChecker = new VersionChecker(this);
        getServer().getPluginManager().registerEvents(versionChecker, this);
        versionChecker.checkAsync();

        longPollManager = new LongPollManager(this);
        longPollManager.setTracker(eventTracker);
        longPollManager.setTemplateStorage(templateStorage);

        // requireNonNull throws if a command is missing from plugin.yml.
        Objects.requireNonNull(getCommand("zlink")).setExecutor(new ZLinkCommand(this, linkManager, sessionManager));
        Objects.requireNonNull(getCommand("zunlink")).setExecutor(new ZUnlinkCommand(this, linkManager));
        Objects.requireNonNull(getCommand("zattr")).setExecutor(new ZAttrCommand(this, customCommandManager));
        Objects.requireNonNull(getCommand("zcc")).setExecutor(new ZCCCommand(customCommandManager, langManager));
        Objects.requireNonNull(getCommand("zstatus")).setExecutor(new ZStatusCommand(botStatusManager));
        Objects.requireNonNull(getCommand("zlongpoll")).setExecutor(new ZLongPollCommand(this, longPollManager));

        // Without a token this is a secondary server: it runs everything above and takes part
        // through MySQL, while the bot runs on the main server.
        String token = getConfig().getString("discord-bot-token");
        if (token == null || token.isEmpty()) {
            getLogger().severe(langManager.getMessage("plugin.error.token-not-found")); // Используем LangManager
        } else {
            try {
                discordBotService = new DiscordBotService(this, linkManager, sessionManager, customCommandManager,
                        botStatusManager, token, getConfig().getString("main-discord-guild-id", ""));
                discordBotService.initialize();
                jda = discordBotService.getJDA();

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
                Objects.requireNonNull(getCommand("zevent")).setExecutor(new ZEventCommand(this, jda));
                Objects.requireNonNull(getCommand("zembed")).setExecutor(new ZEmbedCommand(this, jda));
                Objects.requireNonNull(getCommand("zembedmanage")).setExecutor(new ZEmbedManageCommand(this, jda, getEmbedsConfig()));
            } catch (InterruptedException e) {
                getLogger().severe(getLangManager().getMessage("plugin.error.jda-startup") + e.getMessage()); // Используем LangManager
                // Restores the interrupt flag. Unlike the generic failure below, this path leaves the
                // plugin enabled.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, getLangManager().getMessage("plugin.error.discord-startup"), e); // Используем LangManager
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }

        // Loaded after the bot, so that each connection knows whether this is the main server.
        longPollManager.loadAll();
    }

    @Override
    public void onDisable() {
        if (longPollManager != null) {
            longPollManager.stopAll();
        }
        if (botStatusManager != null) {
            botStatusManager.stopAutoRefresh();
        }
        if (discordBotService != null) {
            // shutdownNow does not wait for queued requests to finish.
            discordBotService.shutdown();
        }
        if (linkManager != null) {
            // Every link change already saves. This is a last write of the current maps.
            linkManager.saveLinks();
        }

        // Returns early if embeds.yml was never loaded.
        saveEmbedsFile();

        // The pool goes last: every MySQL storage above borrows from it.
        if (dataSource != null) {
            dataSource.close();
        }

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

    private HikariDataSource createDataSource() {
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl("jdbc:mysql://" + getConfig().getString("mysql.host", "localhost") + ":"
                + getConfig().getInt("mysql.port", 3306) + "/" + getConfig().getString("mysql.database", "voteevent"));
        hikari.setUsername(getConfig().getString("mysql.username", "root"));
        hikari.setPassword(getConfig().getString("mysql.password", ""));
        // Named so that the driver is found in the plug-in's own (relocated) classes.
        hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hikari.setPoolName("VoteEvent");
        return new HikariDataSource(hikari);
    }

    /**
     * The name routes, the command queue and per-server MySQL rows know this server by.
     */
    public String getServerName() {
        return getConfig().getString("server-name", "main");
    }

    /**
     * False on a secondary server (no token) and when the bot failed to start.
     */
    public boolean hasDiscordBot() {
        return jda != null;
    }

    public CustomCommandManager getCustomCommandManager() {
        return customCommandManager;
    }

    /**
     * Null without MySQL.
     */
    public CrossServerCommandQueue getCrossServerCommandQueue() {
        return crossServerCommandQueue;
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
