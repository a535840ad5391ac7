/*
 * Wraps a DataStorage, passing reads, writes and key listings through unchanged and adding numeric
 * increment and decrement for each scope. An increment reads the current value, converts it with
 * toLong, adds the amount, writes the long back and returns the new total. A decrement is an
 * increment by the negated amount.
 */
package melmelio.ru.voteevent.template;

import java.math.BigDecimal;
import java.util.Set;

public class DataStore {

    private final DataStorage storage;

    public DataStore(DataStorage storage) {
        this.storage = storage;
    }

    public Object getBotAttribute(String key) {
        return storage.getBotAttribute(key);
    }

    public void setBotAttribute(String key, Object value) {
        storage.setBotAttribute(key, value);
    }

    /**
     * A missing or non-numeric value starts from 0, and the result is stored as a long even if the
     * old value was text; a stored "10" plus 5 writes 15. Long addition wraps on overflow without
     * an error.
     */
    public long incBotAttribute(String key, long amount) {
        Object current = storage.getBotAttribute(key);
        long val = toLong(current);
        val += amount;
        storage.setBotAttribute(key, val);
        return val;
    }

    public long decBotAttribute(String key, long amount) {
        // On a stored 10, decBotAttribute(k, 3) writes 7; nothing stops the value from going below
        // zero.
        return incBotAttribute(key, -amount);
    }

    public Set<String> getBotAttributeKeys() {
        return storage.getBotAttributeKeys();
    }

    public Object getMemberAttribute(String memberId, String key) {
        return storage.getMemberAttribute(memberId, key);
    }

    public void setMemberAttribute(String memberId, String key, Object value) {
        storage.setMemberAttribute(memberId, key, value);
    }

    public long incMemberAttribute(String memberId, String key, long amount) {
        Object current = storage.getMemberAttribute(memberId, key);
        long val = toLong(current);
        val += amount;
        storage.setMemberAttribute(memberId, key, val);
        return val;
    }

    public long decMemberAttribute(String memberId, String key, long amount) {
        return incMemberAttribute(memberId, key, -amount);
    }

    public Set<String> getMemberAttributeKeys(String memberId) {
        return storage.getMemberAttributeKeys(memberId);
    }

    public Object getPlayerAttribute(String uuid, String key) {
        return storage.getPlayerAttribute(uuid, key);
    }

    public void setPlayerAttribute(String uuid, String key, Object value) {
        storage.setPlayerAttribute(uuid, key, value);
    }

    public long incPlayerAttribute(String uuid, String key, long amount) {
        Object current = storage.getPlayerAttribute(uuid, key);
        long val = toLong(current);
        val += amount;
        storage.setPlayerAttribute(uuid, key, val);
        return val;
    }

    public long decPlayerAttribute(String uuid, String key, long amount) {
        return incPlayerAttribute(uuid, key, -amount);
    }

    public Set<String> getPlayerAttributeKeys(String uuid) {
        return storage.getPlayerAttributeKeys(uuid);
    }

    public Set<String> getAllPlayerKeys() {
        return storage.getAllPlayerKeys();
    }

    /**
     * Numeric text, such as the "10" that /zattr set stores, counts as its number; other text as 0.
     */
    private static long toLong(Object value) {
        // Other Number types such as Double are truncated toward zero, so 2.9 gives 2.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            // BigDecimal also reads decimals and exponents after trimming: " 12.7" gives 12 and
            // "1e3" gives 1000. null is not a String and gives 0.
            return value instanceof String ? new BigDecimal(((String) value).trim()).longValue() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void close() {
        storage.close();
    }
}
