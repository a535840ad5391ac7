package melmelio.ru.voteevent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps a one-to-one link between Minecraft UUIDs and Discord IDs in two maps that must always
 * change together. The LinkStorage stores only the UUID-to-Discord direction, and the reverse map
 * is rebuilt from it on load.
 */
public class LinkManager {

    private final VoteEventPlugin plugin;
    private final LinkStorage storage;
    private final Map<UUID, String> minecraftToDiscord = new HashMap<>(); // Minecraft UUID -> Discord ID
    private final Map<String, UUID> discordToMinecraft = new HashMap<>(); // Discord ID -> Minecraft UUID

    public LinkManager(VoteEventPlugin plugin, LinkStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        loadLinks(); // Загружаем привязки при запуске
    }

    private void loadLinks() {
        // If two UUIDs share one Discord ID, the later one wins in the reverse map while both
        // stay in the forward map.
        for (Map.Entry<UUID, String> entry : storage.loadAll().entrySet()) {
            minecraftToDiscord.put(entry.getKey(), entry.getValue());
            discordToMinecraft.put(entry.getValue(), entry.getKey());
        }
        plugin.getLogger().info("Loaded " + minecraftToDiscord.size() + " links.");
    }

    public void saveLinks() {
        // Every link change already goes to the storage; this writes the current map once more.
        for (Map.Entry<UUID, String> entry : minecraftToDiscord.entrySet()) {
            storage.saveLink(entry.getKey(), entry.getValue());
        }
        plugin.getLogger().info("Saved " + minecraftToDiscord.size() + " links.");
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
            storage.removeLink(existingMcUuidForDiscord);
        }

        // Добавляем новую привязку
        minecraftToDiscord.put(minecraftUuid, discordId);
        discordToMinecraft.put(discordId, minecraftUuid);
        storage.saveLink(minecraftUuid, discordId); // Сохраняем
    }

    public void unlinkAccount(UUID minecraftUuid) {
        String discordId = minecraftToDiscord.remove(minecraftUuid);
        if (discordId != null) {
            discordToMinecraft.remove(discordId);
            storage.removeLink(minecraftUuid); // Сохраняем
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
