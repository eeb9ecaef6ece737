// Stand-in for the Bukkit server API: the one world, holding every mob spawned in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class World {

    private final List<Entity> entities = new ArrayList<>();

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = new LivingEntity(UUID.randomUUID(), type, location);
        entities.add(entity);
        return entity;
    }

    /**
     * Every entity ever spawned, in spawn order; removed ones stay in the list as dead.
     */
    public List<Entity> getEntities() { return entities; }
}
