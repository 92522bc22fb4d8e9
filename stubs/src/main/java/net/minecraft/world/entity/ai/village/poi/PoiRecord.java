// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiRecord: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiRecord {
    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    public PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos;
        this.poiType = poiType;
        this.freeTickets = poiType.m_203334_().maxTickets();
    }

    public BlockPos m_27257_() { return pos; }
    public Holder<PoiType> m_218018_() { return poiType; }
    public boolean m_27247_() {
        if (freeTickets <= 0) return false;
        // No dirty callback runs here, unlike Minecraft, which marks the data for saving whenever
        // a ticket changes.
        freeTickets--;
        return true;
    }
    public boolean m_27250_() {
        if (freeTickets >= poiType.m_203334_().maxTickets()) return false;
        freeTickets++;
        return true;
    }
    public boolean m_27254_() { return freeTickets > 0; }
    public boolean m_27255_() { return freeTickets != poiType.m_203334_().maxTickets(); }
}
