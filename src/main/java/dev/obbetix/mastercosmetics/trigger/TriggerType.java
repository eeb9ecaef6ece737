/*
 * Lists the trigger kinds that PetConfig and TriggerConfig refer to.
 */
package dev.obbetix.mastercosmetics.trigger;

public enum TriggerType {
    ALWAYS,
    ON_SPAWN,
    ON_DEATH,
    ON_KILL_PLAYER,
    ON_KILL_MOB,
    ON_HIT_PLAYER,
    ON_HIT_MOB,
    ON_JUMP,
    ON_FLY_TICK,
    ON_WALK,
    ON_IDLE
}
