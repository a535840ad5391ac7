/*
 * Stores pending account-linking codes in MySQL, each mapping a short code to one player and its
 * creation time in milliseconds. The methods save a code, resolve it back to its player, look it
 * up from the player side and remove it. None of these lookups checks age, so a code expires only
 * when cleanup deletes rows older than five minutes. cleanup runs once during construction and
 * again whenever it is called. close shuts down the data source when it is a Hikari pool.
 */
package melmelio.ru.voteevent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;

public class MySQLLinkingSessionStorage implements LinkingSessionStorage {
    private final DataSource dataSource;
    private final String table;

    public MySQLLinkingSessionStorage(DataSource dataSource, String table) {
        this.dataSource = dataSource;
        this.table = table;
        createTable();
        cleanup();
    }

    private void createTable() {
        // code is limited to six characters and player_uuid is unique, so a player can have only
        // one pending code at a time.
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                "code VARCHAR(6) PRIMARY KEY, " +
                "player_uuid VARCHAR(36) NOT NULL UNIQUE, " +
                "created_at BIGINT NOT NULL" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create linking sessions table", e);
        }
    }

    @Override
    public void saveCode(String code, UUID playerUuid, long createdAt) {
        // Saving a second code for a player who already has one, or reusing a code that is in use,
        // breaks a key and comes back as a RuntimeException. To replace a code, the old one must
        // be removed first.
        String sql = "INSERT INTO " + table + " (code, player_uuid, created_at) VALUES (?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, code);
            stmt.setString(2, playerUuid.toString());
            stmt.setLong(3, createdAt);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to save linking session", e);
        }
    }

    @Override
    public UUID getPlayerUuidByCode(String code) {
        String sql = "SELECT player_uuid FROM " + table + " WHERE code = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, code);
            try (ResultSet rs = stmt.executeQuery()) {
                // Returns null when the code is unknown or has already been cleaned up.
                return rs.next() ? UUID.fromString(rs.getString("player_uuid")) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get linking session", e);
        }
    }

    @Override
    public void removeCode(String code) {
        String sql = "DELETE FROM " + table + " WHERE code = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, code);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to remove linking session", e);
        }
    }

    @Override
    public String getCodeForPlayer(UUID playerUuid) {
        String sql = "SELECT code FROM " + table + " WHERE player_uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                // At most one row can match, because player_uuid is unique.
                return rs.next() ? rs.getString("code") : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get code for player", e);
        }
    }

    @Override
    public boolean hasPendingLink(UUID playerUuid) {
        String sql = "SELECT 1 FROM " + table + " WHERE player_uuid = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                // True while any row exists for the player, however old, until cleanup removes it.
                return rs.next();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to check pending link", e);
        }
    }

    @Override
    public void cleanup() {
        // 300_000 ms is five minutes. For example, at now = 1,000,000 ms the cutoff is 700,000 ms,
        // and rows created before it are deleted.
        long cutoff = System.currentTimeMillis() - 300_000;
        String sql = "DELETE FROM " + table + " WHERE created_at < ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, cutoff);
            int removed = stmt.executeUpdate();
            if (removed > 0) {
                Logger.getLogger("ZLDiscord").info("Cleaned up " + removed + " expired linking sessions");
            }
        } catch (SQLException e) {
            // A failure here is only logged, so a cleanup error during construction does not stop
            // the storage from being created.
            Logger.getLogger("ZLDiscord").warning("Failed to cleanup linking sessions: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // Closing a Hikari pool ends the connections it hands out, so later calls on this storage
        // fail; other DataSource types are left open.
        if (dataSource instanceof HikariDataSource) {
            ((HikariDataSource) dataSource).close();
        }
    }
}
