/*
 * Wraps the plugin's Bukkit configuration. It reads settings and messages by path with built-in
 * fallbacks, and turns each '&' into '§' so the text carries colour codes. The configuration is
 * fetched in the constructor and replaced by reload, so every getter reads whichever configuration
 * was loaded last.
 */
package dev.obbetix.mastercosmetics.config;

import dev.obbetix.mastercosmetics.MasterCosmetics;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final MasterCosmetics plugin;
    /**
     * Not final because reload swaps in the configuration object returned after reloading.
     */
    private FileConfiguration cfg;

    public ConfigManager(MasterCosmetics plugin) {
        this.plugin = plugin;
        this.cfg    = plugin.getConfig();
    }

    public void reload() {
        plugin.reloadConfig();
        cfg = plugin.getConfig();
    }

    // ── Settings ─────────────────────────────────────────────────────────

    public boolean isDebug() {
        return cfg.getBoolean("settings.debug", false);
    }

    public String getPrefix() {
        return color(cfg.getString("settings.prefix", "&8[&5MC&8] "));
    }

    // ── Messages ─────────────────────────────────────────────────────────

    public String getEquipMessage() {
        return color(cfg.getString("messages.equip",
                "&aEquipaggiato: &e{name}"));
    }

    public String getUnequipMessage() {
        return color(cfg.getString("messages.unequip",
                "&7Rimosso: &e{name}"));
    }

    public String getMessage(String key) {
        // A missing key falls back to the key itself in red, e.g. getMessage("nopet") yields
        // "§cnopet" when messages.nopet is absent.
        return color(cfg.getString("messages." + key, "&c" + key));
    }

    // ── Raw access ───────────────────────────────────────────────────────

    public FileConfiguration getRaw() {
        return cfg;
    }

    // ── Utility ──────────────────────────────────────────────────────────

    public void debug(String message) {
        if (isDebug()) {
            plugin.getLogger().info("[DEBUG] " + message);
        }
    }

    public static String color(String text) {
        if (text == null) return "";
        // Every '&' is replaced, so a literal ampersand in config text also becomes '§'.
        return text.replace("&", "§");
    }
}
