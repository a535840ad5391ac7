/*
 * Handles a command that reads and edits attributes kept in the custom-command DataStore for three
 * scopes: bot, member and player. onCommand checks the argument count, the type and that a
 * DataStore exists, then checks the permission for the action and dispatches to get, set, inc/dec
 * or list. Each handler turns the target name into a store key through resolveLookup, calls the
 * DataStore method for that scope, and replies with a localized message built by lang. When the
 * target argument is left out, it defaults to the sender's own name.
 */
package melmelio.ru.voteevent;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import melmelio.ru.voteevent.customcommands.CustomCommandManager;
import melmelio.ru.voteevent.template.DataStore;

public class ZAttrCommand implements CommandExecutor {

    private final VoteEventPlugin plugin;
    private final CustomCommandManager cmdManager;
    private final LangManager lang;

    public ZAttrCommand(VoteEventPlugin plugin, CustomCommandManager cmdManager) {
        this.plugin = plugin;
        this.cmdManager = cmdManager;
        this.lang = plugin.getLangManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every action needs both an action and a type, so fewer than two arguments shows the full
        // usage list.
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }

        String action = args[0].toLowerCase();
        String type = args[1].toLowerCase();

        // The type is checked before the action, so "foo bar" reports invalid-type rather than the
        // usage list.
        if (!type.equals("bot") && !type.equals("member") && !type.equals("player")) {
            sender.sendMessage(lang("invalid-type", sender));
            return true;
        }

        DataStore ds = cmdManager.getDataStore();
        // Without a DataStore, no action can run, so the command stops here.
        if (ds == null) {
            sender.sendMessage(lang("datastore-not-available", sender));
            return true;
        }

        switch (action) {
            case "get":
                if (!checkPerm(sender, "melmelio.attr.get")) return true;
                // With three arguments, "get player coins" reads the sender's own value; a fourth
                // argument such as "Steve" reads Steve's.
                if (args.length < 3) return usage(sender, "get <type> <key> [player]");
                return cmdGet(sender, ds, type, args[2], arg(args, 3, sender.getName()));

            case "set":
                if (!checkPerm(sender, "melmelio.attr.set")) return true;
                if (args.length < 4) return usage(sender, "set <type> <key> <value> [player]");
                return cmdSet(sender, ds, type, args[2], args[3], arg(args, 4, sender.getName()));

            case "inc":
            case "increment":
                if (!checkPerm(sender, "melmelio.attr.inc")) return true;
                if (args.length < 4) return usage(sender, "inc <type> <key> <amount> [player]");
                // inc and dec share cmdInc; the sign multiplies the parsed amount, so "dec player
                // coins 5" passes -5 to the store.
                return cmdInc(sender, ds, type, args[2], args[3], arg(args, 4, sender.getName()), 1);

            case "dec":
            case "decrement":
                if (!checkPerm(sender, "melmelio.attr.dec")) return true;
                if (args.length < 4) return usage(sender, "dec <type> <key> <amount> [player]");
                return cmdInc(sender, ds, type, args[2], args[3], arg(args, 4, sender.getName()), -1);

            case "list":
                if (!checkPerm(sender, "melmelio.attr.list")) return true;
                // list has no key argument, so its optional target sits at index 2 instead of 3 or
                // 4.
                return cmdList(sender, ds, type, arg(args, 2, sender.getName()));

            default:
                sendUsage(sender);
                return true;
        }
    }

    private boolean cmdGet(CommandSender s, DataStore ds, String type, String key, String target) {
        String lookup = resolveLookup(type, target);
        if (lookup == null) { s.sendMessage(lang("player-not-found", s, "%player%", target)); return true; }
        // The bot scope ignores lookup and uses only the key.
        Object val = type.equals("bot") ? ds.getBotAttribute(key)
                : type.equals("member") ? ds.getMemberAttribute(lookup, key)
                : ds.getPlayerAttribute(lookup, key);
        // A missing attribute is shown as the text "null".
        s.sendMessage(lang("value", s, "%key%", key, "%value%", val != null ? val.toString() : "null"));
        return true;
    }

    private boolean cmdSet(CommandSender s, DataStore ds, String type, String key, String val, String target) {
        String lookup = resolveLookup(type, target);
        if (lookup == null) { s.sendMessage(lang("player-not-found", s, "%player%", target)); return true; }
        // The value is stored as the raw string typed, with no number parsing.
        if (type.equals("bot")) ds.setBotAttribute(key, val);
        else if (type.equals("member")) ds.setMemberAttribute(lookup, key, val);
        else ds.setPlayerAttribute(lookup, key, val);
        s.sendMessage(lang("set", s, "%key%", key, "%value%", val));
        return true;
    }

    private boolean cmdInc(CommandSender s, DataStore ds, String type, String key, String amountStr, String target, int sign) {
        long amount;
        // The amount must parse as a long: "5" works, while "5.0" or "five" gets invalid-amount.
        // Parsing happens before target resolution, so a bad amount is reported first.
        try { amount = Long.parseLong(amountStr); } catch (NumberFormatException e) {
            s.sendMessage(lang("invalid-amount", s)); return true;
        }
        String lookup = resolveLookup(type, target);
        if (lookup == null) { s.sendMessage(lang("player-not-found", s, "%player%", target)); return true; }
        long result;
        // The store returns the resulting value, which the reply shows.
        if (type.equals("bot")) result = ds.incBotAttribute(key, amount * sign);
        else if (type.equals("member")) result = ds.incMemberAttribute(lookup, key, amount * sign);
        else result = ds.incPlayerAttribute(lookup, key, amount * sign);
        s.sendMessage(lang("inc-result", s, "%key%", key, "%result%", String.valueOf(result)));
        return true;
    }

    private boolean cmdList(CommandSender s, DataStore ds, String type, String target) {
        Set<String> keys;
        // Stays null for the bot scope, which has no per-target key.
        String lookup = null;
        if (type.equals("bot")) keys = ds.getBotAttributeKeys();
        else {
            lookup = resolveLookup(type, target);
            if (lookup == null) { s.sendMessage(lang("player-not-found", s, "%player%", target)); return true; }
            keys = type.equals("member") ? ds.getMemberAttributeKeys(lookup) : ds.getPlayerAttributeKeys(lookup);
        }
        // An empty or null key set gets a single no-attributes reply instead of a header.
        if (keys == null || keys.isEmpty()) {
            s.sendMessage(lang("no-attributes", s, "%type%", type, "%target%", target));
            return true;
        }
        s.sendMessage(lang("list-header", s, "%type%", type, "%target%", target));
        for (String k : keys) {
            // Each listed key is fetched again individually from the same scope to get its value.
            Object v = type.equals("bot") ? ds.getBotAttribute(k)
                    : type.equals("member") ? ds.getMemberAttribute(lookup, k)
                    : ds.getPlayerAttribute(lookup, k);
            s.sendMessage(lang("list-entry", s, "%key%", k, "%value%", v != null ? v.toString() : "null"));
        }
        return true;
    }

    /**
     * Maps the target to the key the store uses. The bot scope returns an empty string because it
     * has one shared set. The member scope uses the Discord id linked to an online player with
     * that exact name; otherwise it uses the target as typed. The player scope uses an online
     * player's UUID, then a target that parses as a UUID, and otherwise the name as typed.
     */
    private String resolveLookup(String type, String target) {
        if (type.equals("bot")) return "";
        if (type.equals("member")) {
            Player p = Bukkit.getPlayerExact(target);
            if (p != null) {
                String id = plugin.getLinkManager().getDiscordId(p.getUniqueId());
                if (id != null) return id;
            }
            return target;
        }
        Player p = Bukkit.getPlayerExact(target);
        if (p != null) return p.getUniqueId().toString();
        // Parsing and printing normalises the form, so an upper-case UUID is stored under its
        // lower-case text.
        try { return UUID.fromString(target).toString(); } catch (IllegalArgumentException e) { return target; }
    }

    private void sendUsage(CommandSender s) {
        s.sendMessage(lang("usage-header", s));
        s.sendMessage(lang("usage-get", s));
        s.sendMessage(lang("usage-set", s));
        s.sendMessage(lang("usage-inc", s));
        s.sendMessage(lang("usage-dec", s));
        s.sendMessage(lang("usage-list", s));
    }

    /**
     * Returns true so callers can return its result directly as handled.
     */
    private boolean usage(CommandSender s, String usage) {
        s.sendMessage(lang("usage-error", s, "%usage%", usage));
        return true;
    }

    private boolean checkPerm(CommandSender s, String perm) {
        if (!s.hasPermission(perm)) { s.sendMessage(lang("no-permission", s)); return false; }
        return true;
    }

    /**
     * Reads minecraft.zattr.<path> for the sender, replaces placeholder pairs in order, then
     * translates & colour codes. For example, ("%key%","coins","%value%","10") replaces two
     * placeholders; an odd trailing element is skipped by the loop bound.
     */
    private String lang(String path, CommandSender sender, String... replacements) {
        String msg = lang.getMessage("minecraft.zattr." + path, sender);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    private String arg(String[] args, int idx, String def) {
        // Falls back to def when the index is past the end, which is how the optional target
        // defaults to the sender's name.
        return idx < args.length ? args[idx] : def;
    }
}
