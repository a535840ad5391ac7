package melmelio.ru.voteevent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Carries console commands between servers through one MySQL table: a row names the server that
 * must run it. Every server polls the table once a second for its own server-name, deletes what it
 * takes and runs those commands from the console on the server thread.
 */
public class CrossServerCommandQueue {

    private final VoteEventPlugin plugin;
    private final DataSource dataSource;
    private final String table;

    public CrossServerCommandQueue(VoteEventPlugin plugin, DataSource dataSource, String table) {
        this.plugin = plugin;
        this.dataSource = dataSource;
        this.table = table;
        createTable();
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::poll, 20L, 20L);
    }

    private void createTable() {
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                "id BIGINT AUTO_INCREMENT PRIMARY KEY, " +
                "server VARCHAR(64) NOT NULL, " +
                "command TEXT NOT NULL, " +
                "created_at BIGINT NOT NULL, " +
                "INDEX idx_server (server)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create command queue table", e);
        }
    }

    /**
     * Stores the command for the server whose server-name is route.
     */
    public void enqueue(String route, String command) {
        String sql = "INSERT INTO " + table + " (server, command, created_at) VALUES (?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, route);
            stmt.setString(2, command);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to queue command for " + route, e);
        }
    }

    private void poll() {
        List<String> commands = new ArrayList<>();
        // Rows are locked while they are read and deleted, so two pollers under one name never
        // both take a command.
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try (PreparedStatement select = conn.prepareStatement(
                    "SELECT id, command FROM " + table + " WHERE server = ? ORDER BY id FOR UPDATE");
                 PreparedStatement delete = conn.prepareStatement("DELETE FROM " + table + " WHERE id = ?")) {
                select.setString(1, plugin.getServerName());
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        commands.add(rs.getString("command"));
                        delete.setLong(1, rs.getLong("id"));
                        delete.addBatch();
                    }
                }
                if (!commands.isEmpty()) delete.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Command queue poll failed: " + e.getMessage());
            return;
        }
        for (String command : commands) {
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command));
        }
    }
}
