/*
 * Persists links between Minecraft player UUIDs and Discord id strings in links.yml in the
 * plugin's data folder, one top-level key per UUID. loadAll reads the file into a new map and
 * keeps the parsed configuration. saveLink and removeLink edit that configuration and then rewrite
 * the whole file.
 */
package melmelio.ru.voteevent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public class YamlLinkStorage implements LinkStorage {

    private final VoteEventPlugin plugin;
    private final File linksFile;
    /**
     * Null until loadAll parses an existing file; if the file was missing, the first save or
     * remove starts from an empty configuration instead.
     */
    private YamlConfiguration config;

    public YamlLinkStorage(VoteEventPlugin plugin) {
        this.plugin = plugin;
        this.linksFile = new File(plugin.getDataFolder(), "links.yml");
    }

    @Override
    public Map<UUID, String> loadAll() {
        Map<UUID, String> map = new HashMap<>();
        if (!linksFile.exists()) {
            try {
                linksFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create links.yml: " + e.getMessage());
            }
            // A file that did not exist yields an empty map and leaves config null.
            return map;
        }

        config = YamlConfiguration.loadConfiguration(linksFile);
        for (String uuidStr : config.getKeys(false)) {
            try {
                UUID mcUuid = UUID.fromString(uuidStr);
                String discordId = config.getString(uuidStr);
                // Entries for which getString yields null are left out of the map.
                if (discordId != null) map.put(mcUuid, discordId);
            } catch (IllegalArgumentException e) {
                // A key that is not a valid UUID is logged and skipped, and the load continues.
                plugin.getLogger().warning("Invalid UUID in links.yml: " + uuidStr);
            }
        }
        return map;
    }

    @Override
    public void saveLink(UUID mcUuid, String discordId) {
        if (config == null) config = new YamlConfiguration();
        config.set(mcUuid.toString(), discordId);
        save();
    }

    @Override
    public void removeLink(UUID mcUuid) {
        if (config == null) config = new YamlConfiguration();
        // Setting null deletes the key from the configuration before the file is written.
        config.set(mcUuid.toString(), null);
        save();
    }

    private void save() {
        try {
            config.save(linksFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save links.yml: " + e.getMessage());
        }
    }

    @Override
    public void close() {}
}
