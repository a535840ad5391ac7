package melmelio.ru.voteevent.customcommands;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import melmelio.ru.voteevent.LangManager;
import melmelio.ru.voteevent.VoteEventPlugin;
import melmelio.ru.voteevent.template.DataStore;
import melmelio.ru.voteevent.template.TemplateContext;
import melmelio.ru.voteevent.template.TemplateEngine;
import melmelio.ru.voteevent.template.bridge.DiscordBridge;

/**
 * Owns the custom commands of custom_commands.yml and the one template engine they, the long-poll
 * scripts and the Discord handlers share. Runs a command for a game sender or a Discord member
 * after its scope, access and cooldown rules.
 */
public class CustomCommandManager {

    // Every render sets all of these, so values of an earlier run never leak into the next one.
    private static final List<String> RUN_VARIABLES = List.of("player", "_player_uuid", "args",
            "_discord_member_id", "_discord_user_name", "_discord_nickname", "_discord_channel_id",
            "_discord_channel_name", "_discord_guild_id", "_discord_guild_name", "_discord_roles");

    private final VoteEventPlugin plugin;
    private final DataStore dataStore;
    private final TemplateEngine engine;
    private final CommandLoader loader;
    private final BukkitCommandRegistry registry;
    private final Map<String, CustomCommand> commands = new LinkedHashMap<>();
    // Last run time in millis, keyed by command key and sender (player name or member id).
    private final Map<String, Long> lastRuns = new ConcurrentHashMap<>();

    public CustomCommandManager(VoteEventPlugin plugin, DataStore dataStore) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.engine = new TemplateEngine(dataStore, plugin.getLinkManager(), plugin.getLogger());
        this.loader = new CommandLoader(plugin, new File(plugin.getDataFolder(), "custom_commands.yml"),
                new File(plugin.getDataFolder(), "commands"));
        this.registry = new BukkitCommandRegistry(plugin, this);
    }

    public synchronized void load() {
        loader.saveDefaultCommands();
        commands.clear();
        commands.putAll(loader.loadCommands(loader.loadYaml()));
        registry.registerCommands();
    }

    public synchronized Map<String, CustomCommand> getAllCommands() {
        return new LinkedHashMap<>(commands);
    }

    /**
     * Finds a command by its key, then by its name on either side or by any of its aliases,
     * ignoring case.
     */
    public synchronized CustomCommand getCommand(String name) {
        CustomCommand byKey = commands.get(name.toLowerCase());
        if (byKey != null) return byKey;
        for (CustomCommand cmd : commands.values()) {
            if (name.equalsIgnoreCase(cmd.getName()) || name.equalsIgnoreCase(cmd.getCommandMc())
                    || name.equalsIgnoreCase(cmd.getCommandDs()) || containsIgnoreCase(cmd.getAliases(), name)
                    || containsIgnoreCase(cmd.getAliasesMc(), name) || containsIgnoreCase(cmd.getAliasesDs(), name)) {
                return cmd;
            }
        }
        return null;
    }

    public synchronized List<String> listCommands() {
        List<String> names = new ArrayList<>();
        for (CustomCommand cmd : commands.values()) names.add(cmd.getName());
        return names;
    }

    public void addCommand(CustomCommand cmd) {
        synchronized (this) {
            commands.put(cmd.getName().toLowerCase(), cmd);
            loader.saveCommands(commands, loader.loadYaml());
        }
        registry.registerCommands();
    }

    public void removeCommand(String name) {
        synchronized (this) {
            commands.remove(name.toLowerCase());
            loader.saveCommands(commands, loader.loadYaml());
        }
        registry.registerCommands();
    }

    /**
     * The game side. Returns the rendered text, or the message that says why the command did not
     * run.
     */
    public String execute(CommandSender sender, String name, String[] args) {
        LangManager lang = plugin.getLangManager();
        CustomCommand cmd = getCommand(name);
        if (cmd == null) return String.format(lang.getMessage("customcommands.not-found", sender), name);
        if (!cmd.isEnabled()) return String.format(lang.getMessage("customcommands.disabled", sender), cmd.getName());
        if ("discord".equals(cmd.getScope())) {
            return String.format(lang.getMessage("customcommands.discord-only", sender), cmd.getName());
        }
        if (cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission())) {
            return cmd.getPermissionMessage() != null ? cmd.getPermissionMessage()
                    : lang.getMessage("minecraft.general.no-permission", sender);
        }
        String wait = startCooldown(cmd, sender.getName());
        if (wait != null) return String.format(lang.getMessage("customcommands.cooldown", sender), wait);

        Player player = sender instanceof Player p ? p : null;
        synchronized (engine) {
            TemplateContext ctx = clearRunVariables();
            ctx.setVariable("player", sender.getName());
            ctx.setVariable("_player_uuid", player != null ? player.getUniqueId().toString() : null);
            ctx.setVariable("args", new ArrayList<>(Arrays.asList(args)));
            engine.setPlayer(player);
            return render(cmd);
        }
    }

    /**
     * The Discord side. No player is bound; the member's values are set as _discord_* variables.
     */
    public String executeDiscord(String name, String memberId, String userName, String nickname,
                                 String channelId, String channelName, String guildId, String guildName,
                                 List<String> memberRoles, String[] args) {
        LangManager lang = plugin.getLangManager();
        CustomCommand cmd = getCommand(name);
        if (cmd == null) return String.format(lang.getMessage("customcommands.not-found"), name);
        if (!cmd.isEnabled()) return String.format(lang.getMessage("customcommands.disabled"), cmd.getName());
        if ("minecraft".equals(cmd.getScope())) {
            return String.format(lang.getMessage("customcommands.minecraft-only"), cmd.getName());
        }
        if (cmd.getDiscordRoles() != null && !cmd.getDiscordRoles().isEmpty()
                && cmd.getDiscordRoles().stream().noneMatch(memberRoles::contains)) {
            return lang.getMessage("customcommands.no-role");
        }
        String wait = startCooldown(cmd, memberId);
        if (wait != null) return String.format(lang.getMessage("customcommands.cooldown"), wait);

        synchronized (engine) {
            TemplateContext ctx = clearRunVariables();
            ctx.setVariable("_discord_member_id", memberId);
            ctx.setVariable("_discord_user_name", userName);
            ctx.setVariable("_discord_nickname", nickname);
            ctx.setVariable("_discord_channel_id", channelId);
            ctx.setVariable("_discord_channel_name", channelName);
            ctx.setVariable("_discord_guild_id", guildId);
            ctx.setVariable("_discord_guild_name", guildName);
            ctx.setVariable("_discord_roles", new ArrayList<>(memberRoles));
            ctx.setVariable("args", new ArrayList<>(Arrays.asList(args)));
            engine.setPlayer(null);
            return render(cmd);
        }
    }

    private TemplateContext clearRunVariables() {
        TemplateContext ctx = engine.getContext();
        for (String variable : RUN_VARIABLES) ctx.setVariable(variable, null);
        return ctx;
    }

    private String render(CustomCommand cmd) {
        try {
            return engine.render(cmd.getTemplate());
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Custom command '" + cmd.getName() + "' failed: " + e.getMessage());
            return String.format(plugin.getLangManager().getMessage("customcommands.error"), e.getMessage());
        }
    }

    /**
     * Returns the whole seconds left when the sender's cooldown still runs; otherwise records
     * this run and returns null.
     */
    private String startCooldown(CustomCommand cmd, String who) {
        if (cmd.getCooldown() <= 0) return null;
        String key = cmd.getName().toLowerCase() + ":" + who;
        long now = System.currentTimeMillis();
        Long last = lastRuns.get(key);
        long leftMillis = last == null ? 0 : last + cmd.getCooldown() * 1000L - now;
        if (leftMillis > 0) return String.valueOf((leftMillis + 999) / 1000);
        lastRuns.put(key, now);
        return null;
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        return names != null && names.stream().anyMatch(name::equalsIgnoreCase);
    }

    public TemplateEngine getEngine() {
        return engine;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public void initDiscordBridge(JDA jda, String guildId) {
        new DiscordBridge(jda, guildId).registerActions(engine.getContext());
    }
}
