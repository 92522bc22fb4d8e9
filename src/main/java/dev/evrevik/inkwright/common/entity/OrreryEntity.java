package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/**
 * A dial that reports, per ring, the bearing of what the ground around it holds.
 *
 * <p>Every {@link #ORRERY_BEAT_TICKS} ticks the next ring in turn is swept out to
 * {@link #ORRERY_SPAN} blocks. The centroid of what was found is encoded into that
 * ring's byte of {@link #DATA_READINGS}: an octant of the compass plus a vertical
 * lean flag. Each sweep overwrites only its own ring's byte.
 *
 * <ul>
 *   <li><b>Ore</b> — blocks carrying {@link Tags.Blocks#ORES}.</li>
 *   <li><b>Water</b> — blocks whose fluid is tagged as water.</li>
 *   <li><b>Cavity</b> — air blocks that cannot see the sky.</li>
 *   <li><b>Weft</b> — a flat sweep over chunk weft, each sample weighted by how far
 *       its weft is depleted.</li>
 * </ul>
 */
public class OrreryEntity extends Entity {

    /** Which thing a sweep counts; each owns one byte of {@link #DATA_READINGS}. */
    public enum Ring { ORE, WATER, CAVITY, WEFT }

    /** Sweep radius, blocks. */
    public static final int ORRERY_SPAN = 64;
    /** Ticks between sweeps. */
    public static final int ORRERY_BEAT_TICKS = 60;
    /** Sample grid for the ore/water/cavity rings. */
    public static final int ORRERY_STEP = 4;
    /** Sample grid for the weft ring. */
    public static final int ORRERY_CHUNK_STEP = 16;
    /** Ore/water/cavity floor: at least this many matching samples must count before the
     *  sweep reads anything at all. */
    public static final double ORRERY_FLOOR = 3;
    /** Weft ring floor: minimum summed deficit before the sweep reads anything. */
    public static final double ORRERY_WEFT_FLOOR = 0.5;
    /** Share of the span the centroid must lie away from the centre to count as a
     *  reading. */
    public static final double ORRERY_SPREAD = 0.05;
    /** Vertical share of the horizontal spread that earns the lean flag. */
    public static final double ORRERY_LEAN = 0.5;

    /** Bit 3 of a byte: set when the byte carries a reading. */
    private static final int VALID = 8;

    private static final EntityDataAccessor<Integer> DATA_READINGS =
            SynchedEntityData.m_135353_(OrreryEntity.class, EntityDataSerializers.f_135028_);

    public OrreryEntity(EntityType<? extends OrreryEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_READINGS, 0);
    }

    /** The four packed reading bytes — ore, water, cavity, weft, low to high — (byte value:
     *  octant 0-7, bit {@link #VALID}, vertical state 0 level/1 above/2 below in bits 4-5). */
    public int readings() {
        return this.f_19804_.m_135370_(DATA_READINGS);
    }

    /** One ring's byte. */
    public int readingOf(Ring ring) {
        // The byte position follows the declaration order of Ring, and this same packed int is
        // saved under "Readings". Reordering Ring remaps both live and saved bytes.
        return (readings() >>> (ring.ordinal() * 8)) & 0xFF;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel level)) return;
        if (this.f_19797_ % ORRERY_BEAT_TICKS != 0) return;

        // Rings take turns, one per beat: counter 0 is ORE, 60 WATER, 120 CAVITY, 180 WEFT and 240
        // ORE again, so each ring is refreshed every 240 ticks.
        Ring ring = Ring.values()[(this.f_19797_ / ORRERY_BEAT_TICKS) % Ring.values().length];
        int reading = scan(level, this.m_20183_(), ORRERY_SPAN,
                ring == Ring.WEFT ? ORRERY_CHUNK_STEP : ORRERY_STEP, ring);

        int shift = ring.ordinal() * 8;
        // Only this ring's byte is cleared before the new one goes in. A reading never exceeds 47
        // (8 | 7 | 2 << 4), so it cannot spill into a neighbouring byte.
        int packed = (readings() & ~(0xFF << shift)) | (reading << shift);
        // Writes only when the packed value changed.
        if (packed != readings()) {
            this.f_19804_.m_135381_(DATA_READINGS, packed);
        }
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Source and amount are ignored; any call that passes the guard plays the sound and ends
        // with m_146870_.
        if (this.m_9236_().f_46443_ || this.m_213877_()) return false;
        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_144050_,
                SoundSource.PLAYERS, 1.1F, 0.7F);
        this.m_146870_();
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.f_19804_.m_135381_(DATA_READINGS, tag.m_128451_("Readings"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Readings", readings());
    }

    /**
     * Sweeps a sphere (a flat disc for the weft ring) of radius {@code span} around
     * {@code origin} on a grid of {@code step} and returns the encoded centroid of what
     * counted, or {@code 0} when nothing usable was found. The weft sweep weights each
     * sample by its depleted fraction instead of counting blocks.
     */
    public static int scan(ServerLevel level, BlockPos origin, int span, int step, Ring ring) {
        // dy is never added for the weft ring, so a weft reading is always level.
        double w = 0, dx = 0, dy = 0, dz = 0;
        if (ring == Ring.WEFT) {
            long now = level.m_46467_();
            // Nine columns per axis at step 16; 49 of the 81 fall inside the disc.
            for (int x = -span; x <= span; x += step) {
                for (int z = -span; z <= span; z += step) {
                    if (x * x + z * z > span * span) continue;
                    BlockPos at = origin.m_7918_(x, 0, z);
                    if (!level.m_46749_(at)) continue;
                    ChunkWeft weft = ChunkWeftCapability.at(level, at);
                    if (weft == null) continue;
                    double deficit = 1 - weft.fraction(now);
                    if (deficit <= 0.05) continue; // barely depleted weft is ignored
                    dx += deficit * x;
                    dz += deficit * z;
                    w += deficit;
                }
            }
            // Each sample must exceed 0.05, so five samples a tenth depleted already reach the 0.5
            // floor.
            return encode(dx, dy, dz, w, ORRERY_WEFT_FLOOR, span);
        }
        // 33 values per axis give 35,937 grid points, about 52% of them inside the sphere.
        for (int x = -span; x <= span; x += step)
            for (int y = -span; y <= span; y += step)
                for (int z = -span; z <= span; z += step) {
                    if (x * x + y * y + z * z > span * span) continue;
                    BlockPos at = origin.m_7918_(x, y, z);
                    if (!level.m_46749_(at) || !counts(level, at, ring)) continue;
                    w++;
                    dx += x;
                    dy += y;
                    dz += z;
                }
        return encode(dx, dy, dz, w, ORRERY_FLOOR, span);
    }

    /**
     * Whether one block counts for a count ring. Weft is not a count and never counts.
     */
    public static boolean counts(ServerLevel level, BlockPos at, Ring ring) {
        BlockState state = level.m_8055_(at);
        return switch (ring) {
            case ORE -> state.m_204336_(Tags.Blocks.ORES);
            case WATER -> state.m_60819_().m_205070_(FluidTags.f_13131_);
            // Enclosed air: air that cannot see the sky.
            case CAVITY -> state.m_60795_() && !level.m_45527_(at);
            default -> false;
        };
    }

    /**
     * Turns a summed offset and its total weight into a reading byte — zero below the
     * ring's floor or when the centroid lies too close to the centre, else valid bit +
     * octant + vertical state.
     */
    public static int encode(double dx, double dy, double dz, double w, double floor, int span) {
        // Every floor is positive, so passing this check also guarantees w > 0 for the divisions
        // below.
        if (w < floor) return 0;
        double ax = dx / w, ay = dy / w, az = dz / w;
        // With span 64 the centroid must lie at least 3.2 blocks from the origin.
        if (Math.sqrt(ax * ax + ay * ay + az * az) < span * ORRERY_SPREAD) return 0;
        double horizontal = Math.sqrt(ax * ax + az * az);
        int vertical = 0;
        // Example: ay = 3 against a horizontal spread of 4 exceeds 2 and reads above; ay = -3
        // reads below.
        if (Math.abs(ay) > horizontal * ORRERY_LEAN) vertical = ay > 0 ? 1 : 2;
        // The bearing is atan2(ax, az), measured from +z toward +x. Adding 22.5 centres octant 0
        // on +z, adding 360 keeps the value positive before floor, and & 7 folds 360 back to 0.
        // Example: ax = 1, az = 1 gives 45°, then (45 + 22.5 + 360) / 45 = 9.5, floor 9, & 7 = 1.
        // A centroid straight above or below has no bearing and takes octant 0.
        int octant = horizontal < 1e-6 ? 0 : (int) Math.floor((Math.toDegrees(Math.atan2(ax, az)) + 22.5 + 360)
                / 45) & 7;
        return VALID | octant | (vertical << 4);
    }

    /** Does this byte carry a reading at all? */
    public static boolean hasReading(int bearingByte) {
        // A valid reading is never 0 (it is at least 8), so octant 0 at level stays distinct from
        // no reading.
        return (bearingByte & VALID) != 0;
    }

    /** Octant index 0-7 of a resolved reading. */
    public static int octantOf(int bearingByte) {
        return bearingByte & 7;
    }

    /** Lean flag from a resolved reading: 0 level, 1 above, 2 below. */
    public static int verticalOf(int bearingByte) {
        return (bearingByte >> 4) & 3;
    }

    /** Centre bearing of a resolved reading, in degrees. */
    public static float octantDegrees(int bearingByte) {
        // Uses the same reference as encode: 0° is +z, growing toward +x.
        return octantOf(bearingByte) * 45F;
    }
}
