// Stand-in for MythicMobs: casts skills, doing the visible part of a cast, which is to report it.
package io.lumine.mythic.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class APIHelper {

    private final MythicBukkit plugin;

    APIHelper(MythicBukkit plugin) { this.plugin = plugin; }

    /**
     * Any entity may cast, a player or a mob; the log line names the player, or the mob's type and
     * custom name.
     */
    public boolean castSkill(Entity caster, String skillName) {
        String who = caster instanceof Player p ? p.getName() : caster.getType() + " \"" + caster.getCustomName() + "\"";
        plugin.getLogger().info(who + " cast " + skillName);
        return true;
    }
}
