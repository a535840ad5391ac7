package melmelio.ru.voteevent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Reads the texts players and Discord users see from lang_<language>.yml in the data folder, with
 * missing keys filled in from the bundled file.
 */
public class LangManager {

    private final VoteEventPlugin plugin;
    private FileConfiguration langConfig;
    private String langFile;

    public LangManager(VoteEventPlugin plugin, String lang) {
        this.plugin = plugin;
        // The language code becomes part of the file name, e.g. "en" gives "lang_en.yml".
        this.langFile = "lang_" + lang + ".yml";
        loadLanguageFile();
    }

    private void loadLanguageFile() {
        File file = new File(plugin.getDataFolder(), langFile);
        if (!file.exists()) {
            // Copies the bundled file only when none exists, so edits on disk are kept across
            // restarts.
            plugin.saveResource(langFile, false);
        }

        langConfig = YamlConfiguration.loadConfiguration(file);

        InputStream defConfigStream = plugin.getResource(langFile);
        if (defConfigStream != null) {
            // Merge missing keys from the bundled language file and write them back to disk
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
            langConfig.setDefaults(defConfig);
            langConfig.options().copyDefaults(true);
            try {
                langConfig.save(file);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save language file!", e);
            }
        }
    }

    public String getMessage(String path) {
        // Never returns null: a missing key yields a visible placeholder naming the path, which
        // also goes through '&' color translation.
        String message = langConfig.getString(path, "Message not found: " + path);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * The message as getMessage(path) gives it, with PlaceholderAPI placeholders set for the
     * sender when it is a player and PlaceholderAPI is installed.
     */
    public String getMessage(String path, CommandSender sender) {
        String message = getMessage(path);
        if (sender instanceof Player player && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            return PlaceholderAPI.setPlaceholders(player, message);
        }
        return message;
    }
}
