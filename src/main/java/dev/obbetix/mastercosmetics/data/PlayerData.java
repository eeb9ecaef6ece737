/*
 * Tracks, per player UUID, which cosmetic ids are owned and which are equipped, as two separate
 * sets. Getters hand out read-only views. The load methods add to the sets rather than replacing
 * them, so loading twice merges the ids.
 */
package dev.obbetix.mastercosmetics.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayerData {

    private final UUID           uuid;
    private final Set<String>    owned;
    private final Set<String>    equipped;

    public PlayerData(UUID uuid) {
        this.uuid     = uuid;
        this.owned    = new HashSet<>();
        this.equipped = new HashSet<>();
    }

    // ── Ownership ─────────────────────────────────────────────────────────

    public boolean owns(String cosmeticId) {
        return owned.contains(cosmeticId);
    }

    public void addOwned(String cosmeticId) {
        owned.add(cosmeticId);
    }

    public void removeOwned(String cosmeticId) {
        owned.remove(cosmeticId);
        // Losing ownership also unequips, so removing a cosmetic never leaves it equipped.
        equipped.remove(cosmeticId);
    }

    public Set<String> getOwned() {
        return Collections.unmodifiableSet(owned);
    }

    public void loadOwned(Collection<String> ids) {
        owned.addAll(ids);
    }

    // ── Equipment ─────────────────────────────────────────────────────────

    public boolean isEquipped(String cosmeticId) {
        return equipped.contains(cosmeticId);
    }

    /**
     * There is no ownership check here; callers decide whether the id may be equipped, and a
     * duplicate id has no effect since this is a set.
     */
    public void equip(String cosmeticId) {
        equipped.add(cosmeticId);
    }

    public void unequip(String cosmeticId) {
        equipped.remove(cosmeticId);
    }

    public void unequipAll() {
        equipped.clear();
    }

    public Set<String> getEquipped() {
        return Collections.unmodifiableSet(equipped);
    }

    public void loadEquipped(Collection<String> ids) {
        equipped.addAll(ids);
    }

    public UUID getUuid() {
        return uuid;
    }
}
