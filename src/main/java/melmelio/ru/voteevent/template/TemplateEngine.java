package melmelio.ru.voteevent.template;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import me.clip.placeholderapi.PlaceholderAPI;
import melmelio.ru.voteevent.LinkManager;

/**
 * Renders templates against one shared context that holds the crypto and HTTP functions and the
 * mc.broadcast action. The server thread and long-poll threads render through the same engine,
 * so a render holds the engine for its whole run.
 */
public class TemplateEngine {

    private final TemplateContext context;
    private Player player;

    public TemplateEngine(DataStore dataStore, LinkManager linkManager, Logger logger) {
        this.context = new TemplateContext(dataStore, linkManager);
        new CryptoFunctions(context).register(context);
        new HttpFunctions(context, logger).register(context);
        // Colour codes are translated as for command output; the console gets the text as well.
        context.registerAction("mc.broadcast", args -> {
            String text = ChatColor.translateAlternateColorCodes('&', args.isEmpty() ? "" : context.toString(args.get(0)));
            for (Player online : Bukkit.getOnlinePlayers()) {
                online.sendMessage(text);
            }
            Bukkit.getConsoleSender().sendMessage(text);
        });
    }

    public TemplateContext getContext() {
        return context;
    }

    /**
     * The player whose PlaceholderAPI placeholders the next renders fill in; null for none.
     */
    public synchronized void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * <return> and a failed <require> end the render early with their value in place of the text.
     */
    public synchronized String render(String template) {
        String result;
        try {
            TemplateNode.BlockNode root = new TemplateParser(new TemplateTokenizer(template).tokenize()).parse();
            result = context.toString(root.evaluate(context));
        } catch (TemplateNode.ReturnSignal signal) {
            result = context.toString(signal.value);
        }
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            result = PlaceholderAPI.setPlaceholders(player, result);
        }
        return result;
    }
}
