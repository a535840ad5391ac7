/*
 * Contract for pending link codes mapped to a player UUID with a creation time, looked up by code
 * or by player.
 */
package melmelio.ru.voteevent;

import java.util.UUID;

public interface LinkingSessionStorage {

    void saveCode(String code, UUID playerUuid, long createdAt);

    UUID getPlayerUuidByCode(String code);

    void removeCode(String code);

    String getCodeForPlayer(UUID playerUuid);

    boolean hasPendingLink(UUID playerUuid);

    void cleanup();

    void close();
}
