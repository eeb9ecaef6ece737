// Stand-in for the Bukkit server API: the kinds of entity, with the mob names a config may give.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ALLAY, BAT, BEE, CAT, CHICKEN, COW, FOX, FROG, PARROT, PIG, RABBIT, SHEEP, WOLF,
    CREEPER, SKELETON, SPIDER, ZOMBIE
}
