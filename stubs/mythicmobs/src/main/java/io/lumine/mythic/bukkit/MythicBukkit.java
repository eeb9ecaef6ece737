// Stand-in for MythicMobs: the plug-in, with the entry points that MythicMobsHook reaches by reflection.
package io.lumine.mythic.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class MythicBukkit extends JavaPlugin {

    private static MythicBukkit instance;
    private final APIHelper     apiHelper = new APIHelper(this);

    @Override
    public void onEnable() {
        instance = this;
    }

    /**
     * Null until the plug-in is enabled.
     */
    public static MythicBukkit inst() { return instance; }

    public APIHelper getAPIHelper()   { return apiHelper; }
}
