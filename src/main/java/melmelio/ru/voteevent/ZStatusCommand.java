/*
 * Handles the /zstatus command by reading its first argument and passing the change on to a
 * BotStatusManager, which holds the status type, text and refresh interval. With no arguments it
 * prints the current type and text followed by usage lines, and an unknown subcommand prints usage
 * only. Every branch returns true, so Bukkit never adds its own usage message. All replies go
 * through msg, which turns & colour codes into chat colours.
 */
package melmelio.ru.voteevent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * {@code /zstatus} command for changing the bot's status.
 *
 * <p>Supported subcommands:
 * <ul>
 *   <li>{@code /zstatus set <type> <text>} — set both type and text</li>
 *   <li>{@code /zstatus settype <type>} — change status type only</li>
 *   <li>{@code /zstatus settext <text>} — change status text only</li>
 *   <li>{@code /zstatus reload} — reload status from file</li>
 *   <li>{@code /zstatus interval <ticks>} — change refresh interval (20 ticks = 1 second)</li>
 *   <li>{@code /zstatus} — show current status</li>
 * </ul>
 */
public class ZStatusCommand implements CommandExecutor {

    /**
     * All reads and changes of the status go through this manager, and the command keeps no status
     * of its own.
     */
    private final BotStatusManager botStatusManager;

    public ZStatusCommand(BotStatusManager botStatusManager) {
        this.botStatusManager = botStatusManager;
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            sendStatus(s);
            return true;
        }

        // Subcommands match without regard to case, so "SET" reaches cmdSet too. args[0] exists
        // here because the empty case returned above.
        switch (args[0].toLowerCase()) {
            case "set":
                return cmdSet(s, args);
            case "settype":
                return cmdSetType(s, args);
            case "settext":
                return cmdSetText(s, args);
            // Any arguments after "reload" are ignored.
            case "reload":
                botStatusManager.reload();
                msg(s, "&aStatus reloaded from file.");
                return true;
            case "interval":
                return cmdInterval(s, args);
            default:
                sendUsage(s);
                return true;
        }
    }

    private boolean cmdSet(CommandSender s, String[] args) {
        // Needs a type and at least one word of text, so "/zstatus set watching" (length 2) prints
        // usage instead.
        if (args.length < 3) {
            msg(s, "&c/zstatus set <type> <text>");
            msg(s, "&7type: playing, watching, listening, competing, custom");
            return true;
        }
        // The lowercased type goes to setStatus as it is, and this method does no check against
        // the names in the usage line.
        String type = args[1].toLowerCase();
        // Text may span several arguments: "/zstatus set playing on the server" gives args {set,
        // playing, on, the, server} and text "on the server".
        String text = joinArgs(2, args);
        botStatusManager.setStatus(type, text);
        msg(s, "&aStatus set to: &f" + type + " &7\"" + text + "\"");
        return true;
    }

    private boolean cmdSetType(CommandSender s, String[] args) {
        if (args.length < 2) {
            msg(s, "&c/zstatus settype <type>");
            msg(s, "&7type: playing, watching, listening, competing, custom");
            return true;
        }
        String type = args[1].toLowerCase();
        // keep current text
        String text = botStatusManager.getText();
        // Calls the combined setter with the unchanged text, so only the type actually changes.
        botStatusManager.setStatus(type, text);
        msg(s, "&aStatus type set to: &f" + type);
        return true;
    }

    private boolean cmdSetText(CommandSender s, String[] args) {
        if (args.length < 2) {
            msg(s, "&c/zstatus settext <text>");
            return true;
        }
        // Text starts at index 1, so "/zstatus settext hello world" yields "hello world".
        String text = joinArgs(1, args);
        botStatusManager.setStatusText(text);
        msg(s, "&aStatus text set to: &f\"" + text + "\"");
        return true;
    }

    private boolean cmdInterval(CommandSender s, String[] args) {
        if (args.length < 2) {
            msg(s, "&c/zstatus interval <ticks>");
            msg(s, "&720 ticks = 1 second");
            return true;
        }
        try {
            // parseInt throws for non-digits or values beyond the int range, and the handler below
            // reports them. Zero or negative values pass through unchanged.
            int ticks = Integer.parseInt(args[1]);
            botStatusManager.setRefreshInterval(ticks);
            // Seconds use integer division, so 30 ticks shows "1s" and 10 ticks shows "0s".
            msg(s, "&aRefresh interval set to &f" + ticks + " &aticks (" + (ticks / 20) + "s)");
        } catch (NumberFormatException e) {
            msg(s, "&cInvalid number: " + args[1]);
        }
        return true;
    }

    private void sendStatus(CommandSender s) {
        msg(s, "&6=== Bot Status ===");
        msg(s, " &7Type: &f" + botStatusManager.getType());
        msg(s, " &7Text: &f\"" + botStatusManager.getText() + "\"");
        msg(s, " &7Use: &e/zstatus set <type> <text>");
        msg(s, " &7Use: &e/zstatus settype <type>");
        msg(s, " &7Use: &e/zstatus settext <text>");
        msg(s, " &7Use: &e/zstatus reload");
        msg(s, " &7Use: &e/zstatus interval <ticks>");
    }

    private void sendUsage(CommandSender s) {
        msg(s, "&6=== ZStatus ===");
        msg(s, " &e/zstatus set <type> <text>");
        msg(s, " &e/zstatus settype <type>");
        msg(s, " &e/zstatus settext <text>");
        msg(s, " &e/zstatus reload");
        msg(s, " &e/zstatus interval <ticks>");
    }

    /**
     * Joins args[start..] with single spaces and returns an empty string when start is at or past
     * the end. Callers check the length first, so at least one word is present.
     */
    private static String joinArgs(int start, String[] args) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            // The separator goes before every word except the first, so there is no leading or
            // trailing space.
            if (sb.length() > 0) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString();
    }

    private static void msg(CommandSender s, String text) {
        s.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
    }
}
