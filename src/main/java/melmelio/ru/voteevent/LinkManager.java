package melmelio.ru.voteevent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps a one-to-one link between Minecraft UUIDs and Discord IDs in two maps that must always
 * change together. links.yml stores only the UUID-to-Discord direction, and the reverse map is
 * rebuilt from it on load.
 */
public class LinkManager {

    private final VoteEventPlugin plugin;
    private final File linksFile;
    private YamlConfiguration linksConfig;
    private final Map<UUID, String> minecraftToDiscord = new HashMap<>(); // Minecraft UUID -> Discord ID
    private final Map<String, UUID> discordToMinecraft = new HashMap<>(); // Discord ID -> Minecraft UUID

    public LinkManager(VoteEventPlugin plugin) {
        this.plugin = plugin;
        this.linksFile = new File(plugin.getDataFolder(), "links.yml");
        loadLinks(); // Загружаем привязки при запуске
    }

    private void loadLinks() {
        if (!linksFile.exists()) {
            try {
                // If creation fails, the error is only logged and loading still goes ahead.
                linksFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create links.yml: " + e.getMessage());
            }
        }
        linksConfig = YamlConfiguration.loadConfiguration(linksFile);
        // Only top-level keys are read. Keys that are not UUIDs are skipped with a warning. If two
        // UUIDs in the file share one Discord ID, the later one wins in the reverse map while both
        // stay in the forward map.
        for (String minecraftUuidString : linksConfig.getKeys(false)) {
            try {
                UUID mcUuid = UUID.fromString(minecraftUuidString);
                String discordId = linksConfig.getString(minecraftUuidString);
                if (discordId != null) {
                    minecraftToDiscord.put(mcUuid, discordId);
                    discordToMinecraft.put(discordId, mcUuid);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID found in links.yml: " + minecraftUuidString);
            }
        }
        plugin.getLogger().info("Loaded " + minecraftToDiscord.size() + " links.");
    }

    public void saveLinks() {
        // Перезаписываем файл новыми данными
        linksConfig = new YamlConfiguration(); // Очищаем старый конфиг
        for (Map.Entry<UUID, String> entry : minecraftToDiscord.entrySet()) {
            linksConfig.set(entry.getKey().toString(), entry.getValue()); // UUID как ключ, Discord ID как значение
        }
        try {
            // A failed save is only logged, and the in-memory maps keep the change.
            linksConfig.save(linksFile);
            plugin.getLogger().info("Saved " + minecraftToDiscord.size() + " links.");
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save links.yml: " + e.getMessage());
        }
    }

    /**
     * Removes both earlier links first: the player's old Discord ID, and whichever player held
     * this Discord ID before. Skipping either would leave a reverse entry pointing at the wrong
     * account.
     */
    public void linkAccount(UUID minecraftUuid, String discordId) {
        // Удаляем старые привязки, если есть
        String existingDiscordIdForMc = minecraftToDiscord.remove(minecraftUuid);
        if (existingDiscordIdForMc != null) {
            discordToMinecraft.remove(existingDiscordIdForMc);
        }
        UUID existingMcUuidForDiscord = discordToMinecraft.remove(discordId);
        if (existingMcUuidForDiscord != null) {
            minecraftToDiscord.remove(existingMcUuidForDiscord);
        }

        // Добавляем новую привязку
        minecraftToDiscord.put(minecraftUuid, discordId);
        discordToMinecraft.put(discordId, minecraftUuid);
        saveLinks(); // Сохраняем в файл
    }

    public void unlinkAccount(UUID minecraftUuid) {
        String discordId = minecraftToDiscord.remove(minecraftUuid);
        if (discordId != null) {
            discordToMinecraft.remove(discordId);
            saveLinks(); // Сохраняем в файл
        }
    }

    public String getDiscordId(UUID minecraftUuid) {
        return minecraftToDiscord.get(minecraftUuid);
    }

    /**
     * Returns null when the Discord ID is not linked.
     */
    public String getMinecraftUuid(String discordId) {
        UUID mcUuid = discordToMinecraft.get(discordId);
        return mcUuid != null ? mcUuid.toString() : null;
    }
}
