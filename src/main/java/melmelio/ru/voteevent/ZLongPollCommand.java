/*
 * Handles /zlongpoll, which manages long-poll connection definitions stored as files under the
 * plugin's data folder. onCommand picks a subcommand from the first argument. create and remove
 * write or delete longpoll/<name>.yml and the script folder longpoll/papca/<name>, and they, like
 * reload, then call LongPollManager.loadAll so the running connections follow the files. list and
 * events only read state from the manager. Every path returns true, so Bukkit never prints the
 * plugin.yml usage text.
 */
package melmelio.ru.voteevent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Команды ZLongPoll:
 *
 *   /zlongpoll create <name> <server> [key]
 *     Создаёт longpoll/<name>.yml + longpoll/papca/<name>/default.yml
 *
 *   /zlongpoll list
 *   /zlongpoll remove <name>
 *   /zlongpoll reload
 *   /zlongpoll events [name]
 */
public class ZLongPollCommand implements CommandExecutor {

    private final VoteEventPlugin plugin;
    private final LongPollManager longPollManager;

    public ZLongPollCommand(VoteEventPlugin plugin, LongPollManager longPollManager) {
        this.plugin = plugin;
        this.longPollManager = longPollManager;
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        if (args.length == 0) { sendUsage(s); return true; }

        // Subcommands match regardless of case; an unknown one shows the usage list.
        switch (args[0].toLowerCase()) {
            case "create":  return cmdCreate(s, args);
            case "list":    return cmdList(s);
            case "events":  return cmdEvents(s, args);
            case "remove":  return cmdRemove(s, args);
            case "reload":  return cmdReload(s);
            default:        sendUsage(s); return true;
        }
    }

    // ── create ────────────────────────────────────────────────────────────

    private boolean cmdCreate(CommandSender s, String[] args) {
        if (args.length < 3) {
            msg(s, "&c/zlongpoll create <name> <server> [key]");
            return true;
        }

        // The name is reduced to its allowed characters, so "My Poll!" becomes "mypoll", and that
        // form names both the config file and the script folder.
        String name     = sanitizeName(args[1]);
        if (name == null) { msg(s, "&cНедопустимое имя. Только буквы, цифры, подчеркивания и дефисы."); return true; }

        String server   = args[2];
        // Without a third argument, a random UUID string becomes the key and is shown to the
        // sender afterwards.
        String key      = args.length > 3 ? args[3] : UUID.randomUUID().toString();

        // Проверка лимита
        if (longPollManager.getConnectionCount() >= longPollManager.getMaxConnections()) {
            // The connection limit is checked before anything is written, so a refused create
            // leaves no files behind.
            msg(s, "&cЛимит LongPoll подключений: " + longPollManager.getMaxConnections()
                    + ". Удалите лишние через /zlongpoll remove");
            return true;
        }

        File longPollDir    = new File(plugin.getDataFolder(), "longpoll");
        File papcaDir       = new File(longPollDir, "papca");
        // Both folder levels are created up front; a failure here shows up when the save below
        // throws.
        longPollDir.mkdirs();
        papcaDir.mkdirs();

        // Конфиг подключения
        File yml = new File(longPollDir, name + ".yml");
        // An existing config file blocks creation, so create never replaces a connection. A
        // leftover script folder with no config is reused, and its default.yml is overwritten.
        if (yml.exists()) { msg(s, "&cLongPoll '" + name + "' already exists!"); return true; }

        // New connections start enabled, with debug on and wait 25, and script set to the name,
        // which links them to papca/<name>.
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("server",   server);
        cfg.set("key",      key);
        cfg.set("wait",     25);
        cfg.set("enabled",  true);
        cfg.set("debug",    true);
        cfg.set("script",   name);
        try { cfg.save(yml); } catch (IOException ex) {
            msg(s, "&cFailed to create: " + ex.getMessage());
            return true;
        }

        // Шаблон папки и default.yml
        File scriptDir = new File(papcaDir, name);
        scriptDir.mkdirs();

        File defaultYml = new File(scriptDir, "default.yml");
        String template = "<# LongPoll script: " + name + "\n"
                + "# _event — все поля ивента от сервера\n"
                + "# Доступ к полям: _event.nickname, _event.amount, _event.type и т.д.\n"
                + "# Файлы в papca/" + name + "/<тип>.yml выполняются по _event.type\n"
                + "# Например: papca/" + name + "/donate.yml для _event.type == \"donate\"\n"
                + "#\n"
                + "# Примеры полей:\n"
                + "#   _event.nickname  — ник игрока (String)\n"
                + "#   _event.amount    — число (Number)\n"
                + "#   _event.type      — тип ивента (String)\n"
                + "#>\n"
                + "<set _x = _event_json>\n"
                + "<do mc.broadcast(\"Event: type=\" + _event.type + \", nickname=\" + _event.nickname + \", amount=\" + _event.amount)>";
        // If the script cannot be written, the config file just saved is deleted, so no connection
        // is loaded without its default script.
        try { Files.write(defaultYml.toPath(), template.getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ex) {
            msg(s, "&cFailed to create script: " + ex.getMessage());
            yml.delete();
            return true;
        }

        // Запускаем подключение
        longPollManager.loadAll();

        // The loadAll call above rereads every definition from disk, so the new connection is
        // picked up together with the existing ones.
        msg(s, "&aLongPoll '" + name + "' created and started!");
        msg(s, " &7Key: &f" + key);
        msg(s, " &7Add events: &elongpoll/papca/" + name + "/<type>.yml");
        msg(s, " &7See events: &e/zlongpoll events " + name);
        return true;
    }

    // ── list ──────────────────────────────────────────────────────────────

    private boolean cmdList(CommandSender s) {
        msg(s, "&6=== LongPoll connections ===");
        List<LongPollConnection> conns = longPollManager.getConnections();
        if (conns.isEmpty()) {
            msg(s, " &eNo active connections.");
            msg(s, " &7Create one: &e/zlongpoll create <name> <server> [key]");
            return true;
        }
        for (LongPollConnection c : conns) {
            String status  = c.isRunning() ? "&a✔ running" : "&c✖ stopped";
            String debug   = c.isDebug()   ? " &8[debug]" : "";
            String rawKey  = c.getKey();
            // An empty key is shown as "(no key)" instead of a blank.
            String key     = rawKey.isEmpty() ? "&7(no key)" : "&8key: &f" + rawKey;
            msg(s, " &7- &e" + c.getName()
                    + " &8→ &f" + c.getServerUrl()
                    + " " + key
                    + " " + status
                    + debug);
        }
        return true;
    }

    // ── events ────────────────────────────────────────────────────────────

    private boolean cmdEvents(CommandSender s, String[] args) {
        // With no name, every connection is shown; with a name, it matches case-insensitively.
        String filter = args.length > 1 ? args[1] : null;
        List<LongPollConnection> conns = longPollManager.getConnections();

        boolean found = false;
        for (LongPollConnection c : conns) {
            if (filter != null && !c.getName().equalsIgnoreCase(filter)) continue;
            found = true;
            // Asks each connection for at most 10 recent events.
            List<String> events = c.getRecentEvents(10);
            msg(s, "&6=== " + c.getName() + " — last " + events.size() + " events ===");
            if (events.isEmpty()) {
                msg(s, " &eNo events yet.");
            } else {
                for (String e : events) {
                    // Обрезаем длинные строки
                    String display = e.length() > 200 ? e.substring(0, 200) + "..." : e;
                    msg(s, " &7- &f" + display);
                }
            }
        }

        // found stays false when there are no connections or none matched the filter, and the
        // filter decides which of the two messages is sent.
        if (!found) {
            msg(s, filter == null ? " &eNo active connections." : "&cConnection not found: " + filter);
        }
        return true;
    }

    // ── remove ────────────────────────────────────────────────────────────

    private boolean cmdRemove(CommandSender s, String[] args) {
        if (args.length < 2) { msg(s, "&c/zlongpoll remove <name>"); return true; }
        String name = sanitizeName(args[1]);
        if (name == null) { msg(s, "&cНедопустимое имя."); return true; }

        File longPollDir = new File(plugin.getDataFolder(), "longpoll");
        File yml         = new File(longPollDir, name + ".yml");
        File scriptDir   = new File(new File(longPollDir, "papca"), name);

        // Only the config file decides the reported result. The script folder is deleted whenever
        // it exists, even when no config was found.
        boolean deleted = false;
        if (yml.exists())      { yml.delete(); deleted = true; }
        if (scriptDir.exists()){ deleteDir(scriptDir); }

        // Reloads even when nothing was deleted, so the manager always matches the folder
        // afterwards.
        longPollManager.loadAll();

        if (deleted) msg(s, "&aLongPoll '" + name + "' removed.");
        else         msg(s, "&cLongPoll '" + name + "' not found.");
        return true;
    }

    // ── reload ────────────────────────────────────────────────────────────

    private boolean cmdReload(CommandSender s) {
        longPollManager.loadAll();
        msg(s, "&aLongPoll reloaded!");
        return true;
    }

    // ── вспомогательное ───────────────────────────────────────────────────

    private void sendUsage(CommandSender s) {
        msg(s, "&6=== ZLongPoll ===");
        msg(s, " &e/zlongpoll create <name> <server> [key]");
        msg(s, " &7  key опционален — авто-генерация UUID");
        msg(s, " &e/zlongpoll list");
        msg(s, " &e/zlongpoll events [name]");
        msg(s, " &e/zlongpoll remove <name>");
        msg(s, " &e/zlongpoll reload");
        msg(s, " &7Макс. подключений: &e" + longPollManager.getMaxConnections());
    }

    /**
     * Deletes children first, recursing into subfolders, because File.delete fails on a non-empty
     * directory; failed deletions are ignored.
     */
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) { if (f.isDirectory()) deleteDir(f); else f.delete(); }
        dir.delete();
    }

    /**
     * Strips every character other than letters, digits, underscore and hyphen, then lowercases
     * the rest. It returns null when nothing remains, e.g. for "!!!", and callers treat that as an
     * invalid name. A name therefore cannot contain "/" or "." and stays inside the longpoll
     * folder.
     */
    private String sanitizeName(String input) {
        if (input == null || input.isEmpty()) return null;
        String s = input.replaceAll("[^a-zA-Z0-9_-]", "").toLowerCase();
        return s.isEmpty() ? null : s;
    }

    /**
     * Every message passes through here, so the '&' colour codes in the strings become chat
     * colours.
     */
    private void msg(CommandSender s, String m) {
        s.sendMessage(ChatColor.translateAlternateColorCodes('&', m));
    }
}
