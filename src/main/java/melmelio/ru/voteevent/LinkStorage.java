/*
 * Contract for storing the Discord id linked to each player UUID: load all, save, remove and
 * close.
 */
package melmelio.ru.voteevent;

import java.util.Map;
import java.util.UUID;

public interface LinkStorage {
    Map<UUID, String> loadAll();

    void saveLink(UUID playerUuid, String discordId);

    void removeLink(UUID playerUuid);

    void close();
}
