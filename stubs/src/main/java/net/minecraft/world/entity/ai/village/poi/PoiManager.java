// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiManager: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** Points of interest of one level, kept in a map by position. */
public class PoiManager {
    public enum Occupancy {
        HAS_SPACE(PoiRecord::m_27254_), IS_OCCUPIED(PoiRecord::m_27255_), ANY(r -> true);
        private final Predicate<? super PoiRecord> test;
        Occupancy(Predicate<? super PoiRecord> test) { this.test = test; }
        public Predicate<? super PoiRecord> m_27200_() { return test; }
    }

    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    public PoiManager() {}

    /**
     * Adding again at the same position replaces the record and restores all its tickets;
     * Minecraft keeps the existing record when the type is the same.
     */
    public void m_217919_(BlockPos pos, Holder<PoiType> type) { records.put(pos.m_7949_(), new PoiRecord(pos.m_7949_(), type)); }
    public boolean m_217874_(ResourceKey<PoiType> type, BlockPos pos) {
        PoiRecord r = records.get(pos);
        return r != null && r.m_218018_().m_203565_(type);
    }

    public Stream<PoiRecord> m_27181_(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        double r2 = (double) radius * radius;
        return records.values().stream()
                .filter(r -> type.test(r.m_218018_()))
                .filter(r -> r.m_27257_().m_123331_(center) <= r2)
                .filter(occupancy.m_27200_());
    }

    /** take: claims a ticket on the nearest free matching point and gives its position. */
    public Optional<BlockPos> m_217946_(Predicate<Holder<PoiType>> type, BiPredicate<Holder<PoiType>, BlockPos> filter, BlockPos center, int radius) {
        return m_27181_(type, center, radius, Occupancy.HAS_SPACE)
                .filter(r -> filter.test(r.m_218018_(), r.m_27257_()))
                .min(Comparator.comparingDouble(r -> r.m_27257_().m_123331_(center)))
                .map(r -> { r.m_27247_(); return r.m_27257_(); });
    }
}
