/*
 * Stores bot-wide, per-member and per-player key/value attributes in three MySQL tables, one row
 * per subject and key. Construction creates any missing tables, so every later call can assume
 * they exist. Each getter or setter first asks SyncConfig whether the key is shared between
 * servers; if not, the key is prefixed with this server's name before it reaches SQL. Values go
 * through toJson on the way in and fromJson on the way out. The key-listing methods strip this
 * server's prefix again. Every call opens and closes its own connection and turns SQLException
 * into RuntimeException.
 */
package melmelio.ru.voteevent.template;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import melmelio.ru.voteevent.SyncConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * MySQL-backed DataStore.
 *
 * Table design:
 *   Each data type has its own table with a PRIMARY KEY on subject+attribute,
 *   so writes are done as upserts.
 *
 *   bot_attrs:     (attr_key VARCHAR(128) PRIMARY KEY, attr_value TEXT)
 *   member_attrs:  (member_id VARCHAR(20) NOT NULL, attr_key VARCHAR(128) NOT NULL, attr_value TEXT, PRIMARY KEY(member_id, attr_key))
 *   player_attrs:  (uuid VARCHAR(36) NOT NULL, attr_key VARCHAR(128) NOT NULL, attr_value TEXT, PRIMARY KEY(uuid, attr_key))
 *
 * Keys are prefixed with server name when syncConfig says sync=false.
 */
public class MySQLDataStorage implements DataStorage {

    /**
     * Connections come from here one per operation; nothing is held open between calls.
     */
    private final DataSource dataSource;
    private final String botTable;
    private final String memberTable;
    private final String playerTable;
    /**
     * One mapper serves every toJson and fromJson call on this instance.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Prefix for unsynced keys and the prefix that the key listings strip, so it must stay the
     * same across restarts for stored unsynced rows to be found again.
     */
    private final String serverName;
    private final SyncConfig syncConfig;

    public MySQLDataStorage(DataSource dataSource, String tablePrefix, String serverName, SyncConfig syncConfig) {
        this.dataSource = dataSource;
        // Table names are plain concatenation, e.g. prefix "ve_" gives "ve_bot_attrs"; the prefix
        // is spliced into SQL text, not bound as a parameter.
        this.botTable = tablePrefix + "bot_attrs";
        this.memberTable = tablePrefix + "member_attrs";
        this.playerTable = tablePrefix + "player_attrs";
        this.serverName = serverName;
        this.syncConfig = syncConfig;
        // Runs at construction, so a database that cannot be reached or a failed CREATE makes the
        // constructor throw.
        createTables();
    }

    private void createTables() {
        try (Connection conn = dataSource.getConnection()) {
            // IF NOT EXISTS makes repeated startups harmless and leaves existing tables and rows
            // untouched.
            conn.prepareStatement(
                "CREATE TABLE IF NOT EXISTS " + botTable +
                " (attr_key VARCHAR(128) PRIMARY KEY, attr_value TEXT)" +
                " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            ).executeUpdate();

            conn.prepareStatement(
                "CREATE TABLE IF NOT EXISTS " + memberTable +
                " (member_id VARCHAR(20) NOT NULL, attr_key VARCHAR(128) NOT NULL," +
                " attr_value TEXT, PRIMARY KEY (member_id, attr_key))" +
                " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            ).executeUpdate();

            conn.prepareStatement(
                "CREATE TABLE IF NOT EXISTS " + playerTable +
                " (uuid VARCHAR(36) NOT NULL, attr_key VARCHAR(128) NOT NULL," +
                " attr_value TEXT, PRIMARY KEY (uuid, attr_key))" +
                " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            ).executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create DataStore tables", e);
        }
    }

    /**
     * Example: serverName "lobby", key "votes", not synced gives "lobby:votes"; synced keeps
     * "votes", so every server reads and writes the same row.
     */
    private String scopeKey(String key, boolean synced) {
        return synced ? key : serverName + ":" + key;
    }

    private String toJson(Object value) {
        try {
            // A null value becomes a null string, which the setters store as SQL NULL.
            return value != null ? mapper.writeValueAsString(value) : null;
        } catch (Exception e) {
            // If Jackson cannot serialize the value, its toString() is stored instead, so reading
            // it back yields whatever fromJson makes of that text.
            return value != null ? value.toString() : null;
        }
    }

    private Object fromJson(String jsonStr) {
        // An empty or NULL column reads back as null, the same result as a missing row.
        if (jsonStr == null || jsonStr.isEmpty()) return null;
        try {
            // Type is chosen by the text's shape. "\"hi\"" gives String hi, "true" gives Boolean,
            // "3.5" gives Double, "42" gives Long; anything else, such as an object or "1e5", goes
            // to Jackson's generic reading. A stored Integer therefore comes back as Long.
            if (jsonStr.startsWith("\"")) return mapper.readValue(jsonStr, String.class);
            if (jsonStr.equals("true") || jsonStr.equals("false")) return Boolean.valueOf(jsonStr);
            if (jsonStr.matches("-?\\d+\\.\\d+")) return Double.valueOf(jsonStr);
            if (jsonStr.matches("-?\\d+")) return Long.valueOf(jsonStr);
            return mapper.readValue(jsonStr, Object.class);
        } catch (Exception e) {
            // Text that is not valid JSON is returned as the raw string rather than failing the
            // read.
            return jsonStr;
        }
    }

    @Override
    public Object getBotAttribute(String key) {
        // The sync decision must match the one setBotAttribute made for this key, or the read
        // looks up a different scoped key than the write stored.
        String scopedKey = scopeKey(key, syncConfig.shouldSyncBot(key));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT attr_value FROM " + botTable + " WHERE attr_key = ?")) {
            stmt.setString(1, scopedKey);
            try (ResultSet rs = stmt.executeQuery()) {
                // At most one row can match because attr_key is the primary key.
                return rs.next() ? fromJson(rs.getString("attr_value")) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get bot attribute", e);
        }
    }

    @Override
    public void setBotAttribute(String key, Object value) {
        String scopedKey = scopeKey(key, syncConfig.shouldSyncBot(key));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO " + botTable + " (attr_key, attr_value) VALUES (?, ?)" +
                 " ON DUPLICATE KEY UPDATE attr_value = ?")) {
            stmt.setString(1, scopedKey);
            String json = toJson(value);
            stmt.setString(2, json);
            // The UPDATE clause has its own placeholder, so the same JSON is bound twice.
            stmt.setString(3, json);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to set bot attribute", e);
        }
    }

    @Override
    public Set<String> getBotAttributeKeys() {
        Set<String> keys = new HashSet<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT attr_key FROM " + botTable);
             ResultSet rs = stmt.executeQuery()) {
            // Keys are returned unscoped: "lobby:votes" becomes "votes" on server lobby, while
            // keys carrying another server's prefix are returned unchanged. A synced and an
            // unsynced key with the same name collapse into one entry.
            while (rs.next()) {
                String k = rs.getString("attr_key");
                String prefix = serverName + ":";
                keys.add(k.startsWith(prefix) ? k.substring(prefix.length()) : k);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list bot attribute keys", e);
        }
        return keys;
    }

    @Override
    public Object getMemberAttribute(String memberId, String key) {
        // Member rows are keyed by the member id plus the scoped key, matching the composite
        // primary key.
        String scopedKey = scopeKey(key, syncConfig.shouldSyncMember(memberId, key));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT attr_value FROM " + memberTable + " WHERE member_id = ? AND attr_key = ?")) {
            stmt.setString(1, memberId);
            stmt.setString(2, scopedKey);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? fromJson(rs.getString("attr_value")) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get member attribute", e);
        }
    }

    @Override
    public void setMemberAttribute(String memberId, String key, Object value) {
        String scopedKey = scopeKey(key, syncConfig.shouldSyncMember(memberId, key));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO " + memberTable + " (member_id, attr_key, attr_value) VALUES (?, ?, ?)" +
                 " ON DUPLICATE KEY UPDATE attr_value = ?")) {
            stmt.setString(1, memberId);
            stmt.setString(2, scopedKey);
            String json = toJson(value);
            stmt.setString(3, json);
            // Same double binding as the bot upsert: value for INSERT and again for UPDATE.
            stmt.setString(4, json);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to set member attribute", e);
        }
    }

    @Override
    public Set<String> getMemberAttributeKeys(String memberId) {
        Set<String> keys = new HashSet<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT attr_key FROM " + memberTable + " WHERE member_id = ?")) {
            stmt.setString(1, memberId);
            // Rows for this member only; prefix stripping works as in getBotAttributeKeys.
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String k = rs.getString("attr_key");
                    String prefix = serverName + ":";
                    keys.add(k.startsWith(prefix) ? k.substring(prefix.length()) : k);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list member attribute keys", e);
        }
        return keys;
    }

    @Override
    public Object getPlayerAttribute(String uuid, String key) {
        // Sync is decided per player and key, so one player's attributes can mix shared and
        // server-local rows.
        String scopedKey = scopeKey(key, syncConfig.shouldSyncPlayer(uuid, key));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT attr_value FROM " + playerTable + " WHERE uuid = ? AND attr_key = ?")) {
            stmt.setString(1, uuid);
            stmt.setString(2, scopedKey);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? fromJson(rs.getString("attr_value")) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get player attribute", e);
        }
    }

    @Override
    public void setPlayerAttribute(String uuid, String key, Object value) {
        String scopedKey = scopeKey(key, syncConfig.shouldSyncPlayer(uuid, key));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO " + playerTable + " (uuid, attr_key, attr_value) VALUES (?, ?, ?)" +
                 " ON DUPLICATE KEY UPDATE attr_value = ?")) {
            stmt.setString(1, uuid);
            stmt.setString(2, scopedKey);
            String json = toJson(value);
            stmt.setString(3, json);
            stmt.setString(4, json);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to set player attribute", e);
        }
    }

    @Override
    public Set<String> getPlayerAttributeKeys(String uuid) {
        Set<String> keys = new HashSet<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT attr_key FROM " + playerTable + " WHERE uuid = ?")) {
            stmt.setString(1, uuid);
            // Rows for this player only; prefix stripping works as in getBotAttributeKeys.
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String k = rs.getString("attr_key");
                    String prefix = serverName + ":";
                    keys.add(k.startsWith(prefix) ? k.substring(prefix.length()) : k);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list player attribute keys", e);
        }
        return keys;
    }

    @Override
    public Set<String> getAllPlayerKeys() {
        Set<String> keys = new HashSet<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT DISTINCT uuid FROM " + playerTable);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) keys.add(rs.getString("uuid"));
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list all player keys", e);
        }
        return keys;
    }

    @Override
    public void close() {}
}
