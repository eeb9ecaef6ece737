/*
 * Integration tests for the skill casts that cosmetics make: event triggers, timed triggers and
 * pets. The MythicMobs jar logs one "<caster> cast <skill>" line for each cast, and the tests
 * count those lines in the output of a run. Most tests replace the cosmetics section with
 * server.cosmetics before starting. startWearing then brings Alex and Bob online and equips one
 * cosmetic on Alex. Exact counts matter: one cast too many shows a duplicate trigger or timer.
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that cast MythicMobs skills: event triggers, timed triggers and pets.
 */
class TriggersIT {

    /**
     * Each test gets its own folder, so the cosmetics written for one test do not leak into the
     * next.
     */
    @TempDir File root;
    TestServer    server;

    @BeforeEach
    void setUp() {
        server = new TestServer(root);
    }

    /** Alex and Bob online, and Alex wearing the cosmetic given. */
    private void startWearing(String id, File... jars) throws IOException {
        // The jars are passed in so that a test can start without MythicMobs.
        server.start(jars);
        // Bob is online so that events involving another player can be sent.
        server.run("join Alex", "join Bob", "tick 25", "mc give Alex " + id, "as Alex mc equip " + id);
    }

    @Test
    void eventTriggersCastTheCosmeticSkill() throws IOException {
        // Nine event triggers on one skill; walking casts on every second move and idling on every
        // third.
        server.cosmetics("""
                  spark:
                    mythicmobs-skill: Spark
                    triggers:
                      - type: ON_SPAWN
                      - type: ON_DEATH
                      - type: ON_KILL_PLAYER
                      - type: ON_KILL_MOB
                      - type: ON_HIT_PLAYER
                      - type: ON_HIT_MOB
                      - type: ON_JUMP
                      - type: ON_WALK
                        interval: 2
                      - type: ON_IDLE
                        interval: 3
                """);
        startWearing("spark", MYTHIC, PLUGIN);
        // The rejoin fires ON_SPAWN, which must give exactly one cast.
        assertEquals(1, count(server.run("quit Alex", "join Alex", "tick 25"), "Alex cast Spark"));
        // Each entry is split on ";" into console lines and must give one cast. Two moves to new
        // places make one walk cast with interval 2, three moves to the same spot make one idle
        // cast with interval 3, and a move into the air is a jump.
        String[] events = {
                "respawn Alex;tick 5", "die Alex", "kill Alex Bob", "spawn ZOMBIE 5 64 5;kill Alex 1",
                "hit Alex Bob", "spawn COW 5 64 5;hit Alex 2",
                "move Alex 1 64 0;move Alex 2 64 0", "move Alex 2 64 0;move Alex 2 64 0;move Alex 2 64 0",
                "move Alex 2 65 0 air"};
        for (String event : events)
            assertEquals(1, count(server.run(event.split(";")), "Alex cast Spark"), event);
        // Events that involve only Bob, and a single further move, must cast nothing for Alex.
        assertFalse(server.run("die Bob", "kill Bob 2", "move Alex 3 64 0").contains("Alex cast Spark"));
    }

    @Test
    void alwaysCastsEveryIntervalAndFlyTickOnlyWhileFlying() throws IOException {
        server.cosmetics("""
                  halo:
                    mythicmobs-skill: Halo
                    triggers:
                      - type: ALWAYS
                        interval: 10
                  wings:
                    mythicmobs-skill: Wings
                    triggers:
                      - type: ON_FLY_TICK
                        interval: 5
                """);
        startWearing("halo", MYTHIC, PLUGIN);
        server.run("mc give Alex wings", "as Alex mc equip wings");
        String out = server.run("tick 30");
        // 30 ticks at interval 10 give three Halo casts, while Wings waits because Alex is not
        // flying.
        assertEquals(3, count(out, "Alex cast Halo"), out);
        assertEquals(0, count(out, "Alex cast Wings"), out);
        // Once flying, 10 ticks at interval 5 give two Wings casts.
        assertEquals(2, count(server.run("fly Alex on", "tick 10"), "Alex cast Wings"));
        // Turning flight off stops the fly timer from casting.
        assertEquals(0, count(server.run("fly Alex off", "tick 10"), "Alex cast Wings"));
    }

    @Test
    void petFollowsCastsIsImmuneAndDespawnsOnQuit() throws IOException {
        startWearing("piggy", MYTHIC, PLUGIN);
        // Entity #1 is the pet, spawned beside Alex with the scale and speed the bundled piggy
        // sets.
        assertEquals("#1 PIG \"Alex's Piggy\" at 0.0 64.0 1.5 scale 0.50 speed 0.35\n", server.run("entities"));
        assertEquals(1, count(server.run("tick 60"), "[MythicMobs] PIG \"Alex's Piggy\" cast PiggySparkle"));
        assertEquals(1, count(server.run("move Alex 0 64 0", "move Alex 0 65 0 air"), "[MythicMobs] Alex cast PiggyOink"));
        // After Alex moves 30 blocks, four ticks bring the pet back beside Alex.
        assertTrue(server.run("move Alex 30 64 0", "tick 4", "entities").contains("PIG \"Alex's Piggy\" at 30.0 64.0 -2.0"));
        // Bob hitting entity #1, the pig, is cancelled because this pet is immune.
        assertEquals("The hit was cancelled\n", server.run("hit Bob 1"));
        // Alex hitting the cow, entity #2, fires the pet's trigger skill.
        assertEquals(1, count(server.run("spawn COW 1 64 1", "hit Alex 2"), "Alex cast PiggyOink"));
        server.run("quit Alex");
        assertFalse(server.run("entities").contains("PIG"));
    }

    @Test
    void withoutMythicMobsNothingIsCast() throws IOException {
        // Started without the MythicMobs jar, the plug-in warns at startup.
        assertTrue(server.start(PLUGIN).contains("[WARNING] [MasterCosmetics] MythicMobs not found"));
        server.run("join Alex", "tick 25", "mc give Alex flame_aura", "mc give Alex piggy",
                "as Alex mc equip flame_aura", "as Alex mc equip piggy");
        String out = server.run("move Alex 0 64 0", "move Alex 0 65 0 air", "spawn COW 1 64 1", "hit Alex 2", "tick 200");
        // No cast line appears, yet the pet below still spawns, so cosmetics work without skills.
        assertFalse(out.contains("cast"), out);
        assertTrue(server.run("entities").contains("PIG \"Alex's Piggy\""));
    }

    // ── Rules ────────────────────────────────────────────────────────────

    @Test
    void petCastersCanBeSwappedAndOnlyTheOwnerCannotHurtAPetThatIsNotImmune() throws IOException {
        // The casters are swapped: the timed skill is cast by the player and the trigger skill by
        // the pet.
        server.cosmetics("""
                  pup:
                    pet:
                      enabled: true
                      mob-type: wolf
                      name: "Pup"
                      always-skill: Wag
                      always-interval: 10
                      always-caster: player
                      trigger-skill: Bark
                      trigger-caster: pet
                      triggers: [ON_JUMP, ON_HIT_MOB]
                """);
        startWearing("pup", MYTHIC, PLUGIN);
        assertEquals(1, count(server.run("tick 10"), "Alex cast Wag"));
        assertEquals(1, count(server.run("move Alex 0 64 0", "move Alex 0 65 0 air"), "WOLF \"Pup\" cast Bark"));
        // This pet is not immune, so Bob's hit goes through, while a hit from its owner Alex is
        // still cancelled.
        assertEquals("The hit went through\n", server.run("hit Bob 1"));
        assertEquals("The hit was cancelled\n", server.run("hit Alex 1"));
    }

    @Test
    void takingOffACosmeticLeavesTheTimerOfOneWhoseIdItStarts() throws IOException {
        // halo's id is a prefix of halo_big's, so taking off halo must leave the halo_big timer
        // running.
        server.cosmetics("""
                  halo:
                    mythicmobs-skill: Halo
                    triggers:
                      - type: ALWAYS
                        interval: 10
                  halo_big:
                    mythicmobs-skill: BigHalo
                    triggers:
                      - type: ALWAYS
                        interval: 10
                """);
        startWearing("halo", MYTHIC, PLUGIN);
        server.run("mc give Alex halo_big", "as Alex mc equip halo_big", "as Alex mc unequip halo");
        String out = server.run("tick 30");
        assertEquals(3, count(out, "Alex cast BigHalo"), out);
        // "Alex cast BigHalo" does not contain "Alex cast Halo", so this zero count sees only the
        // removed cosmetic.
        assertEquals(0, count(out, "Alex cast Halo"), out);
    }

    @Test
    void skillIsCastOncePerEventAndUnknownTriggersAndMobsAreSkipped() throws IOException {
        // ON_JUMP is listed twice, once in lower case, and ON_SNEEZE is not a trigger; ghost names
        // a mob type that does not exist.
        server.cosmetics("""
                  twice:
                    mythicmobs-skill: Hop
                    triggers:
                      - type: ON_JUMP
                      - type: on_jump
                      - type: ON_SNEEZE
                  ghost:
                    pet:
                      enabled: true
                      mob-type: DRAGON
                """);
        String log = server.start(MYTHIC, PLUGIN);
        // The unknown trigger is only warned about, and both cosmetics still load.
        assertTrue(log.contains("[WARNING] [MasterCosmetics] Unknown trigger: ON_SNEEZE"), log);
        assertTrue(log.contains("Loaded 2 cosmetics."), log);
        server.run("join Alex", "tick 25", "mc give Alex twice", "as Alex mc equip twice", "mc give Alex ghost");
        // One jump gives one cast, although the trigger appears twice.
        assertEquals(1, count(server.run("move Alex 0 64 0", "move Alex 0 65 0 air"), "Alex cast Hop"));
        // The bad mob type is reported when the pet is equipped, not at load, and no entity is
        // spawned.
        assertTrue(server.run("as Alex mc equip ghost").contains("[WARNING] [MasterCosmetics] Unknown mob type: DRAGON"));
        assertEquals("", server.run("entities"));
    }
}
