/*
 * Bukkit plugin entry point that wires the cosmetics system together and exposes it through a
 * static instance and getters. On enable it creates the config, cosmetic and player-data managers,
 * adds a MythicMobs hook only when that plugin is enabled, loads cosmetics and then player data,
 * and registers the command and the trigger listener. On disable it cancels cosmetic tasks,
 * despawns pets and shuts down player data, and reload() refreshes config and cosmetics but leaves
 * player data untouched.
 */
package dev.obbetix.mastercosmetics;

import dev.obbetix.mastercosmetics.command.CosmeticsCommand;
import dev.obbetix.mastercosmetics.config.ConfigManager;
import dev.obbetix.mastercosmetics.listener.TriggerListener;
import dev.obbetix.mastercosmetics.manager.CosmeticManager;
import dev.obbetix.mastercosmetics.manager.PlayerDataManager;
import dev.obbetix.mastercosmetics.mythic.MythicMobsHook;

import org.bukkit.plugin.java.JavaPlugin;

public final class MasterCosmetics extends JavaPlugin {

    /**
     * Assigned at the start of onEnable, so getInstance() returns null before the plugin has been
     * enabled.
     */
    private static MasterCosmetics instance;
    private ConfigManager      configManager;
    private CosmeticManager    cosmeticManager;
    private PlayerDataManager  playerDataManager;
    /**
     * Remains null when MythicMobs is not enabled at startup; hasMythicMobs() reports exactly this
     * null check.
     */
    private MythicMobsHook     mythicMobsHook;

    @Override
    public void onEnable() {
        instance = this;

        // Copies the bundled config.yml into the data folder only if none exists yet, so
        // ConfigManager always has a file to read.
        saveDefaultConfig();

        configManager     = new ConfigManager(this);
        cosmeticManager   = new CosmeticManager(this);
        playerDataManager = new PlayerDataManager(this);

        // Optional MythicMobs hook
        if (getServer().getPluginManager().isPluginEnabled("MythicMobs")) {
            // Created before cosmeticManager.loadAll() runs, so the hook already exists when
            // cosmetics are loaded.
            mythicMobsHook = new MythicMobsHook(this);
            getLogger().info("MythicMobs hook enabled.");
        } else {
            getLogger().warning("MythicMobs not found — skill cosmetics disabled.");
        }

        cosmeticManager.loadAll();
        playerDataManager.loadAll();

        CosmeticsCommand cmd = new CosmeticsCommand(this);
        // The command must be declared in plugin.yml, otherwise getCommand returns null and
        // enabling fails here.
        getCommand("mastercosmetics").setExecutor(cmd);
        getCommand("mastercosmetics").setTabCompleter(cmd);

        getServer().getPluginManager().registerEvents(new TriggerListener(this), this);

        getLogger().info("MasterCosmetics v1.0.0 by Example Studio enabled!");
    }

    @Override
    public void onDisable() {
        // Null checks let shutdown proceed even if onEnable stopped before these managers were
        // built.
        if (cosmeticManager != null) {
            cosmeticManager.cancelAllTasks();
            cosmeticManager.despawnAllPets();
        }
        if (playerDataManager != null) playerDataManager.shutdown();
        getLogger().info("MasterCosmetics disabled.");
    }

    public void reload() {
        // Bukkit's config is re-read from disk first so that ConfigManager and the cosmetic reload
        // see the new values.
        reloadConfig();
        configManager.reload();
        cosmeticManager.loadAll();
        getLogger().info("Reloaded.");
    }

    public static MasterCosmetics getInstance()                  { return instance; }
    public ConfigManager getConfigManager()                       { return configManager; }
    public CosmeticManager getCosmeticManager()                   { return cosmeticManager; }
    public PlayerDataManager getPlayerDataManager()               { return playerDataManager; }
    public MythicMobsHook getMythicMobsHook()                     { return mythicMobsHook; }
    public boolean hasMythicMobs()                                { return mythicMobsHook != null; }
}
