/*
 * Holds spirit bond records as saved data named inkwright_spirit_bonds, keyed by each record's
 * BondId. of goes through the server's m_129783_ level, so the same ledger comes back whichever
 * level is passed. load fills the map from the Bonds list, and m_7176_ writes it back.
 */
package dev.evrevik.inkwright.common.spirit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class SpiritLedger extends SavedData {
    /**
     * LinkedHashMap keeps insertion order, so records are saved in the order they were loaded or
     * added.
     */
    final Map<UUID, CompoundTag> records = new LinkedHashMap<>();

    static SpiritLedger of(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                SpiritLedger::load, SpiritLedger::new, "inkwright_spirit_bonds");
    }

    static SpiritLedger load(CompoundTag tag) {
        var ledger = new SpiritLedger();
        // Only compound entries (type 10) are read. A record missing BondId or Owner under
        // m_128403_ is dropped, and a later record with the same BondId replaces the earlier one.
        for (Tag t : tag.m_128437_("Bonds", 10)) {
            var r = (CompoundTag) t;
            if (r.m_128403_("BondId") && r.m_128403_("Owner")) {
                ledger.records.put(r.m_128342_("BondId"), r.m_6426_());
            }
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var out = new ListTag();
        records.values().forEach(r -> out.add(r.m_6426_()));
        tag.m_128365_("Bonds", out);
        return tag;
    }
}
