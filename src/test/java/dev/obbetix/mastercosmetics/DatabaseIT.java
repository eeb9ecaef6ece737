/*
 * Integration tests for keeping player data in MariaDB instead of files, run against a database on
 * localhost. Each test enables the database in config.yml, starts the plug-in through TestServer,
 * and checks the outcome either by querying the table over its own JDBC connection or by looking
 * for player files. One test follows give and equip data across a restart; the other gives a wrong
 * password and expects the file fallback.
 */
package dev.obbetix.mastercosmetics;

import static dev.obbetix.mastercosmetics.TestServer.MYTHIC;
import static dev.obbetix.mastercosmetics.TestServer.PLUGIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Player data in MariaDB, with the database and user that .ci/run creates and config.yml names.
 */
class DatabaseIT {

    /**
     * Matches the URL that DatabaseManager.connect builds from the default host, port and database
     * name.
     */
    static final String URL  = "jdbc:mysql://localhost:3306/mastercosmetics";
    /**
     * rows() binds this as its only parameter, so every query in these tests is limited to Alex's
     * rows.
     */
    static final String UUID = "36532b5e-c442-3dbb-a24c-c7e55d0f979a"; // Alex

    @TempDir File root;

    /**
     * The SQL must have exactly one placeholder. A query's rows come back as "cosmetic boolean"
     * lines, and a statement without a result set gives "".
     */
    private String rows(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, "mastercosmetics", "change-me");
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, UUID);
            // execute answers false for a DELETE, which has only an update count.
            if (!ps.execute()) return "";
            StringBuilder rows = new StringBuilder();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) rows.append(rs.getString(1)).append(' ').append(rs.getBoolean(2)).append('\n');
            }
            return rows.toString();
        }
    }

    @Test
    void giveAndEquipSurviveARestartInTheDatabase() throws IOException, SQLException {
        TestServer server = new TestServer(root).config(c -> c.replace("enabled: false", "enabled: true"));
        assertTrue(server.start(MYTHIC, PLUGIN).contains("Connected to the database."));
        // Runs after start so the table already exists, and clears rows left by earlier runs.
        rows("DELETE FROM mastercosmetics_players WHERE uuid = ?");
        server.run("join Alex", "tick 25", "mc give Alex piggy", "mc give Alex flame_aura", "as Alex mc equip piggy");
        server.stop();
        // ORDER BY fixes the order, and only piggy was equipped, so the rows read flame_aura false
        // and then piggy true.
        assertEquals("flame_aura false\npiggy true\n",
                rows("SELECT cosmetic, equipped FROM mastercosmetics_players WHERE uuid = ? ORDER BY cosmetic"));
        // With the database connected, no playerdata folder is ever created.
        assertFalse(new File(root, "plugins/MasterCosmetics/playerdata").exists());

        // The same root keeps the edited config.yml, so the second start also uses the database.
        server = new TestServer(root);
        server.start(MYTHIC, PLUGIN);
        server.run("join Alex", "tick 25");
        assertTrue(server.run("entities").contains("PIG \"Alex's Piggy\""));
        assertTrue(server.run("as Alex mc equip flame_aura").contains("Equipped: Flame Aura"));
    }

    @Test
    void aFailedConnectionFallsBackToFiles() throws IOException {
        TestServer server = new TestServer(root).config(c -> c.replace("enabled: false", "enabled: true")
                .replace("change-me", "wrong"));
        String log = server.start(MYTHIC, PLUGIN);
        // The prefix comes from the catch in connect, and "Access denied" comes from the driver's
        // message.
        assertTrue(log.contains("[WARNING] [MasterCosmetics] Database connection failed, using player data files: Access denied"), log);
        server.run("join Alex", "mc give Alex piggy");
        assertTrue(server.playerFile("Alex").isFile());
    }
}
