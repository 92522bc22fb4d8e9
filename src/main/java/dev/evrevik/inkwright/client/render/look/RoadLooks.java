package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Rotations;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The look pack for spell-road moves.
 */
public final class RoadLooks {

    private RoadLooks() {}

    private static float red(Sfx.Effect fx) { return BookLooksA.red(fx); }
    private static float green(Sfx.Effect fx) { return BookLooksA.green(fx); }
    private static float blue(Sfx.Effect fx) { return BookLooksA.blue(fx); }
    private static Vec3 at(Sfx.Effect fx) { return BookLooksA.at(fx); }
    private static Vec3 end(Sfx.Effect fx) { return BookLooksA.end(fx); }

    // ===================================================================== SURE FOOT
    /** Keystone: four small shards set in a ring around the feet. */
    public static final class SureFoot implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 4; i++) {
                // The four shards sit a quarter turn apart, with the whole ring turned 0.6
                // radians.
                double angle = Math.PI / 2 * i + 0.6;
                Vec3 foot = c.m_82520_(Math.cos(angle) * 0.35, 0.02, Math.sin(angle) * 0.35);
                Shapes.shard(pose, buffers, foot.m_82520_(0, 0.22, 0), foot, eye, 0.05f, r, g, b, (1 - t) * 0.9f);
            }
            return true;
        }
    }

    // ===================================================================== LONG STRIDE
    /** Keystone: three rings laid along the path from start to landing. */
    public static final class LongStride implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            for (int i = 1; i <= 3; i++) {
                Vec3 print = from.m_82549_(to.m_82546_(from).m_82490_(i / 3.0));
                Shapes.hoop(pose, buffers, print.m_82520_(0, 0.05, 0), 0.28f, r, g, b, (1 - t) * 0.85f);
            }
            return true;
        }
    }

    // ===================================================================== DEEP WADE
    /** Keystone: beads rising from around the caster like bubbles. */
    public static final class DeepWade implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 7; i++) {
                double angle = Shapes.hash(801, i) * Math.PI * 2;
                double out = 0.5 * Shapes.hash(802, i);
                Vec3 bubble = c.m_82520_(Math.cos(angle) * out, 0.2 + t * 1.6 * Shapes.hash(803, i), Math.sin(angle) * out);
                Shapes.bead(pose, buffers, bubble, 0.07f, r, g, b, (1 - t) * 0.8f);
            }
            return true;
        }
    }

    // ===================================================================== WINDWARD
    /** Keystone: arms spread like a sail. */
    public static final class Windward implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 1.0, 0);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 arm = c.m_82520_(side * 0.9, 0.2, 0);
                Vec3 hip = c.m_82520_(side * 0.25, -0.6, 0);
                Shapes.string(pose, buffers, arm, hip, eye, 0.05f, r, g, b, (1 - t) * 0.8f);
                Shapes.string(pose, buffers, c, arm, eye, 0.04f, r, g, b, (1 - t) * 0.7f);
            }
            return true;
        }
    }

    // ===================================================================== STAIR
    /** Keystone: steps grow visibly one at a time along the path. */
    public static final class Stair implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            int steps = 8;
            // Steps appear while cut grows. For example, at t = 0.3 cut is 0.48, so steps ending
            // at 0.125, 0.25 and 0.375 are drawn. All eight are drawn from t = 0.625 on.
            float cut = Math.min(1f, t * 1.6f); // how far the stair has formed
            for (int i = 0; i < steps; i++) {
                float f = (i + 1f) / steps;
                if (f > cut) break;
                // Step i spans from i/8 to (i+1)/8 of the path.
                Vec3 low = from.m_82549_(to.m_82546_(from).m_82490_(i / (float) steps));
                Vec3 high = from.m_82549_(to.m_82546_(from).m_82490_(f));
                Vec3 knee = new Vec3(low.f_82479_, high.f_82480_, low.f_82481_);
                Shapes.string(pose, buffers, low, knee, eye, 0.04f, r, g, b, (1 - t) * 0.85f);
                Shapes.string(pose, buffers, knee, high, eye, 0.04f, r, g, b, (1 - t) * 0.85f);
            }
            return true;
        }
    }

    // ===================================================================== ROPE
    /** Keystone: a sagging rope of links from start to end. */
    public static final class Rope implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            int links = 14;
            // Each link starts where the previous one ended, so the 14 strings form one unbroken
            // chain.
            Vec3 last = from;
            for (int i = 1; i <= links; i++) {
                float f = i / (float) links;
                // The sag is zero at both ends and deepest at the midpoint. For example, at 10
                // apart the middle hangs 1.2 below the straight line.
                double sag = -Math.sin(f * Math.PI) * from.m_82554_(to) * 0.12; // the rope sags in the middle
                Vec3 point = from.m_82549_(to.m_82546_(from).m_82490_(f)).m_82520_(0, sag, 0);
                Shapes.string(pose, buffers, last, point, eye, 0.042f, r, g, b, (1 - t) * 0.9f);
                last = point;
            }
            return true;
        }
    }

    // ===================================================================== DOWNHILL
    /** Keystone: a shrinking ring of streaks all pointing inward. */
    public static final class Downhill implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 14; i++) {
                double angle = Math.PI * 2 * i / 14;
                // The ring shrinks to 30% of the radius by t = 1.
                double out = fx.radius() * (1 - t * 0.7);
                Vec3 mark = c.m_82520_(Math.cos(angle) * out, 0.06, Math.sin(angle) * out);
                Vec3 toward = c.m_82546_(mark).m_82541_().m_82490_(0.45); // each streak points at the centre
                Shapes.string(pose, buffers, mark, mark.m_82549_(toward), eye, 0.03f, r, g, b, (1 - t) * 0.7f);
            }
            return true;
        }
    }

    // ===================================================================== SLEDGE
    /** Keystone: two runner lines along the path. */
    public static final class Sledge implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // Each runner sits 0.22 to one side of the path, so the two are 0.44 apart.
            Vec3 across = to.m_82546_(from).m_82541_().m_82537_(new Vec3(0, 1, 0)).m_82490_(0.22);
            Shapes.string(pose, buffers, from.m_82549_(across).m_82520_(0, 0.04, 0), to.m_82549_(across).m_82520_(0, 0.04, 0), eye, 0.035f, r, g, b, (1 - t) * 0.85f);
            Shapes.string(pose, buffers, from.m_82546_(across).m_82520_(0, 0.04, 0), to.m_82546_(across).m_82520_(0, 0.04, 0), eye, 0.035f, r, g, b, (1 - t) * 0.85f);
            return true;
        }
    }

    // ===================================================================== HOOFSURE
    /** Keystone: four beads set in a ring on the ground. */
    public static final class Hoofsure implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            // Shockwaves and bursts both draw this ring.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE && fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 4; i++) {
                double angle = Math.PI / 2 * i + 0.78;
                Shapes.bead(pose, buffers, c.m_82520_(Math.cos(angle) * 0.5, 0.04, Math.sin(angle) * 0.5), 0.11f, r, g, b, (1 - t) * 0.9f);
            }
            return true;
        }
    }

    // ===================================================================== MARCHING ROAD
    /**
     * Keystone: a stretch of road laid out along the arc — rails on ties, rolling out from the
     * start. With the {@code fig_marching_road_arc} effect the file draws the track and only the
     * planks are added here; without it the whole track is drawn here.
     */
    public static final class MarchingRoad implements FigureLook {
        private static final float LAID = 2f / 3f;
        private static final float LAYING = 40.0F;

        @Override public float standing(Sfx.Effect fx, float stood) {
            // On an arc, the standing value ramps to LAID over LAYING ticks. For example, 20 ticks
            // stood gives 1/3, and 40 or more gives 2/3.
            return fx.kind() == Sfx.Kind.ARC
                    ? LAID * Math.min(1f, stood / LAYING)
                    : FigureLook.heldAt(fx.kind());
        }

        @Override public boolean ownDrawing(Sfx.Effect fx) { return fx.kind() == Sfx.Kind.ARC; }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // When the effect file draws this figure, nothing else is drawn here unless the effect
            // is standing. Even then it returns true, so no other drawing takes over.
            if (EffekMarks.figure(fx, "fig_marching_road_arc")) {
                if (fx.standing() != 0) {
                    // the effect file draws the rails and ties; only the planks are added here
                    track(from, to, Math.min(1f, t / LAID), FigureLook.held(t, LAID),
                            pose, buffers, eye, r, g, b, true);
                }
                return true;
            }
            if (fx.standing() != 0) {
                track(from, to, Math.min(1f, t / LAID), FigureLook.held(t, LAID),
                        pose, buffers, eye, r, g, b, false);
                return true;
            }
            // fallback without the effect file: rails rolling out from the start
            Vec3 across = to.m_82546_(from).m_82541_().m_82537_(new Vec3(0, 1, 0)).m_82490_(0.5);
            // Without standing, the rails reach the end at t = 2/3 and then hold full length while
            // fading.
            float laid = Math.min(1f, t * 1.5f);
            Vec3 head = from.m_82549_(to.m_82546_(from).m_82490_(laid));
            Shapes.string(pose, buffers, from.m_82549_(across), head.m_82549_(across), eye, 0.07f, r, g, b, (1 - t) * 0.8f);
            Shapes.string(pose, buffers, from.m_82546_(across), head.m_82546_(across), eye, 0.07f, r, g, b, (1 - t) * 0.8f);
            Shapes.tally(pose, buffers, from, head.m_82546_(from), eye, 8, 1f, 0.5f, 0.07f, r, g, b,
                    (1 - t) * 0.7f);
            return true;
        }

        /**
         * One track between {@code from} and {@code to}.
         *
         * @param laid   how much of the path is laid, from 0 to 1
         * @param alpha  the fade applied to the whole track
         * @param planksOnly draw only the planks, leaving rails and ties out
         */
        private static void track(Vec3 from, Vec3 to, float laid, float alpha,
                PoseStack pose, MultiBufferSource buffers, Vec3 eye,
                float r, float g, float b, boolean planksOnly) {
            Vec3 span = to.m_82546_(from);
            double length = span.m_82553_();
            // A span shorter than 1e-3 is skipped, because the path would be divided by its
            // length. A fully faded track is skipped too.
            if (length < 1e-3 || alpha <= 0f) return;
            Vec3 along = span.m_82490_(1.0 / length);
            Vec3 across = along.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            Vec3 floor = new Vec3(0, -0.06, 0);

            Vec3 start = from.m_82549_(floor);
            double reach = length * laid;                           // how far along the path the road exists
            Vec3 head = start.m_82549_(along.m_82490_(reach));
            Vec3 rail = across.m_82490_(0.42);
            Vec3 onTies = new Vec3(0, 0.10, 0);

            if (!planksOnly) {
                Shapes.bar(pose, buffers, start.m_82549_(rail).m_82549_(onTies), head.m_82549_(rail).m_82549_(onTies), eye, 0.035f, r, g, b, alpha * 0.9f);
                Shapes.bar(pose, buffers, start.m_82546_(rail).m_82549_(onTies), head.m_82546_(rail).m_82549_(onTies), eye, 0.035f, r, g, b, alpha * 0.9f);
            }

            // A tie half-width of 0.62 against a rail offset of 0.42 leaves 0.2 of tie beyond each
            // rail.
            Vec3 tie = across.m_82490_(0.62); // ties reach past the rails
            // Ties sit at 0.5, 1.5, 2.5 and so on, up to the laid reach. For example, a reach of
            // 3.2 gives three ties, and the one at 2.5 counts as newest because 3.2 - 2.5 < 1.
            for (double s = 0.5; s <= reach; s += 1.0) {
                Vec3 at = start.m_82549_(along.m_82490_(s));
                // Once the path is fully laid, no tie is newest, so the thicker tie and the extra
                // crossbar stop.
                boolean newest = laid < 1f && reach - s < 1.0;      // the tie being laid right now
                if (planksOnly) {
                    // The result of the plank call is ignored here, because rails and ties come
                    // from the effect file.
                    LineWorks.plank(pose, buffers, at, across, 1.25f, alpha);
                } else {
                    // When no plank is drawn, a string tie takes its place. The newest tie is
                    // drawn thicker and at full alpha; older ones are at 0.6.
                    if (!LineWorks.plank(pose, buffers, at, across, 1.25f, alpha)) {
                        Shapes.string(pose, buffers, at.m_82549_(tie), at.m_82546_(tie), eye,
                                newest ? 0.06f : 0.045f, r, g, b, alpha * (newest ? 1f : 0.6f));
                    }
                    if (newest) {
                        // The newest tie also gets a crossbar at rail height, spanning the full
                        // tie width.
                        Shapes.string(pose, buffers, at.m_82549_(tie).m_82549_(onTies), at.m_82546_(tie).m_82549_(onTies),
                                eye, 0.04f, r, g, b, alpha);
                    }
                }
            }
        }
    }

    // ===================================================================== WAY MARKED
    /** Keystone: a line to the landing point with a marker at its end. */
    public static final class WayMarked implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            Shapes.string(pose, buffers, from, to, eye, 0.04f, r, g, b, (1 - t) * 0.8f);
            Shapes.string(pose, buffers, to, to.m_82520_(-0.35, -0.5, 0), eye, 0.035f, r, g, b, (1 - t) * 0.9f);
            Shapes.string(pose, buffers, to, to.m_82520_(0.35, -0.5, 0), eye, 0.035f, r, g, b, (1 - t) * 0.9f);
            return true;
        }
    }

    // ===================================================================== FERRY
    /**
     * Keystone: a ferry between two banks. A long cast draws a rope between the docks with a
     * dashed square at each end; a short cast draws a wooden raft that glides between
     * positions tick by tick, or rides a tagged armor-stand seat when one is found.
     */
    public static final class Ferry implements FigureLook {
        private static final ResourceLocation WHITE =
                new ResourceLocation("minecraft", "textures/misc/white.png");
        private static final double PLANK = 0.96, SEAM = 0.06, BATTEN_AT = 0.95, BATTEN_HALF = 0.08;
        private static final double LIFT = 0.02, INSET = 0.01;
        private static final double RIM = 1.47;
        private static final int DASHES = 6, STEPS = 3;
        private static final double MOVED = 7.62939453125e-06; // squared distance worth simulating
        private static final long FORGET = 100;          // ticks before an idle track is dropped
        private static final double SEAT_SEARCH = 4.0;

        /**
         * The raft's simulated deck state for one effect: the state drawn last tick, the
         * latest state, and where it is heading, advanced one hop per client tick.
         */
        private static final class Track {
            long tick;            // clock tick of the last update
            Vec3 previous, place, target; // previous state, latest state, destination
            int steps;            // hops left to reach the target (0 = arrived)
            boolean seated;       // position was taken from a seat this frame
        }

        /** Counts client ticks while a level is loaded and the game is not paused. */
        @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
        public static final class Clock {
            private static long ticks;

            private Clock() {}

            @SubscribeEvent
            public static void onClientTick(TickEvent.ClientTickEvent event) {
                Minecraft minecraft = Minecraft.m_91087_();
                // Only END-phase ticks are counted, and only while a level is loaded and the game
                // is not paused. The raft therefore freezes during a pause instead of jumping
                // ahead afterwards.
                if (event.phase == TickEvent.Phase.END
                        && minecraft.f_91073_ != null && !minecraft.m_91104_()) {
                    ticks++;
                }
            }

            /** Ticks counted so far plus the current partial tick. */
            public static float now() {
                Minecraft minecraft = Minecraft.m_91087_();
                // A missing client adds no partial tick rather than failing.
                return (float) ticks + (minecraft == null ? 0f : minecraft.getPartialTick());
            }
        }

        private static final Map<Integer, Track> TRACKS = new HashMap<>();

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx);
            // A non-standing arc only ever gets a plain line between the banks, never a raft or a
            // rope.
            if (fx.standing() == 0) { // not standing: a plain line between the banks
                Shapes.string(pose, buffers, from, end(fx), eye, 0.056f, r, g, b, (1 - t) * 0.6f);
                return true;
            }
            // The standing raft and rope fade by the held value, not by 1 - t.
            float alpha = FigureLook.held(t, 0.0F);
            Vec3 along = Shapes.along(fx.yaw(), 0);
            Vec3 across = along.m_82537_(new Vec3(0, 1, 0));
            // Casts of radius one or more draw the rope and never touch the track map.
            if (fx.radius() >= 1) {
                rope(pose, buffers, eye, from, end(fx), along, across, r, g, b, alpha);
            } else {
                // a near-zero radius keeps the raft at the start, otherwise it heads for the end
                Vec3 deck = (double) fx.radius() * fx.radius() < MOVED ? from : end(fx);
                Track state = track(fx.standing(), from, deck);
                // a seat tagged with this effect's roll carries the raft; its head pose holds
                // the offset back to the deck centre
                ArmorStand seat = seatOf(fx.roll(), state.place);
                if (seat != null) {
                    Rotations sat = seat.m_20088_().m_135370_(ArmorStand.f_31546_);
                    Vec3 back = new Vec3(sat.m_123156_(), -0.10, sat.m_123157_());
                    // Both previous and place are replaced from the seat, which overrides this
                    // frame's simulated hop. Setting seated makes the next tick restart the hops
                    // from here.
                    state.previous = new Vec3(seat.f_19790_, seat.f_19791_, seat.f_19792_).m_82546_(back);
                    state.place = seat.m_20182_().m_82546_(back);
                    state.seated = true;
                }
                // The raft is drawn between previous and place at the current partial tick, so
                // motion stays smooth between client ticks.
                raft(pose, buffers, eye, state.previous.m_165921_(state.place, Minecraft.m_91087_().getPartialTick()),
                        along, across, r, g, b, alpha);
            }
            return true;
        }

        /** The seat tagged with {@code tag}, else null.
         *
         *  <p>The local player's own vehicle wins if it matches; otherwise the matching stand
         *  with the lowest entity id near {@code near}. */
        private static ArmorStand seatOf(float tag, Vec3 near) {
            Minecraft minecraft = Minecraft.m_91087_();
            // A tag of zero or below never matches, and there is no search without a loaded level.
            if (tag <= 0 || minecraft.f_91073_ == null) return null;
            // The player's own vehicle is checked first, so a rider always sees the raft under
            // their own seat, even when other matching stands are nearer.
            if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20202_()
                    instanceof ArmorStand own && isSeat(own, tag)) return own;
            ArmorStand lead = null;
            for (ArmorStand stand : minecraft.f_91073_.m_6443_(
                    ArmorStand.class,
                    new AABB(near, near).m_82377_(SEAT_SEARCH, 1, SEAT_SEARCH),
                    candidate -> isSeat(candidate, tag))) {
                // The lowest entity id wins, so the choice stays the same from frame to frame when
                // several stands match.
                if (lead == null || stand.m_19879_() < lead.m_19879_()) lead = stand;
            }
            return lead;
        }

        private static boolean isSeat(ArmorStand stand, float tag) {
            // The float tag is compared with ==, so a seat matches only when its stored pose value
            // equals the tag exactly.
            return !stand.m_213877_() && stand.m_31677_()
                    && stand.m_20088_().m_135370_(ArmorStand.f_31546_)
                            .m_123158_() == tag;
        }

        /** Advance the tick simulation, then hand back this frame's interpolation pair. */
        private static Track track(int key, Vec3 from, Vec3 deck) {
            // The key is the effect's standing value, so two effects sharing that value share one
            // track. A new entry starts two hops behind, at deck minus two commutes, with previous
            // one commute further back. For example, with from at 0 and deck at 10 on one axis,
            // previous is -20 and place is -10. The two hops land at 0 and then 10.
            long tick = Clock.ticks;
            Track state = TRACKS.get(key);
            if (state == null) {
                // a new track starts a few hops behind so it glides in instead of snapping
                state = new Track();
                Vec3 commute = deck.m_82546_(from);
                boolean underWay = commute.m_82556_() >= MOVED;
                state.previous = underWay ? deck.m_82546_(commute.m_82490_(3)) : deck;
                state.place = underWay ? deck.m_82546_(commute.m_82490_(2)) : deck;
                state.target = deck;
                state.steps = underWay ? 2 : 0;
                state.tick = tick;
                TRACKS.put(key, state);
                return state;
            }
            // at most four ticks are caught up at once
            long ticks = Math.min(4, tick - state.tick);
            for (long i = 0; i < ticks; i++) {
                // a new destination, or leaving a seat, starts a fresh set of hops
                if (state.seated || deck.m_82557_(state.target) >= MOVED) {
                    state.target = deck;
                    state.steps = STEPS;
                    state.seated = false;
                }
                state.previous = state.place;
                if (state.steps > 0) {
                    // Each hop covers 1/steps of what remains, so three steps give equal thirds.
                    // For example, from 0 toward 9 the hops land at 3, 6 and 9. At zero steps,
                    // place stays put and only previous catches up to it.
                    state.place = state.place.m_82549_(state.target.m_82546_(state.place).m_82490_(1.0 / state.steps));
                    state.steps--;
                }
            }
            if (ticks > 0) {
                state.tick = tick;
                // Pruning runs only when some track actually advanced. The track just stamped is
                // never removed here, because its age is zero.
                TRACKS.values().removeIf(stale -> tick - stale.tick > FORGET);
            }
            return state;
        }

        /** A rope between the two docks, with a dashed square around each. */
        private static void rope(PoseStack pose, MultiBufferSource buffers, Vec3 eye,
                Vec3 near, Vec3 far, Vec3 along, Vec3 across, float r, float g, float b, float alpha) {
            Vec3 over = new Vec3(0, 0.07, 0);
            Shapes.string(pose, buffers, near.m_82549_(over), far.m_82549_(over), eye, 0.056f, r, g, b, alpha * 0.8f);
            for (Vec3 dock : new Vec3[]{near, far}) {
                // RIM is 1.47, just inside the raft's 1.49 half-width.
                Vec3[] corner = square(dock.m_82520_(0, 0.05, 0), along, across, RIM);
                for (int side = 0; side < 4; side++) {
                    Vec3 start = corner[side], stop = corner[(side + 1) % 4];
                    // Each side is split into DASHES pieces, and a dash runs from 0.2 to 0.8 of
                    // each piece. That leaves a gap of 0.4 of a piece between dashes, and a gap at
                    // every corner.
                    for (int i = 0; i < DASHES; i++) {
                        Shapes.string(pose, buffers,
                                start.m_165921_(stop, (i + 0.2) / DASHES), start.m_165921_(stop, (i + 0.8) / DASHES),
                                eye, 0.056f, r, g, b, alpha * 0.55f);
                    }
                }
            }
        }

        /** The raft itself: three rows of planks, two battens, one ring. */
        private static void raft(PoseStack pose, MultiBufferSource buffers, Vec3 eye, Vec3 deck,
                Vec3 along, Vec3 across, float r, float g, float b, float alpha) {
            RenderType wood = InkwrightRenderTypes.solid(WHITE);
            double half = 1.49, top = LIFT, bottom = -0.105;
            // cut points along the yaw axis, leaving room for the two battens
            double[] cuts = {-half, -1.03, -0.87, 0.87, 1.03, half};
            for (int i = -1; i <= 1; i++) {
                // Rows are 1.02 apart but only PLANK (0.96) wide, leaving a 0.06 seam between
                // them. The outer rows are clamped to ±1.49, so the row at -1 spans -1.49..-0.54.
                double middle = i * 1.02;
                double c0 = Math.max(-half, middle - PLANK / 2);
                double c1 = Math.min(half, middle + PLANK / 2);
                // There are three rows of three spans, so nine plank boxes, plus the two battens
                // below.
                for (int part = 0; part < cuts.length; part += 2) {
                    box(pose, buffers, wood, deck, along, across, cuts[part], cuts[part + 1],
                            c0, c1, bottom, top, r, g, b, alpha, 0.8f, 0.55f);
                }
            }
            for (int i = -1; i <= 1; i += 2) {
                double at = i * BATTEN_AT;
                // Battens run the full width across and use darker lighting than the planks (0.62
                // top, 0.45 sides).
                box(pose, buffers, wood, deck, along, across, at - BATTEN_HALF, at + BATTEN_HALF,
                        -half, half, bottom, top, r, g, b, alpha, 0.62f, 0.45f);
            }
            // a ring just above the deck's edge
            Vec3[] corner = square(deck.m_82520_(0, top + 0.02, 0), along, across, half);
            for (int side = 0; side < 4; side++) {
                Shapes.string(pose, buffers, corner[side], corner[(side + 1) % 4], eye,
                        0.056f, r, g, b, alpha * 0.9f);
            }
        }

        private static Vec3[] square(Vec3 centre, Vec3 along, Vec3 across, double half) {
            return new Vec3[]{
                    centre.m_82549_(along.m_82490_(-half)).m_82549_(across.m_82490_(-half)),
                    centre.m_82549_(along.m_82490_(half)).m_82549_(across.m_82490_(-half)),
                    centre.m_82549_(along.m_82490_(half)).m_82549_(across.m_82490_(half)),
                    centre.m_82549_(along.m_82490_(-half)).m_82549_(across.m_82490_(half))};
        }

        /** One box spanning {@code a0}..{@code a1} along, {@code c0}..{@code c1} across and
         *  {@code y0}..{@code y1} up: a top lit by {@code sky}, a darker bottom, and four sides
         *  lit by {@code shade}. */
        private static void box(PoseStack pose, MultiBufferSource buffers, RenderType wood,
                Vec3 deck, Vec3 along, Vec3 across, double a0, double a1, double c0, double c1,
                double y0, double y1, float r, float g, float b, float alpha, float sky, float shade) {
            double[][] cut = {{a0, c0}, {a1, c0}, {a1, c1}, {a0, c1}};
            Vec3[] low = new Vec3[4], high = new Vec3[4];
            for (int k = 0; k < 4; k++) {
                Vec3 spot = deck.m_82549_(along.m_82490_(cut[k][0])).m_82549_(across.m_82490_(cut[k][1]));
                low[k] = spot.m_82520_(0, y0, 0);
                high[k] = spot.m_82520_(0, y1, 0);
            }
            face(pose, buffers, wood, high[0], high[1], high[2], high[3], r, g, b, alpha, sky);
            // The bottom corners are listed in the reverse order of the top, so this face winds
            // the opposite way and faces down.
            face(pose, buffers, wood, low[0], low[3], low[2], low[1], r, g, b, alpha, 0.4f);
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                face(pose, buffers, wood, low[i], low[next], high[next], high[i], r, g, b, alpha, shade);
            }
        }

        /** One quad with its colour scaled by {@code sky}. */
        private static void face(PoseStack pose, MultiBufferSource buffers, RenderType wood,
                Vec3 a, Vec3 b0, Vec3 b1, Vec3 a1, float r, float g, float b, float alpha, float sky) {
            // These only scale the local copies; sky is 0.8 for plank tops, 0.4 for every bottom,
            // and the shade value for the sides.
            r *= sky;
            g *= sky;
            b *= sky;
            Billboards.quad(pose, buffers, wood, a, b0, b1, a1, 0, 1, 0, 1,
                    r, g, b, alpha, r, g, b, alpha);
        }
    }

    // ===================================================================== BACKTRACK
    /**
     * Keystone: a footprint stamped on the ground — a faint base pad, heel, ball and four toes.
     * It starts slightly larger and brighter and settles over {@code FORMED}, with a bead
     * lifting off as it sets.
     */
    public static final class Backtrack implements FigureLook {
        private static final float FORMED = 0.25f, PRESS = 6f;
        private static final double LIFT = 0.03;
        // toe offsets: across, along
        private static final double[][] TOES = {{-0.066, -0.012}, {-0.024, 0.008},
                {0.018, 0.012}, {0.058, 0.0}};

        @Override public float standing(Sfx.Effect fx, float stood) {
            if (fx.kind() != Sfx.Kind.ARC) return FigureLook.heldAt(fx.kind());
            // An arc print reaches FORMED after PRESS (6) ticks stood; for example, 3 ticks gives
            // 0.125. Other kinds use the shared held value.
            return FORMED * Math.min(1f, stood / PRESS); // the print stamps down quickly, then holds
        }

        @Override public boolean ownDrawing(Sfx.Effect fx) {
            // Only a non-standing arc is handed off; draw below returns false for exactly that
            // case.
            return fx.kind() == Sfx.Kind.ARC && fx.standing() == 0;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC || fx.standing() == 0) return false;
            // the colour's alpha byte carries the strength; 0 means full strength
            int coded = (fx.colorARGB() >>> 24) & 0xFF;
            // For example, an alpha byte of 128 gives a strength of about 0.50. A byte of 0 gives
            // full strength rather than an invisible print.
            float strength = coded == 0 ? 1 : coded / 255f;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 along = Shapes.along(fx.yaw(), 0);
            Vec3 across = along.m_82537_(new Vec3(0, 1, 0));
            Vec3 centre = at(fx).m_82549_(along.m_82490_(fx.radius() * 0.5)).m_82520_(0, LIFT, 0);
            // the print starts enlarged and whitened, then settles to its own colour over FORMED
            float formed = Math.min(1f, t / FORMED);
            // At t = 0 the print is 1.25 times size, and heat 0.6 lifts a zero channel to 0.6.
            // Both settle to 1 and 0 once t reaches FORMED (0.25).
            float press = 1f + 0.25f * (1f - formed);
            float heat = 0.6f * (1f - formed);
            float hr = r + (1f - r) * heat, hg = g + (1f - g) * heat, hb = b + (1f - b) * heat;
            float alpha = strength * FigureLook.held(t, FORMED);
            // The base pad keeps the plain colour and is neither scaled nor whitened, so it stays
            // the same while the rest settles.
            pad(pose, buffers, centre, along, across, 0.30, 0.22, r, g, b, alpha * 0.3f); // the faint base pad
            pad(pose, buffers, centre.m_82546_(along.m_82490_(0.10 * press)), along, across, 0.09 * press, 0.07 * press, hr, hg, hb, alpha);
            pad(pose, buffers, centre.m_82549_(along.m_82490_(0.045 * press)), along, across, 0.115 * press, 0.095 * press, hr, hg, hb, alpha);
            for (double[] toe : TOES) {
                // Toe offsets are scaled by press along with the toe size, so the whole print
                // shrinks about its centre.
                Vec3 spot = centre.m_82549_(along.m_82490_((0.165 + toe[1]) * press)).m_82549_(across.m_82490_(toe[0] * press));
                pad(pose, buffers, spot, along, across, 0.034 * press, 0.034 * press, hr, hg, hb, alpha);
            }
            if (formed < 1f) { // a bead lifting off the print as it sets
                // The bead rises from 0.05 to 0.35 above the print and fades to nothing as the
                // print finishes forming.
                Shapes.bead(pose, buffers,
                        centre.m_82520_(0, 0.05 + 0.30 * formed, 0), 0.12f, hr, hg, hb, (1 - formed) * 0.5f * strength);
            }
            return true;
        }

    }

    /** A pad: a darker, slightly larger decal plane under a bright fill, each drawn with its
     *  own render type. */
    private static void pad(PoseStack pose, MultiBufferSource buffers, Vec3 centre, Vec3 along, Vec3 across,
                            double halfLength, double halfWidth, float r, float g, float b, float alpha) {
        // Pads this faint are skipped, which spares two quads each.
        if (alpha <= 0.003f) return;
        float deep = Shapes.deep(r, g, b);
        // The outline is drawn first, 6% larger, in the squared colour times deep at 0.6 alpha, so
        // the fill then covers all but its rim.
        flat(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE), centre, along, across,
                halfLength * 1.06, halfWidth * 1.06, r * r * deep, g * g * deep, b * b * deep, alpha * 0.6f); // shadowed outline
        flat(pose, buffers, InkwrightRenderTypes.trail(Billboards.CORE), centre, along, across,
                halfLength, halfWidth, r, g, b, alpha); // bright fill
    }

    /** One flat colored quad centred at {@code centre}, oriented by the {@code along}/{@code across}
     *  axes. */
    private static void flat(PoseStack pose, MultiBufferSource buffers, RenderType type,
                             Vec3 centre, Vec3 along, Vec3 across, double halfLength, double halfWidth,
                             float r, float g, float b, float alpha) {
        Vec3 fore = along.m_82490_(halfLength), side = across.m_82490_(halfWidth);
        Billboards.quad(pose, buffers, type, centre.m_82546_(fore).m_82546_(side), centre.m_82546_(fore).m_82549_(side),
                centre.m_82549_(fore).m_82549_(side), centre.m_82549_(fore).m_82546_(side),
                0, 1, 0, 1, r, g, b, alpha, r, g, b, alpha);
    }

    // ===================================================================== PASS
    /** Two side lines along the arc and a lower keel line between them. */
    public static final class Pass implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            // The side lines sit 1.4 either side of the path, and the keel runs 0.9 below it.
            Vec3 across = to.m_82546_(from).m_82541_().m_82537_(new Vec3(0, 1, 0)).m_82490_(1.4);
            Shapes.string(pose, buffers, from.m_82549_(across), to.m_82549_(across), eye, 0.06f, r, g, b, (1 - t) * 0.8f);
            Shapes.string(pose, buffers, from.m_82546_(across), to.m_82546_(across), eye, 0.06f, r, g, b, (1 - t) * 0.8f);
            Shapes.string(pose, buffers, from.m_82520_(0, -0.9, 0), to.m_82520_(0, -0.9, 0), eye, 0.05f, r, g, b, (1 - t) * 0.65f);
            return true;
        }
    }

    // ===================================================================== FOOT SORE
    /** Keystone: a ring of eight beads around the feet. */
    public static final class FootSore implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SMOKE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * 2 * i / 8;
                Shapes.bead(pose, buffers, c.m_82520_(Math.cos(angle) * 0.45, 0.12, Math.sin(angle) * 0.45), 0.16f, r, g, b, (1 - t) * 0.7f);
            }
            return true;
        }
    }

    // ===================================================================== LANDMARK
    /** Keystone: a thin held guide-line between the two looked-at points. */
    public static final class Landmark implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            // Alpha stays at 0.75 and does not fade with t.
            Shapes.string(pose, buffers, at(fx), end(fx), eye, 0.08f, r, g, b, 0.75f);
            return true;
        }
    }

    // ===================================================================== PORTAGE
    /** Keystone: a ring of posts that rise and sink back down. */
    public static final class Portage implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // The posts rise and fall once, peaking at t of about 0.36. They are back at ground
            // level from t of about 0.71 on.
            double lift = Math.sin(Math.min(1f, t * 1.4f) * Math.PI) * 1.1;
            for (int i = 0; i < 6; i++) {
                double angle = Math.PI * 2 * i / 6;
                Vec3 under = c.m_82520_(Math.cos(angle) * fx.radius() * 0.6, 0.05, Math.sin(angle) * fx.radius() * 0.6);
                Shapes.string(pose, buffers, under, under.m_82520_(0, lift, 0), eye, 0.04f, r, g, b, (1 - t) * 0.8f);
            }
            return true;
        }
    }

    // ===================================================================== NIGHTFALL WATCH
    /** Keystone: a bar overhead that shortens as the effect runs out. */
    public static final class NightfallWatch implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx).m_82520_(0, 1.9, 0);
            Vec3 left = c.m_82520_(-0.8, 0, 0);
            Shapes.string(pose, buffers, left, c.m_82520_(0.8, 0, 0), eye, 0.02f, r, g, b, (1 - t) * 0.4f);
            // The bright bar starts 1.6 long, covering the faint one, and shortens to nothing at t
            // = 1.
            Shapes.string(pose, buffers, left, left.m_82520_(1.6 * (1 - t), 0, 0), eye, 0.05f, r, g, b, (1 - t) * 0.95f);
            return true;
        }
    }

    // ===================================================================== CUT CORNER
    /** Keystone: two stacked rings closing in on the caster. */
    public static final class CutCorner implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            // Both rings shrink to 15% of the radius by t = 1.
            Shapes.hoop(pose, buffers, c.m_82520_(0, 0.3, 0), fx.radius() * (1f - t * 0.85f), r, g, b, (1 - t) * 0.9f);
            Shapes.hoop(pose, buffers, c.m_82520_(0, 1.2, 0), fx.radius() * (1f - t * 0.85f), r, g, b, (1 - t) * 0.6f);
            return true;
        }
    }

    // ===================================================================== WATCHED PATH
    /** Keystone: a held ground ring while standing, and a cross-shaped mark on each burst. */
    public static final class WatchedPath implements FigureLook {
        @Override public boolean ownDrawing(Sfx.Effect fx) {
            // A non-standing shockwave is handed off. In draw, a shockwave that is not standing
            // falls through to the burst check and returns false.
            return fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() == 0;
        }

        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() == Sfx.Kind.SHOCKWAVE && fx.standing() != 0) {
                Shapes.hoop(pose, buffers, at(fx).m_82520_(0, 0.03, 0), fx.radius(), red(fx), green(fx), blue(fx), FigureLook.held(t, 0.0F) * 0.45f);
                return true;
            }
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            Shapes.string(pose, buffers, c.m_82520_(-0.2, 0.03, -0.2), c.m_82520_(0.2, 0.03, 0.2), eye, 0.03f, r, g, b, (1 - t) * 0.9f);
            Shapes.string(pose, buffers, c.m_82520_(-0.2, 0.03, 0.2), c.m_82520_(0.2, 0.03, -0.2), eye, 0.03f, r, g, b, (1 - t) * 0.9f);
            Shapes.string(pose, buffers, c.m_82520_(0.34, 0.03, -0.12), c.m_82520_(0.34, 0.03, 0.12), eye, 0.025f, r, g, b, (1 - t) * 0.7f);
            return true;
        }
    }

    // ===================================================================== FAST WATER
    /** Keystone: streaks sliding along the path and wrapping back to the start. */
    public static final class FastWater implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 from = at(fx), to = end(fx);
            Vec3 along = to.m_82546_(from), across = along.m_82541_().m_82537_(new Vec3(0, 1, 0));
            for (int i = 0; i < 12; i++) {
                // Each of the 12 streaks starts 1/12 further along and advances 0.8 of the path
                // over the effect. For example, streak 11 at t = 0.5 sits at (0.917 + 0.4) % 1 =
                // 0.317.
                float f = (i / 12f + t * 0.8f) % 1f; // streaks run along the path and wrap
                // The sideways offset ranges up to one unit either side of the path, going by the
                // hash value for each index.
                Vec3 head = from.m_82549_(along.m_82490_(f)).m_82549_(across.m_82490_((Shapes.hash(804, i) - 0.5) * 2));
                Shapes.string(pose, buffers, head, head.m_82546_(along.m_82541_().m_82490_(1.2)), eye, 0.056f, r, g, b, (1 - t) * 0.75f);
            }
            return true;
        }
    }

    // ===================================================================== WINDBREAK
    /** Keystone: three stems bending with the wind, shedding drifting leaves from their tips. */
    public static final class Windbreak implements FigureLook {
        @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.BURST) return false;
            float r = red(fx), g = green(fx), b = blue(fx);
            Vec3 c = at(fx);
            double yaw = Math.toRadians(fx.yaw());
            Vec3 out = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));          // the direction the stems lean
            Vec3 across = out.m_82537_(new Vec3(0, 1, 0));
            // The max keeps age running when ticks is zero.
            float age = t * Math.max(1, fx.ticks());
            // Alpha fades in over the first 0.10 of t and out over the last 0.20. For example, t =
            // 0.05 gives 0.5, and t = 0.9 also gives 0.5.
            float alpha = Math.min(1f, t / 0.10f) * (1f - Math.max(0f, t - 0.80f) / 0.20f);
            Vec3 ground = c.m_82520_(0, -0.80, 0);
            // leaf colour: the effect colour washed toward white
            float lr = Shapes.wash(r, 0.60f) * 0.9f + 0.10f, lg = Shapes.wash(g, 0.45f), lb = Shapes.wash(b, 0.60f) * 0.9f + 0.10f;
            for (int s = 0; s < 3; s++) {
                Vec3 foot = ground.m_82549_(across.m_82490_((s - 1) * 0.35));
                double bend = 0.35 + 0.15 * Math.sin(age * 0.30 + s * 1.7);  // the stem bending with the gust
                List<Vec3> stem = new ArrayList<>();
                for (int i = 0; i <= 5; i++) {
                    double k = i / 5.0;
                    // Both the lean out and the droop grow with k squared, so the stem starts
                    // upright at its foot and bends most near the tip.
                    stem.add(foot.m_82549_(out.m_82490_(bend * k * k)).m_82520_(0, 1.30 * k - 0.20 * bend * k * k, 0));
                }
                Shapes.ribbon(pose, buffers, stem, eye, 0.03f, r, g, b, alpha * 0.8f);
                Vec3 tip = stem.get(stem.size() - 1);
                for (int i = 0; i < 3; i++) {                         // the leaves at the tip, drifting off
                    // Each leaf loops its drift from 0 to 1 with a hashed phase, so the leaves
                    // leave the tip at different times.
                    float f = (age * 0.05f + Shapes.hash(901, s * 3 + i)) % 1f;  // looped drift progress
                    Vec3 p = tip.m_82549_(out.m_82490_(f * 1.6))
                            .m_82549_(across.m_82490_((Shapes.hash(902, s * 3 + i) - 0.5) * 0.50))
                            .m_82520_(0, Math.sin(f * 7 + i) * 0.15 - f * 0.30, 0);
                    // The frame index cycles through 7 frames as age advances.
                    Shapes.sprite(pose, buffers, Shapes.LEAF_PALE, (int) (age * 0.5f + i + s) % 7, p, 0.24f, age * 10f + i * 50f, false, lr, lg, lb, alpha * (1 - f) * 0.95f);
                }
            }
            return true;
        }
    }

}
