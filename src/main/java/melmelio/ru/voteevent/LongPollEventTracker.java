/*
 * Lets several servers sharing one SQL database, reached with MySQL syntax, agree on which of them
 * handles a long-poll event. Each event's JSON is hashed with SHA-256, and tryClaim inserts the
 * hash as a primary key, so only the first insert for a hash succeeds. The constructor creates the
 * table. cleanup deletes claims older than five minutes, after which the same event JSON can be
 * claimed again.
 */
package melmelio.ru.voteevent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class LongPollEventTracker {

    private final DataSource dataSource;
    private final String table;
    private final MessageDigest digest;

    public LongPollEventTracker(DataSource dataSource, String table) {
        this.dataSource = dataSource;
        this.table = table;
        try {
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
        // The table is created before the constructor returns, so a built tracker can claim at
        // once; a failure aborts construction with a RuntimeException.
        createTable();
    }

    private void createTable() {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "CREATE TABLE IF NOT EXISTS " + table + " (" +
                             "event_hash VARCHAR(64) PRIMARY KEY, " +
                             "processed_at BIGINT NOT NULL" +
                             ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4")) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create event tracker table", e);
        }
    }

    // One MessageDigest serves every connection thread, and it is not thread-safe.
    private synchronized String hash(String eventJson) {
        byte[] bytes = digest.digest(eventJson.getBytes(StandardCharsets.UTF_8));
        // Lowercase hex of the 32-byte digest, which is always 64 characters and matches the
        // VARCHAR(64) key.
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Returns true when this call inserted the hash, and false when the hash was already present
     * or the JSON is null or empty. INSERT IGNORE turns a duplicate key into zero affected rows
     * instead of an error. A database error returns true, so the event still runs here even if
     * another server also runs it.
     */
    public boolean tryClaim(String eventJson) {
        if (eventJson == null || eventJson.isEmpty()) return false;
        String hash = hash(eventJson);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "INSERT IGNORE INTO " + table + " (event_hash, processed_at) VALUES (?, ?)")) {
            stmt.setString(1, hash);
            stmt.setLong(2, System.currentTimeMillis());
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            Logger.getLogger("ZLDiscord").warning("EventTracker claim failed: " + e.getMessage());
            return true;
        }
    }

    /**
     * Only reads, without claiming; a database error reports the event as not processed.
     */
    public boolean isProcessed(String eventJson) {
        if (eventJson == null || eventJson.isEmpty()) return false;
        String hash = hash(eventJson);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT 1 FROM " + table + " WHERE event_hash = ?")) {
            stmt.setString(1, hash);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            Logger.getLogger("ZLDiscord").warning("EventTracker check failed: " + e.getMessage());
            return false;
        }
    }

    public void cleanup() {
        // The cutoff is now minus 5 * 60 * 1000 = 300000 ms, and rows with an older processed_at
        // are deleted.
        long cutoff = System.currentTimeMillis() - (5 * 60 * 1000);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "DELETE FROM " + table + " WHERE processed_at < ?")) {
            stmt.setLong(1, cutoff);
            stmt.executeUpdate();
        } catch (SQLException e) {
            Logger.getLogger("ZLDiscord").warning("EventTracker cleanup failed: " + e.getMessage());
        }
    }

    /**
     * Holds no resources of its own, and the DataSource is not closed here.
     */
    public void close() {}
}
