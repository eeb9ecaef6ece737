/*
 * Turns Bukkit player and entity events into cosmetic triggers fired through the cosmetic manager.
 * Join restarts equipped cosmetics after a delay and then fires the spawn trigger. Quit stops
 * them, saves and unloads the player's data and clears the movement state. Four per-UUID
 * collections track movement to detect jumps and to count consecutive walking or idle moves, which
 * drive interval-based triggers for cosmetics and their pets. Damage handlers cancel hits on
 * immune pets or on a player's own pet before any hit trigger fires.
 */
package dev.obbetix.mastercosmetics.listener;

import dev.obbetix.mastercosmetics.MasterCosmetics;
import dev.obbetix.mastercosmetics.cosmetic.Cosmetic;
import dev.obbetix.mastercosmetics.data.PlayerData;
import dev.obbetix.mastercosmetics.pet.PetConfig;
import dev.obbetix.mastercosmetics.trigger.TriggerConfig;
import dev.obbetix.mastercosmetics.trigger.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class TriggerListener implements Listener {

    private final MasterCosmetics plugin;

    // Movimento
    private final Set<UUID>         wasOnGround   = new HashSet<>();
    /**
     * The walk and idle counters count consecutive qualifying moves; each one resets the other.
     */
    private final Map<UUID, Integer> walkCounter   = new HashMap<>();
    private final Map<UUID, Integer> idleCounter   = new HashMap<>();
    /**
     * Position at the end of the previous move, used in place of the event's from-location when
     * measuring distance.
     */
    private final Map<UUID, double[]> lastPos      = new HashMap<>();

    public TriggerListener(MasterCosmetics plugin) {
        this.plugin = plugin;
    }

    // ── Join ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Riavvia i cosmetici equipaggiati dopo 20 tick
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the 20-tick wait; this check stops cosmetics from
            // being started for a player who is no longer online.
            if (!player.isOnline()) return;
            PlayerData data = plugin.getPlayerDataManager().get(player);
            // Iterates over a copy, so the loop is unaffected if starting a cosmetic changes the
            // equipped set.
            for (String id : new ArrayList<>(data.getEquipped())) {
                Cosmetic c = plugin.getCosmeticManager().getCosmetic(id);
                if (c != null) {
                    plugin.getCosmeticManager().startCosmetic(player, c);
                }
            }
            // Piccolo delay prima di ON_SPAWN
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    plugin.getCosmeticManager().fireTrigger(player, TriggerType.ON_SPAWN);
                }
            }, 5L);
        }, 20L);
    }

    // ── Respawn ───────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Delayed 5 ticks so the trigger runs after the respawn has completed.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline())
                plugin.getCosmeticManager().fireTrigger(player, TriggerType.ON_SPAWN);
        }, 5L);
    }

    // ── Quit ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        plugin.getCosmeticManager().stopAllForPlayer(player);
        // Saves before unloading so the data is still loaded when it is written.
        plugin.getPlayerDataManager().save(uuid);
        plugin.getPlayerDataManager().unload(uuid);
        // Clearing all four movement entries keeps them from piling up, and keeps a stale position
        // from carrying into the next join.
        wasOnGround.remove(uuid);
        walkCounter.remove(uuid);
        idleCounter.remove(uuid);
        lastPos.remove(uuid);
    }

    // ── Death ─────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        plugin.getCosmeticManager()
                .fireTrigger(event.getEntity(), TriggerType.ON_DEATH);
    }

    // ── Kill ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        // Only deaths with a player killer fire anything.
        if (killer == null) return;
        TriggerType type = event.getEntity() instanceof Player
                ? TriggerType.ON_KILL_PLAYER
                : TriggerType.ON_KILL_MOB;
        plugin.getCosmeticManager().fireTrigger(killer, type);
    }

    // ── Immune Pet Protection ─────────────────────────────────────────────
    // Deve stare a LOWEST per cancellare PRIMA che altri plugin agiscano
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamage(EntityDamageEvent event) {
        // Se la vittima e' un pet immune -> cancella sempre
        if (plugin.getCosmeticManager().isImmunePet(event.getEntity())) {
            // Cancelled at lowest priority, so handlers that run later, including
            // onEntityDamageByEntity for the same event, already see it cancelled.
            event.setCancelled(true);
        }
    }

    /**
     * Runs at highest priority so cancellations from lower priorities are visible to the
     * isCancelled check below.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        Entity victim  = event.getEntity();

        // Only direct player hits count; a projectile hit has the projectile as damager and is
        // ignored.
        if (!(damager instanceof Player player)) return;

        // Il player non puo' danneggiare il PROPRIO pet
        if (plugin.getCosmeticManager().isOwnPet(player, victim)) {
            event.setCancelled(true);
            return;
        }

        // Trigger on_hit solo se l'evento non e' stato cancellato
        if (!event.isCancelled()) {
            TriggerType type = victim instanceof Player
                    ? TriggerType.ON_HIT_PLAYER
                    : TriggerType.ON_HIT_MOB;
            plugin.getCosmeticManager().fireTrigger(player, type);
        }
    }

    // ── Movimento: jump, walk, idle ───────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID   uuid   = player.getUniqueId();
        double fromX  = event.getFrom().getX();
        double fromY  = event.getFrom().getY();
        double fromZ  = event.getFrom().getZ();
        double toX    = event.getTo().getX();
        double toY    = event.getTo().getY();
        double toZ    = event.getTo().getZ();

        boolean onGround = player.isOnGround();

        // Jump
        if (wasOnGround.contains(uuid)
                && !onGround
                && toY - fromY > 0.1) {
            // Fires when the previous move ended on the ground, this one ends in the air, and Y
            // rose by more than 0.1, e.g. from 64.0 to 64.42.
            plugin.getCosmeticManager()
                    .fireTrigger(player, TriggerType.ON_JUMP);
        }

        // Updated after the jump test so that test sees the previous move's state.
        if (onGround) {
            wasOnGround.add(uuid);
        } else {
            wasOnGround.remove(uuid);
        }

        // Calcola distanza percorsa (solo asse XZ)
        double[] last = lastPos.getOrDefault(uuid,
                new double[]{fromX, fromY, fromZ});
        // Y is ignored; e.g. dx 0.3 and dz 0.4 give 0.5. On a first move the from-location stands
        // in for the last position.
        double dx = toX - last[0];
        double dz = toZ - last[2];
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        lastPos.put(uuid, new double[]{toX, toY, toZ});

        // Walk: movimento reale a terra
        boolean isWalking = horizontal > 0.05 && onGround;
        // Idle: quasi fermo a terra
        boolean isIdle = horizontal < 0.01 && onGround;

        // Moves between 0.01 and 0.05 blocks, or any move in the air, count as neither and leave
        // both counters unchanged.
        if (isWalking) {
            int walks = walkCounter.getOrDefault(uuid, 0) + 1;
            walkCounter.put(uuid, walks);
            // Resetting the idle count makes walks consecutive, e.g. the 40th walking move in a
            // row fires a walk trigger with interval 20, while one idle move restarts walking from
            // 1.
            idleCounter.put(uuid, 0);
            fireIntervalTrigger(player, TriggerType.ON_WALK, walks);
        }

        if (isIdle) {
            int idles = idleCounter.getOrDefault(uuid, 0) + 1;
            idleCounter.put(uuid, idles);
            walkCounter.put(uuid, 0);
            fireIntervalTrigger(player, TriggerType.ON_IDLE, idles);
        }
    }

    /**
     * For each equipped cosmetic, fires the first player trigger of the given type whose interval
     * divides the count, and separately the pet trigger on every 20th count. With interval 10 and
     * count 30 the player trigger fires, but the pet does not, because 30 is not a multiple of 20.
     */
    private void fireIntervalTrigger(Player player,
                                     TriggerType type, int count) {
        for (String id : plugin.getPlayerDataManager()
                .get(player).getEquipped()) {

            Cosmetic cosmetic = plugin.getCosmeticManager().getCosmetic(id);
            // Ids whose cosmetic is not found are skipped.
            if (cosmetic == null) continue;

            // Trigger player
            cosmetic.getTriggers().stream()
                    .filter(t -> t.getType() == type)
                    .filter(t -> count % t.getInterval() == 0)
                    .findFirst()
                    .ifPresent(t -> plugin.getCosmeticManager()
                            .fireSingleTrigger(player, cosmetic, t));

            // Trigger pet (ogni 20 intervalli)
            if (cosmetic.hasPet()
                    && cosmetic.getPetConfig().hasTriggerSkill()) {
                PetConfig pc = cosmetic.getPetConfig();
                // The pet fires only when its trigger list includes this type and the count is a
                // multiple of 20, whatever the player trigger interval is.
                if (pc.getTriggers().contains(type)
                        && count % 20 == 0) {
                    Entity ent = plugin.getCosmeticManager()
                            .getPet(player.getUniqueId(), id);
                    // The pet must exist and be alive.
                    if (ent != null && !ent.isDead()) {
                        plugin.getCosmeticManager()
                                .firePetTrigger(player, ent, pc);
                    }
                }
            }
        }
    }
}
