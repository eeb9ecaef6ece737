// Stand-in for the Bukkit server API: an entity with attributes that can be killed.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/**
 * A living entity: attributes made at their defaults on first use, plus its killer.
 */
public class LivingEntity extends Entity {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private Player                                  killer;

    public LivingEntity(UUID uuid, EntityType type, Location location) {
        super(uuid, type, location);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a.getDefaultValue()));
    }

    public Player getKiller()              { return killer; }
    public void   setKiller(Player killer) { this.killer = killer; }
}
