/*
 * Loads cosmetic definitions from the "cosmetics" config section and runs each equipped cosmetic
 * for online players as repeating scheduler tasks, plus an optional spawned pet entity. Equip and
 * unequip calls update and save the player's data first, then start or stop the runtime pieces.
 * Runtime state lives in three structures: tasks keyed by player UUID and "<cosmeticId><suffix>",
 * pets keyed by player UUID and cosmetic id, and a set of pet entity UUIDs that is updated
 * alongside the pets map. Event code calls fireTrigger to cast skills through the MythicMobs hook.
 * Reflection covers server methods that may be missing, such as teleport, pathfinding,
 * persistence, invulnerability and gliding.
 */
package dev.obbetix.mastercosmetics.manager;

import dev.obbetix.mastercosmetics.MasterCosmetics;
import dev.obbetix.mastercosmetics.cosmetic.Cosmetic;
import dev.obbetix.mastercosmetics.data.PlayerData;
import dev.obbetix.mastercosmetics.pet.PetConfig;
import dev.obbetix.mastercosmetics.trigger.TriggerConfig;
import dev.obbetix.mastercosmetics.trigger.TriggerType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * All state is kept in plain maps with no locking, so it relies on being touched from the server
 * thread, which is where runTaskTimer runs its lambdas.
 */
public class CosmeticManager {

    private final MasterCosmetics plugin;
    /**
     * Insertion order follows the order in which loadAll reads the section keys, so getAll returns
     * cosmetics in that order.
     */
    private final Map<String, Cosmetic>        cosmetics = new LinkedHashMap<>();
    /**
     * Inner keys are the cosmetic id plus one of "_ALWAYS", "_FLY", "_PET_FOLLOW" or
     * "_PET_ALWAYS". stopCosmetic relies on exactly these suffixes.
     */
    private final Map<UUID, Map<String, BukkitTask>> tasks = new HashMap<>();
    // playerUUID → cosmeticId → petEntity
    private final Map<UUID, Map<String, Entity>>     pets  = new HashMap<>();
    // Segédhalmaz: egy Set-ben gyorsabb a contains mint a values() iteráció
    private final Set<UUID> petEntityUUIDs = new HashSet<>();

    /**
     * The constructor does no work; the map stays empty until loadAll runs.
     */
    public CosmeticManager(MasterCosmetics plugin) { this.plugin = plugin; }

    // ─── Betöltés ─────────────────────────────────────────────────────────
    public void loadAll() {
        // Tasks and pets are torn down before the map is cleared, because after the clear the old
        // cosmetics can no longer be looked up. Everything is restarted for online players at the
        // end.
        cancelAllTasks(); despawnAllPets(); cosmetics.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("cosmetics");
        // With no section, the manager is left with no cosmetics and nothing is restarted for
        // players.
        if (section == null) { plugin.getLogger().warning("No 'cosmetics' section in config!"); return; }
        for (String id : section.getKeys(false)) {
            // Each entry gets its own try, so one malformed cosmetic is logged and left out while
            // the rest still load.
            try { loadCosmetic(id, section.getConfigurationSection(id)); }
            catch (Exception e) { plugin.getLogger().warning("Error loading '" + id + "': " + e.getMessage()); }
        }
        plugin.getLogger().info("Loaded " + cosmetics.size() + " cosmetics.");
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            PlayerData data = plugin.getPlayerDataManager().get(p);
            // The copy is needed because unequip changes the equipped collection while it is being
            // walked. Ids that no longer exist in the config are dropped from the player's data
            // but not saved here.
            for (String eid : new ArrayList<>(data.getEquipped())) {
                Cosmetic c = cosmetics.get(eid);
                if (c != null) startCosmetic(p, c); else data.unequip(eid);
            }
        }
    }

    /**
     * A null section, such as a key with a plain scalar value, is skipped silently.
     */
    private void loadCosmetic(String id, ConfigurationSection sec) {
        if (sec == null) return;
        String displayName = color(sec.getString("display-name", id));
        String category    = sec.getString("category", "misc");
        String description = color(sec.getString("description", ""));
        String skill       = sec.getString("mythicmobs-skill", "");
        List<TriggerConfig> triggers = new ArrayList<>();
        if (sec.isList("triggers")) {
            for (Object obj : sec.getList("triggers")) {
                // Each list entry must be a map with a "type" key. The interval defaults to 20
                // ticks and falls back to 20 if it is not a number. For example, {type:
                // on_fly_tick, interval: 10} becomes ON_FLY_TICK every 10 ticks, because the type
                // is upper-cased first.
                if (!(obj instanceof Map<?,?> map)) continue;
                Object typeObj = map.get("type"); if (typeObj == null) continue;
                Object intObj  = map.get("interval");
                int interval = 20;
                if (intObj != null) { try { interval = Integer.parseInt(intObj.toString()); } catch (Exception ignored) {} }
                // An unknown type name is logged and only that trigger is skipped. The cosmetic
                // still loads.
                try { triggers.add(new TriggerConfig(TriggerType.valueOf(typeObj.toString().toUpperCase()), interval)); }
                catch (IllegalArgumentException e) { plugin.getLogger().warning("Unknown trigger: " + typeObj); }
            }
        }
        PetConfig petConfig = null;
        if (sec.isConfigurationSection("pet")) {
            ConfigurationSection ps = sec.getConfigurationSection("pet");
            boolean enabled   = ps.getBoolean("enabled", false);
            // The mob type is upper-cased here so that spawnPet can pass it straight to
            // EntityType.valueOf.
            String mobType    = ps.getString("mob-type", "PIG").toUpperCase();
            String petName    = color(ps.getString("name", "&7Pet"));
            double scale      = ps.getDouble("scale",           1.0);
            double followDist = ps.getDouble("follow-distance", 3.0);
            String alwaysSkill    = ps.getString("always-skill",    "");
            int    alwaysInterval = ps.getInt   ("always-interval", 40);
            String alwaysCaster   = ps.getString("always-caster",   "pet");
            String triggerSkill   = ps.getString("trigger-skill",   "");
            String triggerCaster  = ps.getString("trigger-caster",  "pet");
            List<TriggerType> petTriggers = new ArrayList<>();
            if (ps.isList("triggers")) {
                // Pet triggers are plain type names rather than maps. Nulls and unknown names are
                // dropped without a log line.
                for (Object o : ps.getList("triggers")) {
                    if (o == null) continue;
                    try { petTriggers.add(TriggerType.valueOf(o.toString().toUpperCase())); }
                    catch (Exception ignored) {}
                }
            }
            boolean immune     = ps.getBoolean("immune",    false);
            double  moveSpeed  = ps.getDouble("move-speed", 0.30);
            // A PetConfig is built whenever a "pet" section exists, even with enabled false.
            // Whether a pet actually spawns is decided by Cosmetic.hasPet.
            petConfig = new PetConfig(enabled, mobType, petName, scale, followDist,
                    alwaysSkill, alwaysInterval, alwaysCaster,
                    triggerSkill, triggerCaster, petTriggers, immune, moveSpeed);
        }
        // Config keys are unique within a section, so each id maps to exactly one cosmetic.
        cosmetics.put(id, new Cosmetic(id, displayName, category, description, skill, triggers, petConfig));
    }

    // ─── Equip / Unequip ──────────────────────────────────────────────────
    public void equip(Player p, Cosmetic c) {
        // The data is saved before the tasks start. Re-equipping an already equipped cosmetic is
        // harmless because startCosmetic stops the old tasks first.
        plugin.getPlayerDataManager().get(p).equip(c.getId());
        plugin.getPlayerDataManager().save(p.getUniqueId());
        startCosmetic(p, c);
        p.sendMessage(color(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getEquipMessage().replace("{name}", c.getDisplayName())));
    }

    public void unequip(Player p, Cosmetic c) {
        plugin.getPlayerDataManager().get(p).unequip(c.getId());
        plugin.getPlayerDataManager().save(p.getUniqueId());
        // This cancels the cosmetic's tasks and removes its pet after the saved data no longer
        // lists it.
        stopCosmetic(p.getUniqueId(), c.getId());
        p.sendMessage(color(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getUnequipMessage().replace("{name}", c.getDisplayName())));
    }

    public void unequipAll(Player p) {
        PlayerData data = plugin.getPlayerDataManager().get(p);
        // Each cosmetic is stopped while its id is still listed, and the list is cleared
        // afterwards. The copy keeps the loop independent of later changes to the list.
        for (String id : new ArrayList<>(data.getEquipped())) stopCosmetic(p.getUniqueId(), id);
        data.unequipAll();
        plugin.getPlayerDataManager().save(p.getUniqueId());
        p.sendMessage(color(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("unequip-all")));
    }

    // ─── Taskok ───────────────────────────────────────────────────────────
    public void startCosmetic(Player p, Cosmetic c) {
        // Stopping first means a restart replaces the old tasks and pet instead of running two
        // copies side by side.
        stopCosmetic(p.getUniqueId(), c.getId());

        for (TriggerConfig tc : c.getTriggers()) {
            if (tc.getType() == TriggerType.ALWAYS) {
                // Both the delay and the period are the trigger interval, so the first cast
                // happens one interval after equipping. When the player goes offline, the task
                // stops the whole cosmetic, including itself.
                BukkitTask t = plugin.getServer().getScheduler().runTaskTimer(plugin,
                        () -> { if (!p.isOnline()) { stopCosmetic(p.getUniqueId(), c.getId()); return; }
                            if (c.hasPlayerSkill()) castOnPlayer(p, c.getMythicSkill()); },
                        tc.getInterval(), tc.getInterval());
                // Every task key is the cosmetic id and a suffix for the task kind. stopCosmetic
                // cancels the keys of its kinds by name.
                addTask(p.getUniqueId(), c.getId() + "_ALWAYS", t);
            }
            // This works like ALWAYS, but each tick only casts while isFlying reports true, which
            // covers both flight and elytra gliding.
            if (tc.getType() == TriggerType.ON_FLY_TICK) {
                BukkitTask t = plugin.getServer().getScheduler().runTaskTimer(plugin,
                        () -> { if (!p.isOnline()) { stopCosmetic(p.getUniqueId(), c.getId()); return; }
                            if (isFlying(p) && c.hasPlayerSkill()) castOnPlayer(p, c.getMythicSkill()); },
                        tc.getInterval(), tc.getInterval());
                addTask(p.getUniqueId(), c.getId() + "_FLY", t);
            }
        }
        if (c.hasPet()) spawnPet(p, c);
    }

    /**
     * Only keys built from this exact id are removed. The pet is removed as well, even when the
     * player has no task map.
     */
    private void stopCosmetic(UUID uid, String cosmeticId) {
        Map<String, BukkitTask> map = tasks.get(uid);
        if (map != null) {
            // Removes and cancels exactly this cosmetic's tasks, so an id that starts another
            // id ("halo", "halo_big") leaves the other cosmetic's tasks running.
            for (String kind : List.of("_ALWAYS", "_FLY", "_PET_FOLLOW", "_PET_ALWAYS")) {
                BukkitTask t = map.remove(cosmeticId + kind); if (t != null) t.cancel();
            }
        }
        despawnPet(uid, cosmeticId);
    }

    /**
     * The player's whole task map is removed in one step, not only the known suffixes, and then
     * every one of the player's pets is removed.
     */
    public void stopAllForPlayer(Player p) {
        UUID uid = p.getUniqueId();
        Map<String, BukkitTask> map = tasks.remove(uid);
        if (map != null) map.values().forEach(BukkitTask::cancel);
        despawnAllPetsForPlayer(p);
    }

    private void addTask(UUID uid, String key, BukkitTask t) {
        // The inner map is created lazily. Putting a key that is already present replaces the
        // stored task handle.
        tasks.computeIfAbsent(uid, k -> new HashMap<>()).put(key, t);
    }

    /**
     * Pets are not touched here. loadAll calls despawnAllPets separately.
     */
    public void cancelAllTasks() {
        tasks.values().forEach(m -> m.values().forEach(BukkitTask::cancel));
        tasks.clear();
    }

    // ─── Trigger tűzés ────────────────────────────────────────────────────
    public void fireTrigger(Player player, TriggerType type) {
        // For each equipped cosmetic, the player skill is cast at most once per call, because the
        // loop breaks on the first matching trigger.
        for (String id : plugin.getPlayerDataManager().get(player).getEquipped()) {
            Cosmetic c = cosmetics.get(id); if (c == null) continue;
            if (c.hasPlayerSkill()) {
                for (TriggerConfig tc : c.getTriggers()) {
                    if (tc.getType() == type) { castOnPlayer(player, c.getMythicSkill()); break; }
                }
            }
            // The pet trigger skill needs the type in the pet's own trigger list and a living
            // registered pet. For example, a dead pet is still found by getPet, but it is skipped.
            if (c.hasPet() && c.getPetConfig().hasTriggerSkill()) {
                PetConfig pc = c.getPetConfig();
                if (pc.getTriggers().contains(type)) {
                    Entity pet = getPet(player.getUniqueId(), id);
                    if (pet != null && !pet.isDead()) {
                        if (pc.triggerCastByPet()) castOnEntity(pet, pc.getTriggerSkill());
                        else castOnPlayer(player, pc.getTriggerSkill());
                    }
                }
            }
        }
    }

    // ─── Pet spawn / despawn ──────────────────────────────────────────────
    private void spawnPet(Player p, Cosmetic c) {
        PetConfig pc = c.getPetConfig();
        try {
            EntityType type = EntityType.valueOf(pc.getMobType());
            Location loc    = p.getLocation().clone();
            // Minecraft yaw 0 faces +Z. Adding 90 degrees gives the offset (cos, sin) = (-sin yaw,
            // cos yaw), which is 1.5 blocks in front of the player. For example, yaw 0 gives (0,
            // 0, +1.5).
            double yaw      = Math.toRadians(loc.getYaw() + 90);
            double dist     = 1.5;
            loc.add(Math.cos(yaw) * dist, 0, Math.sin(yaw) * dist);

            // The spawned entity has "{player}" in its configured name replaced with the owner's
            // name.
            Entity pet = p.getWorld().spawnEntity(loc, type);
            pet.setCustomName(color(pc.getName().replace("{player}", p.getName())));
            pet.setCustomNameVisible(true);

            // ── NoDespawn ────────────────────────────────────────────────
            setEntityPersistent(pet);

            // ── Immune ────────────────────────────────────────────────────
            if (pc.isImmune()) setInvulnerable(pet, true);

            // ── Move speed ───────────────────────────────────────────────
            applyMoveSpeed(pet, pc.getMoveSpeed());

            // ── Scale ─────────────────────────────────────────────────────
            applyScale(pet, pc.getScale());

            // The pet is registered in both structures before its tasks start, so isImmunePet,
            // isOwnPet and fireTrigger can see it right away.
            petEntityUUIDs.add(pet.getUniqueId());
            pets.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).put(c.getId(), pet);

            // ── Follow task — natív pathfinder ────────────────────────────
            final double navDist  = Math.max(1.5, pc.getFollowDistance() * 0.5); // mikor navigál
            final double maxDist  = pc.getFollowDistance() * 4.0;                // teleport küszöb

            // This runs every 4 ticks. When the player leaves or the pet dies, stopCosmetic also
            // cancels this cosmetic's player-skill tasks, while the id stays equipped in the
            // player data.
            BukkitTask follow = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
                if (!p.isOnline() || pet.isDead()) { stopCosmetic(p.getUniqueId(), c.getId()); return; }
                double distance = pet.getLocation().distance(p.getLocation());
                if (distance > maxDist) {
                    // Nagyon messze van — instant teleport
                    entityTeleport(pet, behindPlayer(p));
                } else if (distance > navDist) {
                    // Megfelelő távolságon kívül — pathfinder navigáció (NMS reflection-nel)
                    if (!tryPathfinderMoveTo(pet, p)) {
                        // Fallback: ha a navigáció nem sikerül, csak messzebbről teleportál
                        if (distance > pc.getFollowDistance() + 5.0) entityTeleport(pet, behindPlayer(p));
                    }
                }
            }, 4L, 4L);
            addTask(p.getUniqueId(), c.getId() + "_PET_FOLLOW", follow);

            // Always-skill
            if (pc.hasAlwaysSkill()) {
                BukkitTask always = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
                    // This task only skips its cast when the player is offline or the pet is dead.
                    // The follow task's stopCosmetic is what cancels it.
                    if (!p.isOnline() || pet.isDead()) return;
                    if (pc.alwaysCastByPet()) castOnEntity(pet, pc.getAlwaysSkill());
                    else castOnPlayer(p, pc.getAlwaysSkill());
                }, pc.getAlwaysInterval(), pc.getAlwaysInterval());
                addTask(p.getUniqueId(), c.getId() + "_PET_ALWAYS", always);
            }

            plugin.getConfigManager().debug("Spawned " + pc.getMobType() + " pet (scale=" + pc.getScale() + ") for " + p.getName());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown mob type: " + pc.getMobType());
        } catch (Exception e) {
            plugin.getLogger().warning("Pet spawn failed: " + e.getMessage());
        }
    }

    // ── Entity teleport — reflektálva ─────────────────────────────────
    private void entityTeleport(Entity entity, Location loc) {
        // Teleport is looked up on the runtime class. A failure is only logged at debug level, and
        // the pet stays where it is.
        try {
            entity.getClass().getMethod("teleport", Location.class)
                    .invoke(entity, loc);
        } catch (Exception e) {
            plugin.getConfigManager().debug("entityTeleport failed: " + e.getMessage());
        }
    }

    private Location behindPlayer(Player p) {
        // The location is cloned so that adding the offset does not move the player's own location
        // object.
        Location loc  = p.getLocation().clone();
        double yaw    = Math.toRadians(loc.getYaw());
        // Offset of 2 blocks against the player's yaw: yaw 0 gives (0, 0, -2) and yaw 90 gives (+2,
        // 0, 0).
        loc.add(Math.sin(yaw) * 2.0, 0, -Math.cos(yaw) * 2.0);
        return loc;
    }

    // ── NMS Pathfinder navigáció — reflection-nel, getMethods()-szal keresve.
    private boolean tryPathfinderMoveTo(Entity entity, Player player) {
        // Returns true only when a move method was actually invoked, not when a path was found.
        // getHandle is called on the Bukkit wrappers to reach the server-side objects.
        try {
            Object nmsEntity = entity.getClass().getMethod("getHandle").invoke(entity);
            Object nmsPlayer = player.getClass().getMethod("getHandle").invoke(player);

            // Navigációs mező keresése a típusnév alapján, az osztályhierarchián felfelé
            Field pathField = null;
            Class<?> cls = nmsEntity.getClass();
            // Walks from the runtime class up to Object and takes the first field whose type name
            // contains "Navigation" or "Pathfinder". The order within a class comes from
            // getDeclaredFields, which the JVM does not specify.
            while (cls != null && pathField == null) {
                for (Field f : cls.getDeclaredFields()) {
                    String t = f.getType().getName();
                    if (t.contains("PathNavigation") || t.contains("Navigation") || t.contains("Pathfinder")) {
                        pathField = f; break;
                    }
                }
                cls = cls.getSuperclass();
            }
            if (pathField == null) return false;

            // The field is usually not public, so access has to be forced before it can be read.
            pathField.setAccessible(true);
            Object pathfinder = pathField.get(nmsEntity);
            if (pathfinder == null) return false;

            // moveTo(Entity, double) keresése
            for (Method m : pathfinder.getClass().getMethods()) {
                // Mojang mapped: moveTo(Entity, double)
                // Spigot mapped: a(Entity, double)
                if (!m.getName().equals("moveTo") && !m.getName().equals("a")) continue;
                // The first pass takes a method with two parameters, where the second is a double
                // and the first type name mentions Entity or Living. It is called with the
                // player's handle and speed 1.05.
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 2 || p[1] != double.class) continue;
                String pt = p[0].getName();
                if (!pt.contains("Entity") && !pt.contains("Living")) continue;
                m.invoke(pathfinder, nmsPlayer, 1.05);
                return true;
            }

            // Fallback: moveTo(double x, double y, double z, double speed)
            Location loc = player.getLocation();
            // The second pass looks for a four-parameter method starting with a double and calls
            // it with the player's x, y, z and speed 1.05.
            for (Method m : pathfinder.getClass().getMethods()) {
                if (!m.getName().equals("moveTo") && !m.getName().equals("a")) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 4 || p[0] != double.class) continue;
                m.invoke(pathfinder, loc.getX(), loc.getY(), loc.getZ(), 1.05);
                return true;
            }
        } catch (Exception e) {
            // Any reflection failure ends up returning false, which sends the follow task to its
            // distance-based teleport fallback.
            plugin.getConfigManager().debug("NMS navigation: " + e.getMessage());
        }
        return false;
    }

    private void despawnPet(UUID uid, String cosmeticId) {
        // The entry is removed from the per-player map, which may be left empty, and from the UUID
        // set. The entity itself is removed only if it is still alive.
        Map<String, Entity> map = pets.get(uid); if (map == null) return;
        Entity pet = map.remove(cosmeticId);
        if (pet != null) {
            petEntityUUIDs.remove(pet.getUniqueId());
            if (!pet.isDead()) pet.remove();
        }
    }

    public void despawnAllPets() {
        // Both structures are emptied together so that the UUID set never points to an untracked
        // pet.
        pets.values().forEach(m -> m.values().forEach(pet -> {
            petEntityUUIDs.remove(pet.getUniqueId());
            if (!pet.isDead()) pet.remove();
        }));
        pets.clear(); petEntityUUIDs.clear();
    }

    public void despawnAllPetsForPlayer(Player p) {
        // Only this player's entry is removed. The UUID set is cleaned one pet at a time.
        Map<String, Entity> map = pets.remove(p.getUniqueId());
        if (map != null) map.values().forEach(pet -> {
            petEntityUUIDs.remove(pet.getUniqueId());
            if (!pet.isDead()) pet.remove();
        });
    }

    /**
     * The result can be a dead entity, so callers such as fireTrigger check isDead themselves.
     */
    public Entity getPet(UUID uid, String cosmeticId) {
        Map<String, Entity> m = pets.get(uid); return m != null ? m.get(cosmeticId) : null;
    }

    /**
     * Igaz, ha az entitás egy pet, amelynek a cosmetic configja immune.
     * Először gyors Set lookup, utána a hozzá tartozó config keresése.
     */
    public boolean isImmunePet(Entity entity) {
        // The set check rules out non-pets cheaply. For pets, a linear scan finds the owning
        // cosmetic id, and immunity is read from the currently loaded config.
        if (!petEntityUUIDs.contains(entity.getUniqueId())) return false;
        // Keressük meg a hozzá tartozó cosmetic configot
        for (Map.Entry<UUID, Map<String, Entity>> ue : pets.entrySet())
            for (Map.Entry<String, Entity> ce : ue.getValue().entrySet())
                if (ce.getValue().getUniqueId().equals(entity.getUniqueId())) {
                    Cosmetic c = cosmetics.get(ce.getKey());
                    return c != null && c.hasPet() && c.getPetConfig().isImmune();
                }
        return false;
    }

    /**
     * Saját pet ellenőrzése — igaz, ha az entitás a játékos egyik petje.
     */
    public boolean isOwnPet(Player player, Entity entity) {
        // containsValue relies on Entity.equals against the pets stored for this player only.
        if (!petEntityUUIDs.contains(entity.getUniqueId())) return false;
        Map<String, Entity> map = pets.get(player.getUniqueId());
        if (map == null) return false;
        return map.containsValue(entity);
    }

    /** A cosmetic játékos-skilljének egyszeri indítása. */
    public void fireSingleTrigger(Player p, Cosmetic c, TriggerConfig t) {
        // Casts the cosmetic's player skill once, without checking the trigger configs.
        if (c.hasPlayerSkill()) castOnPlayer(p, c.getMythicSkill());
    }

    /** Pet trigger skill manuális tüze. */
    public void firePetTrigger(Player p, Entity pet, PetConfig pc) {
        // Uses the same caster choice as fireTrigger, but without checking whether the pet is
        // still alive.
        if (pc.triggerCastByPet()) castOnEntity(pet, pc.getTriggerSkill());
        else castOnPlayer(p, pc.getTriggerSkill());
    }

    // ─── Getterek ─────────────────────────────────────────────────────────
    public Cosmetic getCosmetic(String id) { return cosmetics.get(id); }
    /**
     * The returned collection is a read-only view of the live map, so it reflects later reloads.
     */
    public Collection<Cosmetic> getAll()   { return Collections.unmodifiableCollection(cosmetics.values()); }

    // ─── Segédfüggvények ──────────────────────────────────────────────────
    private boolean isFlying(Player p) {
        // isGliding is looked up by reflection. If the call fails, only isFlying decides the
        // result.
        try { boolean g = (boolean)p.getClass().getMethod("isGliding").invoke(p); return p.isFlying()||g; }
        catch (Exception e) { return p.isFlying(); }
    }

    private void castOnPlayer(Player p, String skill) {
        // Nothing is cast when the skill is null or empty, which is the config default, or when
        // MythicMobs is not available.
        if (skill != null && !skill.isEmpty() && plugin.hasMythicMobs())
            plugin.getMythicMobsHook().castSkill(p, skill);
    }
    private void castOnEntity(Entity e, String skill) {
        if (skill != null && !skill.isEmpty() && plugin.hasMythicMobs())
            plugin.getMythicMobsHook().castSkillOnEntity(e, skill);
    }

    private void setEntityPersistent(Entity e) {
        // The two separate tries let one call fail without skipping the other. Non-living entities
        // have no setRemoveWhenFarAway, so that lookup fails and is ignored.
        try { e.getClass().getMethod("setPersistent", boolean.class).invoke(e, true); } catch (Exception ignored) {}
        try { e.getClass().getMethod("setRemoveWhenFarAway", boolean.class).invoke(e, false); } catch (Exception ignored) {}
    }

    private void applyScale(Entity entity, double scale) {
        // A scale of exactly 1.0 is skipped as the native size. Non-living entities have no
        // attributes to set.
        if (scale == 1.0) return;
        if (!(entity instanceof LivingEntity living)) return;

        // ── Modern API (1.20.5+, Paper/Purpur): SCALE attribútum ──
        final String[] attrNames = {"SCALE", "GENERIC_SCALE"};
        // Tries SCALE and then GENERIC_SCALE. The first name that resolves to a non-null attribute
        // instance wins.
        for (String attrName : attrNames) {
            try {
                AttributeInstance ai = living
                        .getAttribute(Attribute.valueOf(attrName));
                if (ai != null) {
                    ai.setBaseValue(scale);
                    plugin.getConfigManager().debug("Scale " + scale + " via Attribute." + attrName);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
                // Attribútum név nem existál ezen a szerveren — próbáljuk a következőt
            } catch (Exception e) {
                plugin.getConfigManager().debug("Scale attr " + attrName + ": " + e.getMessage());
            }
        }
        // ── Ha nem sikerült: csendes skip, natív méret ──
        plugin.getConfigManager().debug(
                "SCALE attribute not available on this server version (" +
                entity.getType() + "). Requires Paper/Purpur 1.20.5+");
    }

    /**
     * The speed is written as the base value of the movement-speed attribute. The config default
     * is 0.30, and a null instance is left alone.
     */
    private void applyMoveSpeed(Entity entity, double speed) {
        if (!(entity instanceof LivingEntity living)) return;
        try {
            AttributeInstance ai = living
                    .getAttribute(Attribute.valueOf("GENERIC_MOVEMENT_SPEED"));
            if (ai != null) ai.setBaseValue(speed);
        } catch (Exception e) {
            plugin.getConfigManager().debug("applyMoveSpeed failed: " + e.getMessage());
        }
    }

    /** Bukkit-natív invulnerability, reflektálva beállítva. */
    private void setInvulnerable(Entity entity, boolean invulnerable) {
        // A failure is only logged at debug level, so the pet spawns without the immunity flag.
        try {
            entity.getClass().getMethod("setInvulnerable", boolean.class).invoke(entity, invulnerable);
        } catch (Exception e) {
            plugin.getConfigManager().debug("setInvulnerable failed: " + e.getMessage());
        }
    }

    /**
     * Null becomes an empty string, and every '&' is replaced with '§', including ones meant as
     * literal ampersands.
     */
    public static String color(String s) { return s == null ? "" : s.replace("&","§"); }
}
