package dev.evrevik.inkwright.common.philosopher;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side effects and sounds for an Equation, and the geometry they are
 * placed by.
 */
public final class EquationShow
{
    /** The circle radius the slot and figure offsets are scaled against. */
    public static final double REFERENCE = 48.0;

    /** The smallest circle radius the show scales from. */
    public static final double LEAST = 40.0;

    /** Where the death slots sit, relative to the sky point, before scaling. */
    public static final double SLOT_RADIUS = 31.5;
    /**
     * SLOT_Y and FIGURE_Y are added to the sky point unscaled; only the radii scale.
     */
    public static final double SLOT_Y = -1.9;

    /** Where the overhead figure sits, relative to the sky point, before scaling. */
    public static final double FIGURE_RADIUS = 38.0;
    public static final double FIGURE_Y = -1.3;

    private EquationShow() {}

    public static final Vec3 PALM = new Vec3(0.0, -39.1375, 2.565);

    private static final int PEN_EVERY = 2;

    /** Drops a pen mark on every second step. */
    public static void penStep(ServerLevel level, EquationState s, ServerPlayer walker, Vec3 at)
    {
        // Fires when the pen length is even, including when the pen is empty.
        if (s.pen().size() % PEN_EVERY == 0)
        {
            Sfx.vfx(level, "stone_pen_drop", at, Sfx.UP, 1.0F);
        }
    }

    /** Silent. */
    public static void vertex(ServerLevel level, EquationState s, BlockPos at, boolean placed) {}

    public static void lineAccepted(ServerLevel level, EquationState s, EquationState.Line line) {}

    public static void lineRejected(ServerLevel level, EquationState s, EquationState.Line line)
    {
    }

    public static void lineErased(ServerLevel level, EquationState s, EquationState.Line line) {}

    /**
     * The hold notice: on every tenth count only, a pulse at the square whose
     * pitch rises as the hold fills.
     */
    public static void crown(ServerLevel level, EquationState s, ServerPlayer caster, int held,
            int need)
    {
        // A held count of 0 also pulses.
        if (held % 10 != 0) return;
        Vec3 at = square(s);
        Sfx.vfx(level, "stone_crown_pulse", at, Sfx.UP, 1.0F);
        // A need of zero or less counts as full. Pitch runs from 0.5 up to 1.0; for example, 20 of
        // 40 held gives 0.75.
        float t = need <= 0 ? 1.0F : Math.min(1.0F, (float) held / need);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                net.minecraft.sounds.SoundEvents.f_11737_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 0.5F + 0.5F * t);
    }

    public static void phase(ServerLevel level, EquationState s, EquationPhase from) {}

    /** A claim drawn from just above the death up to its slot in the sky. */
    public static void death(ServerLevel level, EquationState s, int tally, Vec3 at)
    {
        Sfx.vfxSegmentY(level, "stone_ledger_claim", at.m_82520_(0.0, 1.0, 0.0), slot(s, tally));
    }

    public static void tick(ServerLevel level, EquationState s)
    {
    }

    /** The circle radius, never below LEAST. */
    public static double circleRadius(EquationState s)
    {
        return Math.max(LEAST, s.radius());
    }

    public static double across(EquationState s)
    {
        // A radius of 48 gives 1.0. Anything at or below 40 gives 40/48, about 0.83.
        return circleRadius(s) / REFERENCE;
    }

    /** The direction from the bell to the first vertex, or 0 without one. */
    public static double yaw(EquationState s)
    {
        if (s.vertices().isEmpty()) return 0.0;
        BlockPos v = s.vertices().get(0);
        double dx = v.m_123341_() - s.bell().m_123341_();
        double dz = v.m_123343_() - s.bell().m_123343_();
        // A vertex on the bell itself has no bearing, so its angle is taken as 0.
        return dx * dx + dz * dz < 1.0E-6 ? 0.0 : Math.atan2(dz, dx);
    }

    /** The position of slot index on the ring in the sky, scaled with the circle. */
    public static Vec3 slot(EquationState s, int index)
    {
        double a = slotAngle(s, index);
        double r = SLOT_RADIUS * across(s);
        return s.sky().m_82520_(Math.cos(a) * r, SLOT_Y, Math.sin(a) * r);
    }

    public static double slotAngle(EquationState s, int index)
    {
        // Evenly spaced, offset half a step from the first vertex's direction.
        return yaw(s) + 2.0 * Math.PI * (index + 0.5) / Math.max(1, s.required());
    }

    /** The figure's point in the sky for a ground position, by its bearing from the bell. */
    public static Vec3 overhead(EquationState s, Vec3 ground)
    {
        Vec3 bell = Vec3.m_82512_(s.bell());
        double dx = ground.f_82479_ - bell.f_82479_;
        double dz = ground.f_82481_ - bell.f_82481_;
        double a = dx * dx + dz * dz < 1.0E-6 ? 0.0 : Math.atan2(dz, dx);
        double r = FIGURE_RADIUS * across(s);
        return s.sky().m_82520_(Math.cos(a) * r, FIGURE_Y, Math.sin(a) * r);
    }

    /** Just above the top centre of a block. */
    public static Vec3 ground(BlockPos p)
    {
        // The 1.02 lifts effects just clear of the block's top face.
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 1.02, p.m_123343_() + 0.5);
    }

    /** Above the bell, lowered to the median vertex height when that is lower. */
    public static Vec3 square(EquationState s)
    {
        BlockPos b = s.bell();
        double y = b.m_123342_() + 0.02;
        if (!s.vertices().isEmpty())
        {
            int[] ys = s.vertices().stream().mapToInt(Vec3i::m_123342_).sorted().toArray();
            // Takes the upper median for an even count. Heights 64, 65, 70 and 71 pick 70, giving
            // 71.02.
            y = Math.min(y, ys[ys.length / 2] + 1.02);
        }
        return new Vec3(b.m_123341_() + 0.5, y, b.m_123343_() + 0.5);
    }
}
