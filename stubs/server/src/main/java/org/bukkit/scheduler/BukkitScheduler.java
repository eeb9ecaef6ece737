// Stand-in for the Bukkit server API: runs tasks on server ticks, 20 a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {

    BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
