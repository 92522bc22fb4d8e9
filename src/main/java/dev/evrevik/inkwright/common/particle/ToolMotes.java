package dev.evrevik.inkwright.common.particle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Small particle figures drawn around tools, sent from the server to nearby clients. Each mote is
 * sent with a count of zero, so its offsets act as its velocity.
 */
public final class ToolMotes {

    private ToolMotes() {}

    /** Iron's hue. */
    public static final int IRON = 0xFF8C8A84;

    private static void put(ServerLevel level, MoteOptions mote, double x, double y, double z,
                            double dx, double dy, double dz) {
        // With speed 1.0 the offsets pass through as the velocity unscaled.
        level.m_8767_(mote, x, y, z, 0, dx, dy, dz, 1.0);
    }

    /** Two curved rows of iron grains, one on each side of the centre, drifting inward. */
    public static void jaws(ServerLevel level, Vec3 pivot, double width, double height, Vec3 toSide) {
        int color = IRON;
        int steps = 7;
        float spread = 1.1f;
        MoteOptions mote = new MoteOptions(color, spread, MoteOptions.STILL, 16, MoteOptions.GRAIN);
        double arm = width * 0.5 + 0.42;
        for (int s = -1; s <= 1; s += 2)
            for (int i = 0; i < steps; i++) {
                // Spans -60° to 60° in 20° steps. steps must stay above 1 or the step divides by
                // zero.
                double deg = -60.0 + i * (120.0 / (steps - 1));
                // The rows curve inward toward their ends.
                double r = arm - 0.16 * (1.0 - Math.cos(Math.toRadians(deg)));
                // The ends rise or fall about 0.39 × height from the pivot.
                Vec3 p = pivot.m_82549_(toSide.m_82490_(s * r)).m_82520_(0, Math.sin(Math.toRadians(deg)) * height * 0.45, 0);
                // Negated side, so each row moves toward the centre.
                Vec3 vel = toSide.m_82490_(-s * 0.12);
                put(level, mote, p.f_82479_, p.f_82480_, p.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_);
            }
    }

    /** One sinking iron grain at each side of the centre. */
    public static void grit(ServerLevel level, Vec3 centre, double width, double height, Vec3 across) {
        int color = IRON;
        MoteOptions mote = new MoteOptions(color, 0.8f, MoteOptions.SINK, 20, MoteOptions.GRAIN);
        double reach = width * 0.5 + 0.20;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 at = centre.m_82549_(across.m_82490_(s * reach)).m_82520_(0, height * 0.20, 0);
            put(level, mote, at.f_82479_, at.f_82480_, at.f_82481_, 0, -0.02, 0);
        }
    }

    /**
     * A mark on the ground at the feet: a bar across the heading and a short stroke along it, so
     * it turns with the heading.
     */
    public static void tick(ServerLevel level, Vec3 feet, Vec3 forward, int color) {
        MoteOptions mote = new MoteOptions(color, 0.7f, MoteOptions.STILL, 30, MoteOptions.SOFT);
        // The heading turned 90° in the horizontal plane; forward's y is dropped.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        double y = feet.f_82480_ + 0.05;
        for (int i = 0; i < 11; i++) {
            // i − 5 runs −5 to 5, so the bar spans ±0.35 side lengths.
            Vec3 p = feet.m_82549_(side.m_82490_((i - 5) * 0.07));
            put(level, mote, p.f_82479_, y, p.f_82481_, 0, 0, 0);
        }
        for (int i = 1; i <= 7; i++) {
            // The stroke runs from 0.06 to 0.42 along the heading.
            Vec3 p = feet.m_82549_(forward.m_82490_(i * 0.06));
            put(level, mote, p.f_82479_, y, p.f_82481_, 0, 0, 0);
        }
    }

    /** A ring of beads around the post, drifting inward. */
    public static void tether(ServerLevel level, Vec3 post, int color) {
        MoteOptions mote = new MoteOptions(color, 0.9f, MoteOptions.STILL, 30, MoteOptions.BEAD);
        int n = 12;
        double r = 0.62;
        for (int i = 0; i < n; i++) {
            // 12 beads, 30° apart.
            double angle = 2 * Math.PI * i / n;
            double cx = Math.cos(angle), cz = Math.sin(angle);
            Vec3 p = post.m_82520_(cx * r, 0.12, cz * r);
            // Velocity points back at the post at 0.1 per tick.
            put(level, mote, p.f_82479_, p.f_82480_, p.f_82481_, -cx * 0.1, 0, -cz * 0.1);
        }
    }

    /** A rising spiral of grains above the foot, widening upward and falling back down. */
    public static void spike(ServerLevel level, Vec3 foot, int color) {
        MoteOptions mote = new MoteOptions(color, 1.0f, MoteOptions.GLIDE, 9, MoteOptions.GRAIN);
        int strands = 18;
        for (int i = 0; i < strands; i++) {
            // 2.39996 rad is about 137.5° per grain. The top grain (i = 17) sits 1.44 up at radius
            // 0.132.
            double y = 0.25 + i * 0.07, r = 0.03 + i * 0.006, angle = i * 2.39996;
            put(level, mote, foot.f_82479_ + Math.cos(angle) * r, foot.f_82480_ + y,
                    foot.f_82481_ + Math.sin(angle) * r, 0, -0.14 - i * 0.006, 0);
        }
    }
}
