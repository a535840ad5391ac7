/*
 * Handles an admin command that manages and runs custom commands held by CustomCommandManager.
 * After one permission check, the first argument chooses list, info, run, create, remove or
 * reload. Any other word is passed to the manager as a command name with the remaining arguments,
 * the same way run does. Replies are colour-translated from & codes; only the permission message
 * comes from LangManager, and the other texts are fixed in the code.
 */
package melmelio.ru.voteevent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import melmelio.ru.voteevent.customcommands.CustomCommand;
import melmelio.ru.voteevent.customcommands.CustomCommandManager;

public class ZCCCommand implements CommandExecutor {

    private final CustomCommandManager manager;
    private final LangManager lang;

    public ZCCCommand(CustomCommandManager manager, LangManager lang) {
        this.manager = manager;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("melmelio.cc")) {
            sender.sendMessage(color(lang.getMessage("minecraft.general.no-permission", sender)));
            return true;
        }

        // With no subcommand, a one-line usage hint is shown.
        if (args.length == 0) {
            sender.sendMessage(color("&eИспользование: /zcc <list|run|create|remove|reload>"));
            return true;
        }

        String sub = args[0].toLowerCase();

        switch (sub) {
            case "list": {
                // The names come from the manager as they are, and each is printed on its own line
                // under the header.
                List<String> cmds = manager.listCommands();
                if (cmds.isEmpty()) {
                    sender.sendMessage(color("&cНет кастомных команд."));
                } else {
                    sender.sendMessage(color("&6Кастомные команды:"));
                    for (String c : cmds) {
                        sender.sendMessage(color(" &7- &e" + c));
                    }
                }
                break;
            }
            case "info": {
                if (args.length < 2) { sender.sendMessage(color("&c/zcc info <name>")); return true; }
                CustomCommand infoCmd = manager.getCommand(args[1]);
                if (infoCmd == null) {
                    sender.sendMessage(color("&cКоманда '" + args[1] + "' не найдена."));
                    break;
                }
                sender.sendMessage(color("&6Команда: &e" + infoCmd.getName()));
                sender.sendMessage(color("&6Шаблон:"));
                // Stored templates can hold real newlines, so each line is shown as a separate
                // message.
                for (String line : infoCmd.getTemplate().split("\n")) {
                    sender.sendMessage(color(" &7" + line));
                }
                sender.sendMessage(color("&6Кулдаун: &e" + infoCmd.getCooldown() + "с"));
                sender.sendMessage(color("&6Описание: &e" + infoCmd.getDescription()));
                break;
            }
            case "run": {
                if (args.length < 2) { sender.sendMessage(color("&c/zcc run <name> [args...]")); return true; }
                String cmdName = args[1];
                // Everything after the name becomes arguments: "run greet a b" passes ["a","b"],
                // and a bare "run greet" passes an empty array.
                String[] cmdArgs = Arrays.copyOfRange(args, 2, args.length);
                String result = manager.execute(sender, cmdName, cmdArgs);
                // A null result means there is nothing to print.
                if (result != null) {
                    for (String line : result.split("\n")) {
                        sender.sendMessage(color(line));
                    }
                }
                break;
            }
            case "create": {
                if (args.length < 3) {
                    sender.sendMessage(color("&c/zcc create <name> <template>"));
                    sender.sendMessage(color("&7Используй &e\\n &7для новой строки в шаблоне"));
                    return true;
                }
                String name = args[1];
                // Arguments after the name are rejoined with single spaces, and the two characters
                // backslash and n become a real newline, so "create hi Hello\nWorld" stores two
                // lines.
                String template = String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        .replace("\\n", "\n");
                // A command created here has an empty description, a cooldown of 0 and an empty
                // list.
                CustomCommand cc = new CustomCommand(name, template, "",
                        0, Collections.emptyList());
                manager.addCommand(cc);
                sender.sendMessage(color("&aКоманда '" + name + "' создана!"));
                break;
            }
            case "remove":
                if (args.length < 2) { sender.sendMessage(color("&c/zcc remove <name>")); return true; }
                manager.removeCommand(args[1]);
                sender.sendMessage(color("&aКоманда '" + args[1] + "' удалена."));
                break;
            case "reload":
                // Reloading asks the manager to load the commands again.
                manager.load();
                sender.sendMessage(color("&aКоманды перезагружены."));
                break;
            default: {
                // Treat as shortcut: /zcc <name> is same as /zcc run <name>
                String result = manager.execute(sender, sub, Arrays.copyOfRange(args, 1, args.length));
                if (result != null) {
                    for (String line : result.split("\n")) {
                        sender.sendMessage(color(line));
                    }
                }
                break;
            }
        }
        // Always returns true, so Bukkit never shows the usage text registered for the command.
        return true;
    }

    /**
     * Turns & colour codes into section-sign codes, for both the fixed texts and the output of
     * executed commands.
     */
    private String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
