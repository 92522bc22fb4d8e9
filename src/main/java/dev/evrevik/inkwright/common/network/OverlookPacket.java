package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientOverlook;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client to enter the overlook stance, rising by {@code rise} for at most
 * {@code ticks} ticks, plus the shared helpers for the rise curve and the room overhead.
 */
public class OverlookPacket {

    /** The largest rise accepted from the wire. */
    public static final float MAX_RISE = 50.0F;

    /** The longest duration, in ticks, accepted from the wire. */
    public static final int MAX_TICKS = 1200;

    /** The rise lands over this many ticks (0.7 seconds). */
    public static final int RISE_TICKS = 14;

    /** Scale of the logarithmic climb curve. */
    public static final double ZOOM_FROM = 1.62D;

    /** The setting back down takes this many ticks. */
    public static final int LOWER_TICKS = 10;

    /** The gap kept below a view-blocking block overhead. */
    public static final double CLEARANCE = 0.25D;

    /** Tolerance allowed when the room overhead falls short of the drawn height. */
    public static final double SLACK = 0.125D;

    /** Below this height over the head, the body stays hidden in first person. */
    public static final double HEAD_CLEAR = 1.8D;

    private final float rise;
    private final int ticks;

    public OverlookPacket(float rise, int ticks) {
        this.rise = rise;
        this.ticks = ticks;
    }

    public OverlookPacket(FriendlyByteBuf buf) {
        float raw = buf.readFloat();
        // NaN is replaced by 0 first, because it compares false against both bounds; the rest is
        // held to 0..MAX_RISE.
        this.rise = Float.isNaN(raw) ? 0.0F : Mth.m_14036_(raw, 0.0F, MAX_RISE);
        this.ticks = Mth.m_14045_(buf.m_130242_(), 0, MAX_TICKS);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(rise);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientOverlook.accept(rise, ticks)));
        context.setPacketHandled(true);
    }

    /**
     * Whether this block, standing overhead, blocks the view: it must render solid and
     * not be replaceable.
     */
    public static boolean hidesTheView(BlockState state) {
        return state.m_60815_() && !state.m_278721_();
    }

    /**
     * Whether the body is hidden: only in first person, before the tick completes, and
     * while it is less than {@link #HEAD_CLEAR} above.
     */
    public static boolean hidesTheBody(double over, boolean firstPerson, float partialTick) {
        return firstPerson && partialTick < 1.0F && over < HEAD_CLEAR;
    }

    /**
     * The height at tick {@code t} of a rise to {@code rise} that ends at {@code lands}:
     * a logarithmic climb over {@link #RISE_TICKS}, capped by a smoothstep descent over
     * the last {@link #LOWER_TICKS}.
     */
    public static double heightAt(double rise, double lands, double t) {
        // Written as a negation so a NaN rise also returns 0.
        if (!(rise > 0.0D && t < lands)) {
            return 0.0D;
        }
        double phase = Mth.m_14008_(t / RISE_TICKS, 0.0D, 1.0D);
        double fall = Mth.m_14008_((lands - t) / LOWER_TICKS, 0.0D, 1.0D);
        double at = 1.0D - phase;
        // At phase 1 the climb formula gives exactly rise, so the switch to the flat part does not
        // jump. With rise 10 at t = 7, phase is 0.5 and the climb is about 5.48.
        double ride = phase >= 1.0D
                ? rise
                : Math.min(rise, ZOOM_FROM * Math.expm1((1.0D - at * at) * Math.log1p(rise / ZOOM_FROM)));
        // The descent caps the climb. With rise 10, lands 100 and t = 95, fall is 0.5, smoothstep
        // gives 0.5, and the height is 5.
        return Math.min(ride, rise * fall * fall * (3.0D - 2.0D * fall));
    }

    /** The end of the rise, no later than {@link #LOWER_TICKS} from {@code now}. */
    public static double easedEnd(double lands, double now) {
        // With lands 100 and now 50 the end becomes 60; with lands 55 it stays 55.
        return Math.min(lands, now + LOWER_TICKS);
    }

    /**
     * The drawn height limited to {@code room}, or -1 when the room falls short of it by
     * more than {@link #SLACK} plus any positive {@code grown}.
     */
    public static double heightUnder(double drawn, double room, double grown) {
        // A negative grown counts as 0. With drawn 3, room 2.9 gives 2.9, but room 2.8 gives -1.
        if (room < drawn - SLACK - Math.max(0.0D, grown)) {
            return -1.0D;
        }
        return Math.min(drawn, room);
    }

    /**
     * The distance from the eye up to the first view-blocking block, less
     * {@link #CLEARANCE}, or {@code reach} if none lies within it.
     */
    public static double stopOver(BlockGetter level, Vec3 eye, double reach) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int x = Mth.m_14107_(eye.f_82479_);
        int z = Mth.m_14107_(eye.f_82481_);
        // The scan covers one column, from the eye's own block up to reach plus CLEARANCE. The
        // result stays in 0..reach: an eye at 64.62 under a block at 67 gives 2.13.
        for (int y = Mth.m_14107_(eye.f_82480_), end = Mth.m_14107_(eye.f_82480_ + reach + CLEARANCE); y <= end; y++) {
            if (hidesTheView(level.m_8055_(at.m_122178_(x, y, z)))) {
                return Math.max(0.0D, y - eye.f_82480_ - CLEARANCE);
            }
        }
        return reach;
    }
}
