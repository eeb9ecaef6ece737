/*
 * Stores each player's cosmetics in a MySQL-compatible table over JDBC. It keeps one row per owned
 * cosmetic, keyed by player UUID and cosmetic id, with an equipped flag. connect opens the single
 * shared Connection from the database keys of the plugin config and creates the table. loadPlayer
 * and savePlayer then read and replace a player's rows through that same connection, so they need
 * a successful connect first. isConnected reports whether the connection is open, and disconnect
 * closes it and clears the field.
 */
package dev.obbetix.mastercosmetics.database;

import dev.obbetix.mastercosmetics.MasterCosmetics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Keeps player data in MariaDB/MySQL through the MySQL driver that the server ships, one row per
 * owned cosmetic with a flag for whether it is equipped.
 */
public class DatabaseManager {

    /**
     * Concatenated into every statement below; the integration tests query this same name
     * directly.
     */
    private static final String TABLE = "mastercosmetics_players";

    private final MasterCosmetics plugin;
    /**
     * Shared by every method; it is null before connect and again after disconnect.
     */
    private Connection            connection;

    public DatabaseManager(MasterCosmetics plugin) { this.plugin = plugin; }

    // ── Connection ───────────────────────────────────────────────────────

    /**
     * Connects with the database keys of config.yml and creates the table when missing. A failure
     * is logged as a warning and answered false.
     */
    public boolean connect() {
        FileConfiguration cfg = plugin.getConfig();
        String url = "jdbc:mysql://" + cfg.getString("database.host", "localhost")
                + ":" + cfg.getInt("database.port", 3306)
                + "/" + cfg.getString("database.name", "mastercosmetics");
        try {
            // A failure to connect and a failure to create the table both land in the catch below,
            // so false also covers a reachable server where the table could not be made.
            connection = DriverManager.getConnection(url,
                    cfg.getString("database.username", "root"), cfg.getString("database.password", ""));
            try (Statement st = connection.createStatement()) {
                // The composite key allows one row per player and cosmetic, so a second insert of
                // the same pair fails.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                        + "uuid CHAR(36) NOT NULL, "
                        + "cosmetic VARCHAR(64) NOT NULL, "
                        + "equipped BOOLEAN NOT NULL, "
                        + "PRIMARY KEY (uuid, cosmetic))");
            }
            plugin.getLogger().info("Connected to the database.");
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("Database connection failed, using player data files: " + e.getMessage());
            return false;
        }
    }

    /**
     * isClosed may itself throw; that is treated as not connected.
     */
    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void disconnect() {
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Database disconnect failed: " + e.getMessage());
        }
        // Cleared even when close threw, so isConnected answers false afterwards.
        connection = null;
    }

    // ── Players ──────────────────────────────────────────────────────────

    /**
     * Answers the keys "owned" and "equipped"; a player with no rows, or a failed query, gives
     * empty collections.
     */
    public Map<String, Collection<String>> loadPlayer(UUID uuid) {
        List<String> owned    = new ArrayList<>();
        List<String> equipped = new ArrayList<>();
        // Rows read before a failure stay in the lists, so a query that fails partway returns part
        // of the player's data.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT cosmetic, equipped FROM " + TABLE + " WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    owned.add(rs.getString(1));
                    // A cosmetic is added to equipped only while its row is being added to owned,
                    // so equipped is always a subset of owned.
                    if (rs.getBoolean(2)) equipped.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Database load failed for " + uuid + ": " + e.getMessage());
        }
        // Map.of makes the map unmodifiable, but the two ArrayLists inside it can still be changed
        // by the caller.
        return Map.of("owned", owned, "equipped", equipped);
    }

    /**
     * Replaces the player's rows in one transaction. Only owned cosmetics are stored, since loading
     * drops equipped ones that are not owned.
     */
    public void savePlayer(UUID uuid, Collection<String> owned, Collection<String> equipped) {
        try {
            // With auto-commit off, the delete and the inserts commit together; a failed insert
            // rolls back the delete, so the old rows survive.
            connection.setAutoCommit(false);
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + TABLE + " WHERE uuid = ?");
                 PreparedStatement insert = connection.prepareStatement(
                         "INSERT INTO " + TABLE + " (uuid, cosmetic, equipped) VALUES (?, ?, ?)")) {
                delete.setString(1, uuid.toString());
                delete.executeUpdate();
                // A duplicate id in owned would break the primary key and roll the whole save
                // back. An equipped id missing from owned is never written.
                for (String id : owned) {
                    insert.setString(1, uuid.toString());
                    insert.setString(2, id);
                    insert.setBoolean(3, equipped.contains(id));
                    insert.addBatch();
                }
                // When owned is empty the batch is empty, and only the delete is committed,
                // leaving the player with no rows.
                insert.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                // The connection is rolled back first, and the error is then rethrown to the outer
                // catch, which logs it.
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored on every path, so a later loadPlayer does not run inside
                // a transaction left open.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // The caller is not told of the failure; it is only logged.
            plugin.getLogger().severe("Database save failed for " + uuid + ": " + e.getMessage());
        }
    }
}
