// Stand-in for the Bukkit server API: anything that lives in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/**
 * An entity's id, kind, place, name and dead flag.
 */
public class Entity {

    private final UUID       uuid;
    private final EntityType type;
    private Location         location;
    private boolean          dead;
    private String           customName;
    private boolean          customNameVisible;

    public Entity(UUID uuid, EntityType type, Location location) {
        this.uuid     = uuid;
        this.type     = type;
        this.location = location.clone();
    }

    public UUID       getUniqueId() { return uuid; }
    public EntityType getType()     { return type; }
    public boolean    isDead()      { return dead; }
    /**
     * Only sets the flag; Bukkit also removes the entity from its world.
     */
    public void       remove()      { dead = true; }

    /**
     * A copy: changing it does not move the entity.
     */
    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public String getCustomName()                        { return customName; }
    public void   setCustomName(String name)             { customName = name; }
    public void   setCustomNameVisible(boolean visible)  { customNameVisible = visible; }
}
