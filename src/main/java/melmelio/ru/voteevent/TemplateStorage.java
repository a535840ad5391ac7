/*
 * Keeps named templates in a MySQL table. Each has content, a route, sync flags and a set of
 * attribute keys stored as one comma-joined string. save upserts by name and replaces every
 * column, find reads one row back into a TemplateEntry and splits the keys again, and delete
 * removes by name.
 */
package melmelio.ru.voteevent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class TemplateStorage {

    public static class TemplateEntry {
        public String content;
        public String route;
        public boolean syncLinks;
        public boolean syncAttributes;
        /**
         * Defaults to an immutable empty set. find leaves it in place when no keys are stored, so
         * adding to the set on such an entry throws.
         */
        public Set<String> syncAttributeKeys = Collections.emptySet();
    }

    private final DataSource dataSource;
    private final String table;

    public TemplateStorage(DataSource dataSource, String table) {
        this.dataSource = dataSource;
        this.table = table;
        createTable();
    }

    private void createTable() {
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                "name VARCHAR(128) PRIMARY KEY, " +
                "content TEXT NOT NULL, " +
                "route VARCHAR(32) DEFAULT '', " +
                "sync_links BOOLEAN DEFAULT 0, " +
                "sync_attributes BOOLEAN DEFAULT 0, " +
                "sync_attribute_keys TEXT DEFAULT ''" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create templates table", e);
        }
    }

    /**
     * Returns null both when no template has the name and when the query fails; the failure is
     * only logged, so callers cannot tell the two cases apart.
     */
    public TemplateEntry find(String name) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT content, route, sync_links, sync_attributes, sync_attribute_keys FROM " + table + " WHERE name = ?")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    TemplateEntry entry = new TemplateEntry();
                    entry.content = rs.getString("content");
                    entry.route = rs.getString("route");
                    // getBoolean yields false for a NULL column, which matches the table's default
                    // of 0.
                    entry.syncLinks = rs.getBoolean("sync_links");
                    entry.syncAttributes = rs.getBoolean("sync_attributes");
                    String keysStr = rs.getString("sync_attribute_keys");
                    if (keysStr != null && !keysStr.isEmpty()) {
                        entry.syncAttributeKeys = new HashSet<>();
                        // Pieces are trimmed and empty ones dropped, e.g. 'a, b,,c' gives {a, b,
                        // c}; a key that itself contains a comma comes back split.
                        for (String k : keysStr.split(",")) {
                            String trimmed = k.trim();
                            if (!trimmed.isEmpty()) entry.syncAttributeKeys.add(trimmed);
                        }
                    }
                    return entry;
                }
            }
        } catch (SQLException e) {
            Logger.getLogger("ZLDiscord").warning("TemplateStorage find failed: " + e.getMessage());
        }
        return null;
    }

    public void save(String name, String content, String route, boolean syncLinks, boolean syncAttributes, Set<String> syncAttributeKeys) {
        // VALUES(col) reuses the values being inserted, so saving an existing name overwrites all
        // its fields instead of merging them.
        String sql = "INSERT INTO " + table + " (name, content, route, sync_links, sync_attributes, sync_attribute_keys) VALUES (?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE content = VALUES(content), route = VALUES(route), sync_links = VALUES(sync_links), sync_attributes = VALUES(sync_attributes), sync_attribute_keys = VALUES(sync_attribute_keys)";
        // A null or empty key set is stored as an empty string, which find turns back into an
        // empty set; the joined order follows the set's iteration order.
        String keysStr = syncAttributeKeys != null && !syncAttributeKeys.isEmpty() ? String.join(",", syncAttributeKeys) : "";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, name);
            stmt.setString(2, content);
            stmt.setString(3, route != null ? route : "");
            stmt.setBoolean(4, syncLinks);
            stmt.setBoolean(5, syncAttributes);
            stmt.setString(6, keysStr);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to save template", e);
        }
    }

    public void delete(String name) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + table + " WHERE name = ?")) {
            stmt.setString(1, name);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to delete template", e);
        }
    }

    /**
     * Nothing is released; the data source is not closed here.
     */
    public void close() {}
}
