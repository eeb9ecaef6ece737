/*
 * Holds one pet's settings as immutable values read through getters: the mob it appears as, its
 * name and size, how it follows and moves, whether it is immune, and two optional skills. One
 * skill is cast repeatedly at an interval, and the other is cast for the listed trigger types. The
 * constructor replaces null or out-of-range inputs with defaults, so the has-skill and cast-by-pet
 * checks can call String methods without null checks.
 */
package dev.obbetix.mastercosmetics.pet;

import dev.obbetix.mastercosmetics.trigger.TriggerType;

import java.util.List;

public class PetConfig {
    private final boolean     enabled;
    private final String      mobType;
    private final String      name;
    private final double      scale;
    private final double      followDistance;
    private final String      alwaysSkill;
    private final int         alwaysInterval;
    private final String      alwaysCaster;
    private final String      triggerSkill;
    private final String      triggerCaster;
    private final List<TriggerType> triggers;
    private final boolean     immune;
    private final double      moveSpeed;

    public PetConfig(boolean enabled, String mobType, String name,
                     double scale, double followDistance,
                     String alwaysSkill, int alwaysInterval, String alwaysCaster,
                     String triggerSkill, String triggerCaster,
                     List<TriggerType> triggers,
                     boolean immune, double moveSpeed) {
        this.enabled        = enabled;
        this.mobType        = mobType;
        this.name           = name;
        this.scale          = scale;
        this.followDistance = followDistance;
        // An empty string means no skill, which is exactly what hasAlwaysSkill and hasTriggerSkill
        // test, so a null skill reads as absent.
        this.alwaysSkill    = alwaysSkill != null ? alwaysSkill : "";
        // Clamped to at least 1, so an interval of 0 or -5 becomes 1.
        this.alwaysInterval = Math.max(1, alwaysInterval);
        // A null caster defaults to "pet", which makes alwaysCastByPet true unless another caster
        // is given.
        this.alwaysCaster   = alwaysCaster != null ? alwaysCaster : "pet";
        this.triggerSkill   = triggerSkill != null ? triggerSkill : "";
        this.triggerCaster  = triggerCaster != null ? triggerCaster : "pet";
        this.triggers       = triggers;
        this.immune         = immune;
        // Zero or negative speeds fall back to 0.3, so -1 yields 0.3 while 0.5 is kept.
        this.moveSpeed      = moveSpeed > 0 ? moveSpeed : 0.3;
    }

    public boolean    isEnabled()        { return enabled; }
    public String     getMobType()       { return mobType; }
    public String     getName()          { return name; }
    public double     getScale()         { return scale; }
    public double     getFollowDistance(){ return followDistance; }
    public String     getAlwaysSkill()   { return alwaysSkill; }
    public int        getAlwaysInterval(){ return alwaysInterval; }
    public String     getAlwaysCaster()  { return alwaysCaster; }
    public String     getTriggerSkill()  { return triggerSkill; }
    public String     getTriggerCaster() { return triggerCaster; }
    public List<TriggerType> getTriggers(){ return triggers; }
    public boolean    isImmune()         { return immune; }
    public double     getMoveSpeed()     { return moveSpeed; }

    public boolean hasAlwaysSkill()  { return !alwaysSkill.isEmpty(); }
    public boolean hasTriggerSkill() { return !triggerSkill.isEmpty(); }
    /**
     * The comparison ignores case, so "Pet" or "PET" also mean the pet casts, and any other value
     * means it does not.
     */
    public boolean alwaysCastByPet() { return "pet".equalsIgnoreCase(alwaysCaster); }
    public boolean triggerCastByPet(){ return "pet".equalsIgnoreCase(triggerCaster); }
}
