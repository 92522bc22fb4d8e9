/*
 * Keeps the latest server-pushed state of each Last Equation drawing and, while the local player
 * holds a stylus, draws its plan on the ground and a status line across the screen. accept stores
 * each state by drawing id and first forwards it to EquationQuiet; tick expires entries not
 * refreshed within 300 game ticks, and logout empties the map. Each frame, render walks the stored
 * states and draw builds the picture from flat ribbon strips, which quad and vertex emit into one
 * buffer flushed at the end. render sets the camera field before any ribbon is drawn, and ribbon's
 * distance widening relies on that order.
 */
package dev.evrevik.inkwright.client.philosopher;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.philosopher.EquationInscription;
import dev.evrevik.inkwright.common.philosopher.EquationPhase;
import dev.evrevik.inkwright.common.philosopher.EquationState;
import dev.evrevik.inkwright.common.philosopher.EquationStylusItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client side of the Last Equation: the inscription plan drawn on the ground while a stylus is held, and a status line over the hotbar. */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EquationPlanner {
    private EquationPlanner() {}

    /**
     * Pairs a state with the level game time at which it arrived, so tick can age it out.
     */
    private record Heard(EquationState state, long at) {}

    /** Last state heard for each drawing, by id, with the game time it arrived. */
    private static final Map<UUID, Heard> STATES = new HashMap<>();
    /** Camera position of the frame being drawn, used to widen far ribbons. */
    private static Vec3 camera = Vec3.f_82478_;

    /** Colours, as ARGB. */
    private static final int BAND = 0x30C89A4A;
    private static final int PLAN = 0x55D9A441;
    /**
     * NEXT is always passed through scale with the frame pulse, which changes only its alpha byte,
     * so the highlighted link and its arrow fade between 30% and 100% of this alpha.
     */
    private static final int NEXT = 0xB0FFC25A;
    private static final int DRAWN = 0xD0FFB43C;
    private static final int INERT = 0xA0D0402C;
    private static final int PEN = 0xE0FFD27A;
    private static final int DIM = 0x70A0743A;
    private static final int LIT = 0xD0FFB648;
    private static final int FULL = 0xF0FFD890;

    /** Records a state pushed by the server; an erased drawing is forgotten. */
    public static void accept(EquationState state) {
        // With no level loaded the state is dropped entirely and is not passed on to EquationQuiet
        // either.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // Every state, of any phase, reaches EquationQuiet, which keeps spent drawings in its own
        // map.
        EquationQuiet.accept(state);
        if (state.phase() == EquationPhase.ERASED) {
            STATES.remove(state.id());
        } else {
            // Putting by id replaces any older state of the same drawing and restamps its arrival
            // time, which restarts its 300-tick expiry in tick.
            STATES.put(state.id(), new Heard(state, level.m_46467_()));
        }
    }

    /** The drawing the local player is working on, or null. */
    public static EquationState mine() {
        Player me = Minecraft.m_91087_().f_91074_;
        if (me == null) {
            return null;
        }
        // Returns the first state found that was cast by the local player and whose phase is still
        // drawing; if several match, which one wins depends on HashMap iteration order.
        for (Heard h : STATES.values()) {
            if (h.state.caster().equals(me.m_20148_()) && h.state.phase().drawing()) {
                return h.state;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (event.phase != TickEvent.Phase.END || level == null) {
            return;
        }
        long now = level.m_46467_();
        // Removes states older than 300 ticks and any stamped later than now, as when the level
        // time jumps back; a state heard at 1000 is removed once now reaches 1301.
        STATES.values().removeIf(h -> now - h.at > 300L || now < h.at);
    }

    private static boolean holdingStylus(Player p) {
        return p.m_21205_().m_41720_() instanceof EquationStylusItem
                || p.m_21206_().m_41720_() instanceof EquationStylusItem;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing only at this one stage keeps the plan to a single pass per frame, after
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Drawn only while the player holds a stylus.
        if (mc.f_91074_ == null || mc.f_91073_ == null || STATES.isEmpty() || !holdingStylus(mc.f_91074_)) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        // Stored for ribbon, which measures each strip's distance from it.
        camera = cam;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Translating by the negated camera position lets every vertex below be given in world
        // coordinates.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // All geometry of the frame goes into this one consumer and is flushed together after the
        // loop.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        // One pulse for the whole frame, two seconds to a beat.
        float t = ((mc.f_91073_.m_46467_() % 40L) + event.getPartialTick()) / 40f;
        // Pulse runs from 0.3 to 1.0; at t = 0.25 the sine is 1, giving 1.0, and at t = 0.75 it is
        // -1, giving 0.3.
        float pulse = 0.65f + 0.35f * (float) Math.sin(t * Math.PI * 2);
        for (Heard h : STATES.values()) {
            EquationState s = h.state;
            // Skip drawings no longer being drawn and ones far from the player.
            if (!s.phase().drawing() || EquationInscription.flat(s.bell(), mc.f_91074_.m_20183_()) > s.radius() + 96) {
                continue;
            }
            draw(vc, m, mc.f_91073_, mc.f_91074_, s, pulse, event.getPartialTick());
        }
        buffers.m_109912_(RenderType.m_110502_());
        // Pops the translation pushed above so later renderers see the pose unchanged.
        pose.m_85849_();
    }

    private static void draw(VertexConsumer vc, Matrix4f m, ClientLevel level, Player me, EquationState s, float pulse, float partial) {
        List<BlockPos> v = s.vertices();
        // With fewer than six vertices the drawing is still being planned, so only guide bands and
        // the points set so far are shown.
        if (v.size() < 6) {
            // Two bands around the bell until all six points are set.
            ring(vc, m, level, s.bell(), 36.0, BAND, 3);
            ring(vc, m, level, s.bell(), 64.0, BAND, 3);
            // The points set so far, joined in clockwise order.
            List<BlockPos> order = EquationInscription.clockwise(s.bell(), v);
            // Only adjacent pairs are joined, so the shape is not closed: three points give two
            // dashed segments.
            for (int i = 0; i + 1 < order.size(); i++) {
                dashes(vc, m, level, order.get(i), order.get(i + 1), PLAN, 0.25f);
            }
        } else {
            // next ends up as the lowest undrawn link index, so links are expected in the order of
            // LINKS.
            int next = -1;
            for (int i = 0; i < EquationState.LINKS.length; i++) {
                if (s.drawn(i)) {
                    continue;
                }
                if (next < 0) {
                    next = i;
                }
                // Each LINKS entry holds two indices into the vertex list.
                BlockPos a = v.get(EquationState.LINKS[i][0]);
                BlockPos b = v.get(EquationState.LINKS[i][1]);
                // Links from 6 on are chords; they show dimmer until the rim is complete.
                boolean chordLocked = i >= 6 && !rimDone(s);
                // The next link pulses and is wider; other undrawn links use the plan colour, at
                // half its alpha while they are locked chords.
                dashes(vc, m, level, a, b,
                        i == next ? scale(NEXT, pulse) : (chordLocked ? scale(PLAN, 0.5f) : PLAN),
                        i == next ? 0.4f : 0.25f);
                if (i == next) {
                    arrow(vc, m, level, a, b, scale(NEXT, pulse));
                }
            }
        }
        // Lines already drawn; inert ones in their own colour.
        for (EquationState.Line line : s.lines()) {
            trail(vc, m, line.trail(), line.inert() ? INERT : DRAWN, 0.35f);
        }
        // The local player's current pen stroke, joined to their feet.
        if (!s.pen().isEmpty() && s.caster().equals(me.m_20148_())) {
            trail(vc, m, s.pen(), PEN, 0.45f);
            BlockPos last = s.pen().get(s.pen().size() - 1);
            Vec3 feet = me.m_20318_(partial);
            // The tether runs from just above the last pen block to the interpolated feet
            // position, lifted 0.03 so it does not sit flush with the ground.
            ribbon(vc, m, Vec3.m_82512_(last).m_82520_(0, 0.52, 0),
                    new Vec3(feet.f_82479_, feet.f_82480_ + 0.03, feet.f_82481_), PEN, 0.45f);
        }
        // A vertex touched by no drawn link gets DIM and height 2.5; with two drawn links it gets
        // LIT and height 5.5; with three it gets FULL and height 6.5.
        for (int i = 0; i < v.size(); i++) {
            // The more drawn lines meet at a vertex, the brighter and taller its mark.
            int lines = 0;
            for (int k = 0; k < EquationState.LINKS.length; k++) {
                if (s.drawn(k) && (EquationState.LINKS[k][0] == i || EquationState.LINKS[k][1] == i)) {
                    lines++;
                }
            }
            int c = lines >= 3 ? FULL : lines > 0 ? LIT : DIM;
            junction(vc, m, v.get(i), c, lines > 0 ? 3.5f + lines : 2.5f);
        }
        if (s.phase() == EquationPhase.INSCRIBED) {
            // Complete: a pulsing ring and mark at the bell.
            ring(vc, m, level, s.bell(), 4.0, scale(NEXT, pulse), 1);
            // Shown only once the phase is INSCRIBED, on top of the finished lines and vertex
            // marks.
            junction(vc, m, s.bell().m_7495_(), scale(FULL, pulse), 6.0f);
        }
    }

    private static boolean rimDone(EquationState s) {
        // Links 0 to 5 form the rim; any undrawn one among them keeps the chords locked.
        for (int i = 0; i < 6; i++) {
            if (!s.drawn(i)) {
                return false;
            }
        }
        return true;
    }

    /** Height just above the surface at x, z; one block above the fallback when that chunk is not loaded. */
    private static double ground(ClientLevel level, double x, double z, int fallback) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Asking the heightmap of an unloaded column would give no useful surface, so the
        // endpoint's own y plus one is used instead.
        if (!level.m_46805_(new BlockPos(bx, fallback, bz))) {
            return fallback + 1.03;
        }
        // The 0.03 lift keeps the strip just off the surface so it does not flicker against the
        // block face.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz) + 0.03;
    }

    private static void dashes(VertexConsumer vc, Matrix4f m, ClientLevel level, BlockPos a, BlockPos b, int argb, float width) {
        double ax = a.m_123341_() + 0.5, az = a.m_123343_() + 0.5;
        double bx = b.m_123341_() + 0.5, bz = b.m_123343_() + 0.5;
        double len = Math.hypot(bx - ax, bz - az);
        // One-block dashes with one-block gaps.
        final int n = (int) (len / 2.0);
        for (int i = 0; i < n; i++) {
            double t0 = (i * 2.0) / len;
            double t1 = Math.min(1.0, (i * 2.0 + 1.0) / len);
            double x0 = ax + (bx - ax) * t0, z0 = az + (bz - az) * t0;
            double x1 = ax + (bx - ax) * t1, z1 = az + (bz - az) * t1;
            // Each dash end follows the terrain separately, using a's y as the fallback for both.
            ribbon(vc, m, new Vec3(x0, ground(level, x0, z0, a.m_123342_()), z0),
                    new Vec3(x1, ground(level, x1, z1, a.m_123342_()), z1), argb, width);
        }
    }

    /** Two chevrons along the segment, pointing from a to b. */
    private static void arrow(VertexConsumer vc, Matrix4f m, ClientLevel level, BlockPos a, BlockPos b, int argb) {
        double ax = a.m_123341_() + 0.5, az = a.m_123343_() + 0.5;
        double bx = b.m_123341_() + 0.5, bz = b.m_123343_() + 0.5;
        double dx = bx - ax, dz = bz - az;
        double len = Math.hypot(dx, dz);
        dx /= len;
        dz /= len;
        // Chevrons sit at one third and two thirds of the way; for a 9-block segment their tips
        // are 3 and 6 blocks from a.
        for (double along : new double[]{len / 3.0, len * 2.0 / 3.0}) {
            double tx = ax + dx * along, tz = az + dz * along;
            Vec3 tip = new Vec3(tx, ground(level, tx, tz, a.m_123342_()), tz);
            for (int side = -1; side <= 1; side += 2) {
                // Each leg starts 1.6 blocks back along the line and 1.2 to one side, then runs
                // forward to the tip, so the chevron points toward b.
                double lx = tx - dx * 1.6 - dz * 1.2 * side;
                double lz = tz - dz * 1.6 + dx * 1.2 * side;
                ribbon(vc, m, new Vec3(lx, ground(level, lx, lz, a.m_123342_()), lz), tip, argb, 0.30f);
            }
        }
    }

    /** A walked path, as ribbons just above its blocks. */
    private static void trail(VertexConsumer vc, Matrix4f m, List<BlockPos> trail, int argb, float width) {
        // Joins consecutive block centres at 0.53 above them; a trail of fewer than two blocks
        // draws nothing.
        for (int i = 1; i < trail.size(); i++) {
            ribbon(vc, m, Vec3.m_82512_(trail.get(i - 1)).m_82520_(0, 0.53, 0),
                    Vec3.m_82512_(trail.get(i)).m_82520_(0, 0.53, 0), argb, width);
        }
    }

    private static void ring(VertexConsumer vc, Matrix4f m, ClientLevel level, BlockPos c, double r, int argb, int gap) {
        // Radius 36 gives 72 segments and radius 4 gives the minimum of 24, so larger rings keep
        // segments near half a block long.
        final int n = Math.max(24, (int) (r * 2));
        for (int i = 0; i < n; i++) {
            // With gap 3 segments 2, 5, 8 and so on are skipped, leaving a dashed ring; gap 1
            // draws it whole.
            if (gap > 1 && i % gap == gap - 1) {
                continue;
            }
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            double x0 = c.m_123341_() + 0.5 + Math.cos(a0) * r, z0 = c.m_123343_() + 0.5 + Math.sin(a0) * r;
            double x1 = c.m_123341_() + 0.5 + Math.cos(a1) * r, z1 = c.m_123343_() + 0.5 + Math.sin(a1) * r;
            ribbon(vc, m, new Vec3(x0, ground(level, x0, z0, c.m_123342_()), z0),
                    new Vec3(x1, ground(level, x1, z1, c.m_123342_()), z1), argb, 0.30f);
        }
    }

    /** A vertex marker: two crossed columns fading upward, and a square around the base. */
    private static void junction(VertexConsumer vc, Matrix4f m, BlockPos p, int argb, float height) {
        double x = p.m_123341_() + 0.5, y = p.m_123342_() + 1.02, z = p.m_123343_() + 0.5;
        // Two crossed columns, each with both faces.
        double w = 0.12;
        // Clearing the alpha byte gives a top colour that is fully transparent, so each column
        // fades upward from the base colour.
        int top = argb & 0x00FFFFFF;
        for (int k = 0; k < 2; k++) {
            // The first column spans 0.24 blocks along x and the second along z, crossing at the
            // block centre.
            double ox = k == 0 ? w : 0, oz = k == 0 ? 0 : w;
            quad(vc, m, x - ox, y, z - oz, x + ox, y, z + oz, x + ox, y + height, z + oz, x - ox, y + height, z - oz, argb, top);
            // The same face is drawn again with reversed winding so it shows from both sides.
            quad(vc, m, x + ox, y, z + oz, x - ox, y, z - oz, x - ox, y + height, z - oz, x + ox, y + height, z + oz, argb, top);
        }
        // A square around the base.
        double r = 1.1;
        // The square's corners lie 1.1 blocks from the centre at the columns' base height.
        Vec3[] c = {
                new Vec3(x - r, y, z - r), new Vec3(x + r, y, z - r),
                new Vec3(x + r, y, z + r), new Vec3(x - r, y, z + r)};
        for (int i = 0; i < 4; i++) {
            ribbon(vc, m, c[i], c[(i + 1) % 4], argb, 0.18f);
        }
    }

    /**
     * A flat horizontal strip from a to b, drawn with both windings.
     */
    private static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, int argb, float width) {
        double dx = b.f_82479_ - a.f_82479_, dz = b.f_82481_ - a.f_82481_;
        double len = Math.hypot(dx, dz);
        // Ends that differ only in height, or coincide, have no horizontal direction, so nothing
        // is drawn for them.
        if (len < 1.0E-4) {
            return;
        }
        // Widen strips beyond 24 blocks from the camera so they stay visible.
        double far = camera.m_82554_(new Vec3((a.f_82479_ + b.f_82479_) / 2, (a.f_82480_ + b.f_82480_) / 2, (a.f_82481_ + b.f_82481_) / 2));
        // Strips within 24 blocks keep their width; one 48 blocks away is drawn twice as wide.
        width *= (float) Math.max(1.0, far / 24.0);
        // The offset is perpendicular to the strip in the horizontal plane, half the width on each
        // side.
        double px = -dz / len * width / 2, pz = dx / len * width / 2;
        // Both windings, so the strip shows from above and below.
        quad(vc, m, a.f_82479_ - px, a.f_82480_, a.f_82481_ - pz, b.f_82479_ - px, b.f_82480_, b.f_82481_ - pz,
                b.f_82479_ + px, b.f_82480_, b.f_82481_ + pz, a.f_82479_ + px, a.f_82480_, a.f_82481_ + pz, argb, argb);
        quad(vc, m, a.f_82479_ + px, a.f_82480_, a.f_82481_ + pz, b.f_82479_ + px, b.f_82480_, b.f_82481_ + pz,
                b.f_82479_ - px, b.f_82480_, b.f_82481_ - pz, a.f_82479_ - px, a.f_82480_, a.f_82481_ - pz, argb, argb);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, double x0, double y0, double z0, double x1, double y1, double z1,
                             double x2, double y2, double z2, double x3, double y3, double z3, int bottom, int top) {
        // The first two corners take the bottom colour and the last two the top colour; ribbon
        // passes the same colour for both.
        vertex(vc, m, x0, y0, z0, bottom);
        vertex(vc, m, x1, y1, z1, bottom);
        vertex(vc, m, x2, y2, z2, top);
        vertex(vc, m, x3, y3, z3, top);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z, int argb) {
        // Unpacks ARGB into red, green, blue and alpha bytes in that order, alpha being the top
        // byte.
        vc.m_252986_(m, (float) x, (float) y, (float) z).m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF).m_5752_();
    }

    private static int scale(int argb, float k) {
        // Only alpha is scaled and clamped to 0–255; PLAN's alpha of 85 at factor 0.5 becomes 42,
        // with its colour bytes untouched.
        int a = Math.max(0, Math.min(255, (int) (((argb >>> 24) & 0xFF) * k)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Status line over the hotbar for the local player's drawing. */
    @SubscribeEvent
    public static void overlay(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs once per frame, after the hotbar overlay, and returns early when the checked client
        // option flag is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
            return;
        }
        if (!holdingStylus(mc.f_91074_)) {
            return;
        }
        EquationState s = mine();
        if (s == null) {
            return;
        }
        // Inert lines are counted apart from good ones, and any inert line turns the text red
        // below.
        int inert = 0, drawn = 0;
        for (EquationState.Line l : s.lines()) {
            if (l.inert()) {
                inert++;
            } else {
                drawn++;
            }
        }
        String text;
        // Planning, inscribed and drawing each get their own text, checked in that order.
        if (s.vertices().size() < 6) {
            text = "The Last Equation   points " + s.vertices().size() + "/6";
        } else if (s.phase() == EquationPhase.INSCRIBED) {
            text = "The Last Equation   whole: the crown at the bell";
        } else {
            int next = -1;
            // The loop stops at the first undrawn link, matching the next link that draw
            // highlights.
            for (int i = 0; i < EquationState.LINKS.length && next < 0; i++) {
                if (!s.drawn(i)) {
                    next = i;
                }
            }
            // Vertex indices are shown from 1, so an entry joining vertices 0 and 1 reads as next
            // 1 to 2.
            text = "The Last Equation   lines " + drawn + "/9"
                    + (inert > 0 ? "   wrong " + inert : "")
                    + (next >= 0 ? "   next " + (EquationState.LINKS[next][0] + 1) + " to " + (EquationState.LINKS[next][1] + 1) : "")
                    + (s.pen().isEmpty() ? "" : "   pen down");
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = mc.f_91062_.m_92895_(text);
        // Centred horizontally on the scaled window width, with the text's top at y 6.
        int x = (mc.m_91268_().m_85445_() - w) / 2;
        int y = 6;
        // A dark translucent box padded 5 pixels at the sides, 4 above and 4 below the 8-pixel
        // text line.
        g.m_280509_(x - 5, y - 4, x + w + 5, y + 12, 0xB0140D08);
        g.m_280056_(mc.f_91062_, text, x, y, inert > 0 ? 0xFFE0705A : 0xFFE8B868, false);
    }
}
