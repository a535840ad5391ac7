/*
 * Stores links between Minecraft player UUIDs and Discord IDs in a MySQL table, either shared by
 * all servers or scoped to one. When links are synced, the scope is the empty string and each
 * query spans all rows. Otherwise each row carries this server's name, and reads, writes and
 * deletes are limited to it. The constructor creates the table, then tries to migrate an older
 * layout that lacks the server column.
 */
package melmelio.ru.voteevent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

public class MySQLLinkStorage implements LinkStorage {
    private final DataSource dataSource;
    private final String table;
    private final String serverScope;

    public MySQLLinkStorage(DataSource dataSource, String table, boolean syncLinks, String serverName) {
        this.dataSource = dataSource;
        this.table = table;
        // An empty scope marks shared links, so rows saved while syncing are stored with server
        // ''.
        this.serverScope = syncLinks ? "" : serverName;
        createTable();
        migrateTable();
    }

    private void createTable() {
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                "mc_uuid VARCHAR(36) NOT NULL, " +
                "discord_id VARCHAR(20) NOT NULL, " +
                "server VARCHAR(64) NOT NULL DEFAULT '', " +
                "PRIMARY KEY (mc_uuid, server), " +
                "INDEX idx_discord (discord_id, server)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create MySQL table", e);
        }
    }

    /**
     * On an older table this adds server with default '', which puts every existing link in the
     * shared scope. It also widens the primary key and the index to include server, so one player
     * can hold one link per server.
     */
    private void migrateTable() {
        // Fails silently when the table already has the server column
        String alterSql = "ALTER TABLE " + table + " " +
                "ADD COLUMN server VARCHAR(64) NOT NULL DEFAULT '' AFTER discord_id, " +
                "DROP PRIMARY KEY, " +
                "ADD PRIMARY KEY (mc_uuid, server), " +
                "DROP INDEX idx_discord, " +
                "ADD INDEX idx_discord (discord_id, server)";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(alterSql)) {
            stmt.executeUpdate();
        } catch (SQLException ignored) {}
    }

    @Override
    public Map<UUID, String> loadAll() {
        Map<UUID, String> map = new HashMap<>();
        String sql;
        // A shared scope reads every row, including rows tagged with other servers; if one UUID
        // has rows in several scopes, the row the query returns last overwrites the others in the
        // map.
        if (serverScope.isEmpty()) {
            sql = "SELECT mc_uuid, discord_id FROM " + table;
        } else {
            sql = "SELECT mc_uuid, discord_id FROM " + table + " WHERE server = ?";
        }
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (!serverScope.isEmpty()) stmt.setString(1, serverScope);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    try {
                        // Rows whose mc_uuid is not a valid UUID are skipped instead of failing
                        // the whole load.
                        UUID uuid = UUID.fromString(rs.getString("mc_uuid"));
                        map.put(uuid, rs.getString("discord_id"));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to load links from MySQL", e);
        }
        return map;
    }

    @Override
    public void saveLink(UUID mcUuid, String discordId) {
        // Upserts on the (mc_uuid, server) key, so saving again for the same player in the same
        // scope replaces the Discord ID; the fourth parameter repeats the ID for the update
        // branch.
        String sql = "INSERT INTO " + table + " (mc_uuid, discord_id, server) VALUES (?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE discord_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, mcUuid.toString());
            stmt.setString(2, discordId);
            stmt.setString(3, serverScope);
            stmt.setString(4, discordId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to save link", e);
        }
    }

    @Override
    public void removeLink(UUID mcUuid) {
        String sql;
        // With a shared scope the delete matches the UUID in every scope, including rows tagged
        // with server names.
        if (serverScope.isEmpty()) {
            sql = "DELETE FROM " + table + " WHERE mc_uuid = ?";
        } else {
            sql = "DELETE FROM " + table + " WHERE mc_uuid = ? AND server = ?";
        }
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, mcUuid.toString());
            if (!serverScope.isEmpty()) stmt.setString(2, serverScope);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to remove link", e);
        }
    }

    /**
     * Nothing is released here; this class leaves the data source open.
     */
    @Override
    public void close() {
    }
}
