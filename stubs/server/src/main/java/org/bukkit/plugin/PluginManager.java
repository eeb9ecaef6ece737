// Stand-in for the Bukkit server API: the server's list of plug-ins and their event handlers.
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {

    boolean isPluginEnabled(String name);

    void registerEvents(Listener listener, JavaPlugin plugin);
}
