/*
 * Keeps the Discord bot's presence in step with bot_status.yml in the plugin data folder. The
 * constructor loads the file, extracting the bundled default when it is absent. setJDA, reload and
 * the status setters each end by calling apply, which reads enabled, type and text, expands
 * placeholders and sets the activity. apply does nothing until setJDA has supplied a client.
 * startAutoRefresh repeats apply on an async timer, so placeholder values in the status stay
 * current.
 */
package melmelio.ru.voteevent;

import java.io.File;
import java.io.IOException;

import me.clip.placeholderapi.PlaceholderAPI;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Activity;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class BotStatusManager {
    private final Plugin plugin;
    private final File statusFile;
    private FileConfiguration config;
    private JDA jda;
    private BukkitTask refreshTask;
    /**
     * Timer period in server ticks; 600 ticks is 30 seconds at the usual 20 ticks per second.
     */
    private int refreshInterval = 600;

    public BotStatusManager(Plugin plugin) {
        this.plugin = plugin;
        this.statusFile = new File(plugin.getDataFolder(), "bot_status.yml");
        load();
    }

    public void setJDA(JDA jda) {
        this.jda = jda;
        apply();
    }

    public void startAutoRefresh() {
        // Cancelling any earlier timer first means repeated calls never leave two timers running.
        stopAutoRefresh();
        // apply runs off the main thread, and the first run waits a full interval because delay
        // and period are both refreshInterval.
        refreshTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::apply,
                refreshInterval,
                refreshInterval
        );
    }

    public void stopAutoRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    public void apply() {
        if (jda == null) return;

        boolean enabled = config.getBoolean("enabled", true);
        if (!enabled) {
            // A null activity clears the shown status rather than leaving the last one in place.
            jda.getPresence().setActivity(null);
            return;
        }

        String type = config.getString("type", "playing");
        String text = config.getString("text", "с сервером");
        text = resolvePlaceholders(text);

        Activity activity = buildActivity(type, text);
        jda.getPresence().setActivity(activity);
    }

    private String resolvePlaceholders(String text) {
        if (text == null) return null;
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return text;
        // Placeholders are resolved against the first online player, or against null when nobody
        // is online.
        Player player = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    public void setRefreshInterval(int ticks) {
        // Clamped to at least 20 ticks: 5 becomes 20, while 1200 stays 1200. A running timer is
        // restarted so the new period applies; a stopped one stays stopped.
        this.refreshInterval = Math.max(20, ticks);
        if (refreshTask != null) {
            startAutoRefresh();
        }
    }

    public void reload() {
        load();
        apply();
    }

    private void load() {
        if (!statusFile.exists()) {
            // With replace set to false, an existing file is never overwritten.
            plugin.saveResource("bot_status.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(statusFile);
    }

    public void save() {
        try {
            config.save(statusFile);
        } catch (IOException e) {
            // A failed write only logs; the in-memory config keeps the change, and callers still
            // apply it.
            plugin.getLogger().warning("Failed to save bot_status.yml: " + e.getMessage());
        }
    }

    public void setStatus(String type, String text) {
        config.set("enabled", true);
        // The type is stored lowercased, and a null type or text falls back to the same defaults
        // apply reads.
        config.set("type", type != null ? type.toLowerCase() : "playing");
        config.set("text", text != null ? text : "с сервером");
        save();
        apply();
    }

    public void setStatusText(String text) {
        config.set("text", text != null ? text : "с сервером");
        save();
        apply();
    }

    public String getType() {
        return config.getString("type", "playing");
    }

    public String getText() {
        return config.getString("text", "с сервером");
    }

    private Activity buildActivity(String type, String text) {
        // Matching ignores case, and any unknown type falls back to playing.
        return switch (type.toLowerCase()) {
            case "watching" -> Activity.watching(text);
            case "listening" -> Activity.listening(text);
            case "competing" -> Activity.competing(text);
            case "custom" -> Activity.customStatus(text);
            default -> Activity.playing(text);
        };
    }
}
