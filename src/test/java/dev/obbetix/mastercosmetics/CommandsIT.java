/*
 * Integration tests for the /mc commands, player data files, shutdown and config-driven messages.
 * Each test starts the packaged plug-in jar, usually together with the MythicMobs jar, through
 * TestServer in a fresh temporary folder. A test sends console lines such as "join", "as <player>
 * ...", "tick" and "entities", then asserts on the exact text those lines printed. The player data
 * file is read back to check what was saved. Everything runs against real startup, so a change to
 * a message template in config.yml breaks these exact-string checks.
 */
package dev.obbetix.mastercosmetics;

import static dev.obbetix.mastercosmetics.TestServer.MYTHIC;
import static dev.obbetix.mastercosmetics.TestServer.PLUGIN;
import static dev.obbetix.mastercosmetics.TestServer.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs a server owner and players reach through /mc, player data files, shutdown and settings.
 */
class CommandsIT {

    /**
     * JUnit gives each test its own empty folder, so config.yml and player files never carry over
     * between tests.
     */
    @TempDir File root;
    TestServer    server;

    @BeforeEach
    void setUp() {
        // Only created here; each test decides which jars to start with and whether to edit config
        // first.
        server = new TestServer(root);
    }

    /**
     * Starts both jars, joins Alex and runs 25 ticks, so the join-time work has run before any
     * assertion; Alex is not an operator.
     */
    private String startWithAlex() throws IOException {
        String log = server.start(MYTHIC, PLUGIN);
        server.run("join Alex", "tick 25");
        return log;
    }

    // ── Jobs ─────────────────────────────────────────────────────────────

    @Test
    void startWritesConfigLoadsCosmeticsAndRegistersCommandAndListener() throws IOException {
        String log = server.start(MYTHIC, PLUGIN);
        assertTrue(log.contains("[INFO] [MasterCosmetics] MythicMobs hook enabled."), log);
        // Two is the number of cosmetics in the bundled config.yml.
        assertTrue(log.contains("[INFO] [MasterCosmetics] Loaded 2 cosmetics."), log);
        assertTrue(new File(root, "plugins/MasterCosmetics/config.yml").isFile());
        // The bare command with no subcommand prints the help that lists the give line.
        assertTrue(server.run("mastercosmetics").contains("/mc give <p> <id>"));
        // The listener restarts a joining player's cosmetics.
        server.run("join Alex", "mc give Alex piggy", "as Alex mc equip piggy", "quit Alex", "join Alex", "tick 25");
        assertTrue(server.run("entities").contains("PIG \"Alex's Piggy\""));
    }

    @Test
    void helpShowsAdminLinesOnlyWithThePermission() throws IOException {
        startWithAlex();
        String help = server.run("as Alex mc");
        assertTrue(help.contains("[to Alex]   /mc equip <id>"), help);
        assertFalse(help.contains("[Admin]"), help);
        // An unknown subcommand prints the same help as no subcommand at all.
        assertEquals(help, server.run("as Alex mc sparkle"));
        // The uppercase "MC" still reaches the command, and op status makes the admin lines
        // appear.
        assertTrue(server.run("op Alex", "as Alex MC").contains("[to Alex]   /mc reload           - [Admin] Reload config"));
    }

    @Test
    void giveMakesThePlayerOwnerSavesAndTellsBoth() throws IOException {
        startWithAlex();
        String out = server.run("mc give Alex flame_aura");
        assertTrue(out.startsWith("[MC] Gave Flame Aura to Alex."), out);
        assertTrue(out.contains("[to Alex] [MC] You received the cosmetic Flame Aura! Use /mc equip flame_aura to equip it."), out);
        // The exact file text pins the YAML layout: a give saves at once, with owned listed and
        // equipped as an empty list.
        assertEquals("owned:\n- flame_aura\nequipped: []\n", Files.readString(server.playerFile("Alex").toPath()));
    }

    @Test
    void removeUnequipsTakesOwnershipAndSaves() throws IOException {
        startWithAlex();
        server.run("mc give Alex piggy", "as Alex mc equip piggy");
        // Removing an equipped pet must despawn it as well as take away ownership, which the empty
        // entity list and file check below confirm.
        String out = server.run("mc remove Alex piggy");
        assertTrue(out.contains("[to Alex] [MC] Removed: Piggy"), out);
        assertTrue(out.contains("\n[MC] Took Piggy from Alex."), out);
        assertEquals("", server.run("entities"));
        assertEquals("owned: []\nequipped: []\n", Files.readString(server.playerFile("Alex").toPath()));
        assertTrue(server.run("as Alex mc equip piggy").contains("You do not own that cosmetic."));
    }

    @Test
    void equipStartsThePetAndEquippingAgainTakesItOff() throws IOException {
        startWithAlex();
        server.run("mc give Alex piggy");
        // The pet's position, scale and speed are checked exactly, and with debug off in the
        // default config no DEBUG line may be printed.
        String out = server.run("as Alex mc equip piggy", "entities");
        assertTrue(out.contains("[to Alex] [MC] Equipped: Piggy"), out);
        assertTrue(out.contains("#1 PIG \"Alex's Piggy\" at 0.0 64.0 1.5 scale 0.50 speed 0.35"), out);
        assertFalse(out.contains("[DEBUG]"), out);
        // Equipping an already equipped cosmetic acts as a toggle and takes it off.
        assertTrue(server.run("as Alex mc equip piggy").contains("[to Alex] [MC] Removed: Piggy"));
        assertEquals("", server.run("entities"));
    }

    @Test
    void unequipAndUnequipAllStopTimersAndPetsAndSave() throws IOException {
        startWithAlex();
        server.run("mc give Alex piggy", "mc give Alex flame_aura", "as Alex mc equip piggy", "as Alex mc equip flame_aura");
        assertTrue(server.run("as Alex mc unequip piggy").contains("[to Alex] [MC] Removed: Piggy"));
        assertEquals("", server.run("entities"));
        assertTrue(server.run("as Alex mc unequipall").contains("[to Alex] [MC] All your cosmetics were removed."));
        // 200 ticks with no cast line shows that the flame_aura timer was cancelled, not merely
        // unequipped in the data.
        assertFalse(server.run("tick 200").contains(" cast "));
        assertTrue(Files.readString(server.playerFile("Alex").toPath()).contains("equipped: []"));
    }

    @Test
    void listShowsEquippedCosmeticsWithCategories() throws IOException {
        startWithAlex();
        assertTrue(server.run("as Alex mc list").contains("[to Alex] [MC] You have no cosmetics equipped."));
        server.run("mc give Alex flame_aura", "as Alex mc equip flame_aura");
        // Each line shows the id with its category in parentheses, in this case aura from the
        // bundled config.
        assertEquals("[to Alex] [MC] Your equipped cosmetics:\n[to Alex] [MC] - flame_aura (aura)\n", server.run("as Alex mc list"));
    }

    @Test
    void reloadReadsConfigAgainRestartsCosmeticsAndUnequipsRemovedIds() throws IOException {
        startWithAlex();
        server.run("op Alex", "mc give Alex piggy", "mc give Alex flame_aura", "as Alex mc equip piggy", "as Alex mc equip flame_aura");
        // The new section drops piggy and changes flame_aura's category to fire, so the reload
        // must unequip one id and pick up the other's change.
        server.cosmetics("""
                  flame_aura:
                    display-name: "&6Flame Aura"
                    category: fire
                    mythicmobs-skill: FlameAura
                    triggers:
                      - type: ALWAYS
                        interval: 10
                """);
        String out = server.run("as Alex mc reload");
        assertTrue(out.contains("Loaded 1 cosmetics."), out);
        assertTrue(out.contains("[to Alex] [MC] MasterCosmetics reloaded."), out);
        // piggy no longer exists, so its pet is gone after the reload.
        assertEquals("", server.run("entities"));
        // With interval 10, exactly one cast in 10 ticks shows that one timer runs; a timer left
        // over from before the reload would make it two.
        assertEquals(1, count(server.run("tick 10"), "Alex cast FlameAura"));
        assertTrue(server.run("as Alex mc list").endsWith("[to Alex] [MC] - flame_aura (fire)\n"));
    }

    @Test
    void tabCompletesSubcommandsOwnedIdsPlayersAndCosmetics() throws IOException {
        startWithAlex();
        server.run("mc give Alex piggy");
        // All seven subcommands are offered, in this order, even though Alex was never made an
        // operator in this test.
        assertEquals("[tab] list equip unequip unequipall give remove reload\n", server.run("tab Alex mc "));
        // The typed prefix "UN" matches without regard to case.
        assertEquals("[tab] unequip unequipall\n", server.run("tab Alex mc UN"));
        // Only cosmetics Alex owns are offered after equip, and Alex owns only piggy.
        assertEquals("[tab] piggy\n", server.run("tab Alex mc equip "));
        // Player names are completed from online players; "a" matches Alex without regard to case.
        assertEquals("[tab] Alex\n", server.run("tab Alex mc give a"));
        // After remove and a player, every defined cosmetic is offered, not only the owned one.
        assertEquals("[tab] flame_aura piggy\n", server.run("tab Alex mc remove Alex "));
    }

    @Test
    void playerDataIsRestoredAfterQuitAndRestart() throws IOException {
        startWithAlex();
        server.run("mc give Alex piggy", "as Alex mc equip piggy", "quit Alex");
        assertEquals("", server.run("entities"));
        // Stopping and building a new TestServer on the same root keeps the player file, so the
        // second start must load it.
        server.stop();
        server = new TestServer(root);
        startWithAlex();
        assertTrue(server.run("entities").contains("PIG \"Alex's Piggy\""));
        assertTrue(server.run("as Alex mc list").contains("- piggy (pet)"));
    }

    @Test
    void shutdownCancelsTimersRemovesPetsAndSavesEveryone() throws IOException {
        startWithAlex();
        server.run("mc give Alex piggy", "as Alex mc equip piggy");
        // Deleting the file first proves that shutdown itself writes the data of players still
        // online.
        assertTrue(server.playerFile("Alex").delete());
        assertTrue(server.stop().contains("MasterCosmetics disabled."));
        assertEquals("", server.run("entities"));
        // No casts for 200 ticks after the stop shows that the timers were cancelled, not just
        // left unused.
        assertFalse(server.run("tick 200").contains(" cast "));
        assertEquals("owned:\n- piggy\nequipped:\n- piggy\n", Files.readString(server.playerFile("Alex").toPath()));
    }

    @Test
    void prefixMessagesAndDebugComeFromConfig() throws IOException {
        // Turns debug on, swaps the bundled prefix for "[Shop] " and rewrites the equip message,
        // checking that all three are read from config.
        server.config(c -> c.replace("debug: false", "debug: true").replace("&8[&5MC&8] ", "[Shop] ")
                .replace("&aEquipped: &e{name}", "Now wearing {name}"));
        startWithAlex();
        String out = server.run("mc give Alex piggy", "as Alex mc equip piggy");
        assertTrue(out.contains("[to Alex] [Shop] Now wearing Piggy"), out);
        assertTrue(out.contains("[INFO] [MasterCosmetics] [DEBUG] Spawned PIG pet (scale=0.5) for Alex"), out);
    }

    // ── Rules and error paths ────────────────────────────────────────────

    @Test
    void nonAdminIsRefusedGiveRemoveAndReload() throws IOException {
        startWithAlex();
        String out = server.run("as Alex mc give Alex piggy", "as Alex mc remove Alex piggy", "as Alex mc reload");
        // All three admin subcommands are refused with the same message.
        assertEquals(3, count(out, "[to Alex] [MC] You do not have permission to do that."), out);
        assertFalse(out.contains("Loaded"), out);
        // The refused give must not write a player file.
        assertFalse(server.playerFile("Alex").exists());
    }

    @Test
    void unknownIdsAndPlayersAndCosmeticsNotOwnedAreRefused() throws IOException {
        startWithAlex();
        assertTrue(server.run("mc give Bob piggy").contains("[MC] Player not found."));
        assertTrue(server.run("mc give Alex dragon").contains("[MC] No cosmetic with the id dragon."));
        assertTrue(server.run("as Alex mc unequip dragon").contains("[to Alex] [MC] No cosmetic with the id dragon."));
        // Equipping is refused for a defined cosmetic that Alex has not been given.
        assertTrue(server.run("as Alex mc equip piggy").contains("[to Alex] [MC] You do not own that cosmetic."));
        // give with no arguments prints its usage line rather than an error.
        assertTrue(server.run("mc give").contains("Usage: /mc give <player> <id>"));
        assertEquals("", server.run("entities"));
    }

    @Test
    void consoleIsRefusedPlayerOnlyCommands() throws IOException {
        server.start(MYTHIC, PLUGIN);
        // Each of the four player-only subcommands is refused once when sent from the console.
        String out = server.run("mc list", "mc equip piggy", "mc unequip piggy", "mc unequipall");
        assertEquals(4, count(out, "[MC] Only players can use this command."), out);
    }

    @Test
    void aBadCosmeticEntryIsSkippedWhileTheOthersLoad() throws IOException {
        // Adds an entry whose value is a number, not a section; the other two cosmetics must still
        // load.
        server.config(c -> c.replace("\ncosmetics:\n", "\ncosmetics:\n  broken: 5\n"));
        String log = server.start(MYTHIC, PLUGIN);
        assertTrue(log.contains("Loaded 2 cosmetics."), log);
        // broken is unknown both before and after a player joins, so the skipped entry stays
        // skipped.
        assertTrue(server.run("mc give Alex broken", "join Alex", "mc give Alex broken").contains("No cosmetic with the id broken."));
    }
}
