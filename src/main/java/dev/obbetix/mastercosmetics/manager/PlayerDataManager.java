/*
 * Keeps each player's owned and equipped cosmetics in an in-memory map keyed by UUID. An entry is
 * loaded on first access and written back on save, unload or shutdown. The constructor picks the
 * storage backend once: the database when the config enables it and connecting succeeds, otherwise
 * one YAML file per player. Every load and save branches on that choice, and both load paths drop
 * equipped cosmetics the player does not own.
 */
package dev.obbetix.mastercosmetics.manager;

import dev.obbetix.mastercosmetics.MasterCosmetics;
import dev.obbetix.mastercosmetics.data.PlayerData;
import dev.obbetix.mastercosmetics.database.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerDataManager {

    private final MasterCosmetics plugin;
    private final DatabaseManager db;

    private final boolean useDatabase;
    private final File dataFolder;

    private final Map<UUID, PlayerData> cache = new HashMap<>();

    public PlayerDataManager(MasterCosmetics plugin) {
        this.plugin = plugin;

        // ===== DATABASE CHECK =====
        if (plugin.getConfig().getBoolean("database.enabled", false)) {
            this.db = new DatabaseManager(plugin);
            // useDatabase follows the result of connect, so a failed connection falls back to file
            // storage while db stays non-null.
            this.useDatabase = db.connect();
        } else {
            this.db = null;
            this.useDatabase = false;
        }

        // ===== STORAGE FALLBACK =====
        this.dataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!useDatabase && !dataFolder.exists()) {
            dataFolder.mkdirs();
        }
    }

    // ================= CORE =================

    public void shutdown() {
        // Saving comes first because persist needs the connection that disconnect closes.
        saveAll();
        if (db != null && db.isConnected()) {
            db.disconnect();
        }
    }

    public PlayerData get(Player player) {
        return get(player.getUniqueId());
    }

    public PlayerData get(UUID uuid) {
        // computeIfAbsent loads only on a cache miss. Later calls return the same object, so
        // changes made to it are what save, saveAll, unload and shutdown write out.
        return cache.computeIfAbsent(uuid, this::load);
    }

    public void save(UUID uuid) {
        PlayerData data = cache.get(uuid);
        if (data != null) persist(data);
    }

    public void saveAll() {
        cache.values().forEach(this::persist);
    }

    public void loadAll() {
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            // put replaces any entry already cached for an online player with a fresh load, so
            // in-memory changes not yet persisted are discarded.
            cache.put(p.getUniqueId(), load(p.getUniqueId()));
        }
    }

    public void unload(UUID uuid) {
        // Removing before persisting makes an unknown UUID a no-op, and the entry leaves the cache
        // even if the save fails.
        PlayerData data = cache.remove(uuid);
        if (data != null) persist(data);
    }

    // ================= LOAD =================

    private PlayerData load(UUID uuid) {
        if (useDatabase) {
            return loadFromDatabase(uuid);
        } else {
            return loadFromFile(uuid);
        }
    }

    // ================= SAVE =================

    private void persist(PlayerData data) {
        if (useDatabase) {
            saveToDatabase(data);
        } else {
            saveToFile(data);
        }
    }

    // ================= DATABASE =================

    private PlayerData loadFromDatabase(UUID uuid) {
        PlayerData data = new PlayerData(uuid);

        Map<String, Collection<String>> result = db.loadPlayer(uuid);

        data.loadOwned(result.get("owned"));
        data.loadEquipped(result.get("equipped"));

        // sanity
        for (String cosmetic : new ArrayList<>(data.getEquipped())) {
            // The loop walks a copy of the equipped set so unequip can change it mid-loop; for
            // example owned [hat] with equipped [hat, wings] leaves only hat equipped.
            if (!data.owns(cosmetic)) {
                data.unequip(cosmetic);
            }
        }

        return data;
    }

    private void saveToDatabase(PlayerData data) {
        db.savePlayer(
                data.getUuid(),
                data.getOwned(),
                data.getEquipped()
        );
    }

    // ================= FILE =================

    private PlayerData loadFromFile(UUID uuid) {
        PlayerData data = new PlayerData(uuid);

        File file = new File(dataFolder, uuid + ".yml");
        // A player with no file yet gets an empty PlayerData, and the first save creates the file.
        if (!file.exists()) return data;

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        data.loadOwned(cfg.getStringList("owned"));
        data.loadEquipped(cfg.getStringList("equipped"));

        // sanity
        for (String cosmetic : new ArrayList<>(data.getEquipped())) {
            if (!data.owns(cosmetic)) {
                data.unequip(cosmetic);
            }
        }

        return data;
    }

    private void saveToFile(PlayerData data) {
        // A fresh configuration means each save rewrites the whole file with just these two lists.
        YamlConfiguration cfg = new YamlConfiguration();

        cfg.set("owned", new ArrayList<>(data.getOwned()));
        cfg.set("equipped", new ArrayList<>(data.getEquipped()));

        try {
            cfg.save(new File(dataFolder, data.getUuid() + ".yml"));
        } catch (IOException e) {
            // The error is logged, not thrown, so saveAll goes on with the remaining players.
            plugin.getLogger().severe("File save failed: " + e.getMessage());
        }
    }
}
