/*
 * Reads from the sync section of the config which bot, member and player attribute keys are
 * synced, and whether links are synced.
 */
package melmelio.ru.voteevent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class SyncConfig {
    /**
     * A null set means every key is synced; an empty set means none.
     */
    private final Set<String> syncedBotKeys;
    private final Set<String> syncedMemberKeys;
    private final Set<String> syncedPlayerKeys;
    private final boolean syncLinks;

    public SyncConfig(FileConfiguration config) {
        this.syncedBotKeys = parseSyncList(config, "sync.attributes.bot");
        this.syncedMemberKeys = parseSyncList(config, "sync.attributes.member");
        this.syncedPlayerKeys = parseSyncList(config, "sync.attributes.player");
        this.syncLinks = config.getBoolean("sync.links", true);
    }

    /**
     * A missing path, true, or the string all or true in any case gives null. False, any other
     * string or any other type gives an empty set, and a list gives exactly its entries.
     */
    private static Set<String> parseSyncList(FileConfiguration config, String path) {
        if (!config.contains(path)) return null;
        if (config.isBoolean(path)) {
            return config.getBoolean(path) ? null : Collections.emptySet();
        }
        if (config.isList(path)) {
            return new HashSet<>(config.getStringList(path));
        }
        if (config.isString(path)) {
            String val = config.getString(path);
            if (val.equalsIgnoreCase("all") || val.equalsIgnoreCase("true")) return null;
            return Collections.emptySet();
        }
        return Collections.emptySet();
    }

    public boolean shouldSyncBot(String key) {
        return syncedBotKeys == null || syncedBotKeys.contains(key);
    }

    /**
     * The member ID is ignored; only the key decides.
     */
    public boolean shouldSyncMember(String memberId, String key) {
        return syncedMemberKeys == null || syncedMemberKeys.contains(key);
    }

    public boolean shouldSyncPlayer(String uuid, String key) {
        return syncedPlayerKeys == null || syncedPlayerKeys.contains(key);
    }

    public boolean syncLinks() {
        return syncLinks;
    }
}
