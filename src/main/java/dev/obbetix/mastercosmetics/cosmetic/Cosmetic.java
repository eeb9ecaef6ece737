/*
 * Holds one cosmetic's definition in final fields: its id, display text, category, an optional
 * player skill name, its trigger list and an optional pet setup. Two checks report whether a
 * player skill or an enabled pet is present.
 */
package dev.obbetix.mastercosmetics.cosmetic;

import dev.obbetix.mastercosmetics.pet.PetConfig;
import dev.obbetix.mastercosmetics.trigger.TriggerConfig;

import java.util.List;

public class Cosmetic {

    private final String             id;
    private final String             displayName;
    private final String             category;
    private final String             description;
    private final String             mythicSkill;
    private final List<TriggerConfig> triggers;
    private final PetConfig          petConfig;

    public Cosmetic(String id, String displayName, String category,
                    String description, String mythicSkill,
                    List<TriggerConfig> triggers, PetConfig petConfig) {
        this.id          = id;
        this.displayName = displayName;
        this.category    = category;
        this.description = description;
        this.mythicSkill = mythicSkill;
        // The list is stored as passed in and returned as is by getTriggers, so changes the caller
        // makes to it show through here.
        this.triggers    = triggers;
        this.petConfig   = petConfig;
    }

    public String getId()               { return id; }
    public String getDisplayName()      { return displayName; }
    public String getCategory()         { return category; }
    public String getDescription()      { return description; }
    public String getMythicSkill()      { return mythicSkill; }
    public List<TriggerConfig> getTriggers() { return triggers; }
    public PetConfig getPetConfig()     { return petConfig; }

    public boolean hasPlayerSkill() {
        // An empty skill name counts as no skill, the same as null.
        return mythicSkill != null && !mythicSkill.isEmpty();
    }

    public boolean hasPet() {
        // A pet config that is present but not enabled counts as no pet.
        return petConfig != null && petConfig.isEnabled();
    }
}
