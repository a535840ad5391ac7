/*
 * Storage contract for attributes at three scopes, bot-wide, per Discord member id and per player
 * UUID, each with read, write and key listing, plus a listing of all player keys and close.
 */
package melmelio.ru.voteevent.template;

import java.util.Set;

public interface DataStorage {
    Object getBotAttribute(String key);
    void setBotAttribute(String key, Object value);
    Set<String> getBotAttributeKeys();

    Object getMemberAttribute(String memberId, String key);
    void setMemberAttribute(String memberId, String key, Object value);
    Set<String> getMemberAttributeKeys(String memberId);

    Object getPlayerAttribute(String uuid, String key);
    void setPlayerAttribute(String uuid, String key, Object value);
    Set<String> getPlayerAttributeKeys(String uuid);
    Set<String> getAllPlayerKeys();

    void close();
}
