package dev.evrevik.inkwright.common.resonance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld saved data holding one resonance entry per spirit bond. Entries are plain NBT keyed
 * by the bond's UUID.
 */
public final class ResonanceLedger extends SavedData {
    /**
     * On save each UUID key is written as its string form, which load parses back.
     */
    private final Map<UUID, CompoundTag> entries = new HashMap<>();

    public static ResonanceLedger of(ServerPlayer player) {
        // Every player resolves to the same server-wide ledger; the player only supplies the
        // server.
        return player.f_8924_.m_129783_().m_8895_().m_164861_(ResonanceLedger::load, ResonanceLedger::new,
            "inkwright_resonance");
    }

    /** Resonance sheet for a bond, created empty on first touch. */
    public CompoundTag entry(UUID bond) {
        // Returns the live tag, so changes to it are changes to the ledger.
        return entries.computeIfAbsent(bond, id -> new CompoundTag());
    }

    public Collection<CompoundTag> entries() {
        // A live view of the stored sheets, not a copy of the map.
        return entries.values();
    }

    public static ResonanceLedger load(CompoundTag tag) {
        ResonanceLedger ledger = new ResonanceLedger();
        // Keys that are not UUIDs are dropped here and are gone after the next save.
        for (String key : tag.m_128431_()) {
            try {
                ledger.entries.put(UUID.fromString(key), tag.m_128469_(key));
            } catch (IllegalArgumentException ignored) {
                // A foreign key never poisons the rest of the ledger
            }
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        entries.forEach((id, entry) -> tag.m_128365_(id.toString(), entry.m_6426_()));
        return tag;
    }
}
