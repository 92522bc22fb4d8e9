package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.philosopher.PhilosophersStoneItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Vector3f;

/**
 * Renders the Philosopher's Stone from geometry built in code: a faceted gem
 * in a gold band with four pairs of claws, ringed by seven beads and a clasp.
 *
 * The number of remaining imprints on the stack sets how many beads are lit,
 * the strength and tempo of the gem's heartbeat glow, and whether the stone
 * is drawn alive or spent. While the player is using the stack, the heartbeat
 * speeds up and the glow brightens as the use completes.
 */
public final class PhilosophersStoneRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation FACETS =
            new ResourceLocation("inkwright", "textures/item/philosophers_stone_facets.png");
    /**
     * This packs block light and sky light both at 15, so faces using it ignore the world light.
     */
    private static final int FULLBRIGHT = 0xF000F0;
    /** Total item scale applied to the model. */
    private static final float SIZE = 0.15f;

    /**
     * This is created on the first renderer request rather than in attach, since the constructor
     * queries the running client.
     */
    private static PhilosophersStoneRenderer instance;

    public static void attach(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (instance == null) {
                    instance = new PhilosophersStoneRenderer();
                }
                return instance;
            }
        });
    }

    private PhilosophersStoneRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    // ==================================================================
    // Geometry — modeled once
    // ==================================================================

    /**
     * One planar face (a triangle repeats its last corner). {@code tone} is
     * the per-corner shade key (0 table, 0.45 crown, 1 girdle, 2 pavilion,
     * 3 culet); {@code gold} marks setting and bead faces, which use a
     * different UV mapping.
     */
    private record Face(Vector3f[] at, Vector3f normal, float[] tone, boolean gold) {
    }

    private static final List<Face> GEM = new ArrayList<>();
    private static final List<Face> SETTING = new ArrayList<>();
    /**
     * The eight slots hold seven beads plus the clasp at the last index.
     */
    private static final Vector3f[] BEADS = new Vector3f[8];
    /** The split plane across the gem: when the stone is spent, faces on its
     *  positive side are pushed out along it. */
    private static final Vector3f CRACK = new Vector3f(0.62f, 0.28f, -0.73f).normalize();
    /** The key light used for per-face shading. */
    private static final Vector3f KEY = new Vector3f(-0.35f, 0.85f, 0.4f).normalize();

    static {
        // The geometry is built once at class load and is only read while rendering.
        build();
    }

    /** Deterministic jitter in [-1, 1], so the rings are slightly irregular. */
    private static float jitter(int ring, int k, int salt) {
        int h = ring * 73856093 ^ k * 19349663 ^ salt * 83492791;
        h = (h ^ (h >>> 13)) * 0x5bd1e995;
        // The low 16 bits map 0 to -1 and 65535 to 1. Int overflow in the multiplies wraps the
        // same way on every run, so the shape stays the same each time.
        return ((h ^ (h >>> 15)) & 0xFFFF) / 65535.0f * 2.0f - 1.0f;
    }

    private static Vector3f ringPoint(int ring, int k, float radius, float y, float turn) {
        // Crown and pavilion pass turn = π/8, which puts their corners halfway between the table
        // and girdle corners.
        double a = Math.PI * 2.0 * k / 8.0 + turn;
        // Jitter is keyed on k & 7, so each of the eight corners changes radius by at most 7%. The
        // 0.9 on z makes every ring, the band, the claws and the beads share the same slightly
        // oval footprint.
        float r = radius * (1f + 0.07f * jitter(ring, k & 7, 1));
        return new Vector3f((float) Math.cos(a) * r,
                y + 0.035f * jitter(ring, k & 7, 2),
                (float) Math.sin(a) * r * 0.9f);
    }

    private static void tri(List<Face> out, Vector3f a, Vector3f b, Vector3f c,
                            float ta, float tb, float tc, boolean gold) {
        // Repeating c gives every face four corners, which emit always reads.
        quad(out, new Vector3f[]{a, b, c, c}, new float[]{ta, tb, tc, tc}, gold);
    }

    private static void quad(List<Face> out, Vector3f[] at, float[] tone, boolean gold) {
        // Normal from the first three corners, flipped if needed so it points
        // away from the origin (the centre of the piece).
        Vector3f e1 = new Vector3f(at[1]).sub(at[0]);
        Vector3f e2 = new Vector3f(at[2]).sub(at[0]);
        Vector3f n = e1.cross(e2);
        // This guard runs before normalize, so a zero-area face gets an upward normal instead of
        // NaN.
        if (n.lengthSquared() < 1e-10f) {
            n.set(0, 1, 0);
        }
        n.normalize();
        Vector3f centre = new Vector3f();
        for (Vector3f v : at) {
            centre.add(v);
        }
        centre.div(at.length);
        // This flip assumes the piece is roughly convex about the origin. Band tops and bottoms
        // are corrected afterwards by fixBand.
        if (n.dot(centre) < 0f) {
            n.negate();
        }
        out.add(new Face(at, n, tone, gold));
    }

    /**
     * Builds the eight-sided gem (table, crown, girdle, pavilion and culet),
     * the gold band around its girdle, the claws above and below the band,
     * and the positions of the eight beads.
     */
    private static void build() {
        final float half = (float) (Math.PI / 8.0);
        // Rings: table, crown, girdle, pavilion.
        Vector3f[] table = new Vector3f[8];
        Vector3f[] crown = new Vector3f[8];
        Vector3f[] girdle = new Vector3f[8];
        Vector3f[] pav = new Vector3f[8];
        for (int k = 0; k < 8; k++) {
            table[k] = ringPoint(0, k, 0.40f, 0.66f, 0f);
            crown[k] = ringPoint(1, k, 0.76f, 0.42f, half);
            girdle[k] = ringPoint(2, k, 1.00f, 0.00f, 0f);
            pav[k] = ringPoint(3, k, 0.62f, -0.52f, half);
        }
        Vector3f top = new Vector3f(0.02f, 0.70f, -0.01f);
        Vector3f culet = new Vector3f(0.03f, -1.08f, 0.02f);

        for (int k = 0; k < 8; k++) {
            // These are the next and previous corners with wrap-around: k = 7 gives n = 0, and k =
            // 0 gives p = 7.
            int n = (k + 1) & 7, p = (k + 7) & 7;
            // Table and table-to-crown facets.
            tri(GEM, table[k], table[n], top, 0f, 0f, 0f, false);
            tri(GEM, table[k], table[n], crown[k], 0f, 0f, 0.45f, false);
            // Crown down to the girdle.
            tri(GEM, crown[p], table[k], crown[k], 0.45f, 0f, 0.45f, false);
            tri(GEM, crown[p], crown[k], girdle[k], 0.45f, 0.45f, 1f, false);
            tri(GEM, crown[k], girdle[n], girdle[k], 0.45f, 1f, 1f, false);
            // Girdle down to the pavilion.
            tri(GEM, girdle[k], girdle[n], pav[k], 1f, 1f, 2f, false);
            tri(GEM, pav[p], pav[k], girdle[k], 2f, 2f, 1f, false);
            // Pavilion to the culet.
            tri(GEM, pav[k], pav[n], culet, 2f, 2f, 3f, false);
        }

        // --- the band: 16 segments around the girdle ---
        final int segments = 16;
        for (int s = 0; s < segments; s++) {
            Vector3f[] o0 = band(s, segments, 1.07f);
            // For s = 15 this is s = 16, an angle of 2π, which closes the ring on segment 0.
            Vector3f[] o1 = band(s + 1, segments, 1.07f);
            Vector3f[] i0 = band(s, segments, 0.97f);
            Vector3f[] i1 = band(s + 1, segments, 0.97f);
            // Three quads per segment: outer side, top and bottom.
            quad(SETTING, new Vector3f[]{o0[0], o1[0], o1[1], o0[1]}, new float[]{0, 0, 0, 0}, true);
            quad(SETTING, new Vector3f[]{i0[1], o0[1], o1[1], i1[1]}, new float[]{0, 0, 0, 0}, true);
            quad(SETTING, new Vector3f[]{i0[0], i1[0], o1[0], o0[0]}, new float[]{0, 0, 0, 0}, true);
        }
        // This must run after the band quads and before the claws are added: it rewrites every
        // face in SETTING so far, and a claw face whose corners average above 0.07 would otherwise
        // be forced to point straight up.
        fixBand();

        // --- four claw pairs, one reaching up over the crown, one down ---
        for (int c = 0; c < 4; c++) {
            // Odd k plus half a step puts the claws at 3/16, 7/16, 11/16 and 15/16 of a turn.
            int k = c * 2 + 1;
            double a = Math.PI * 2.0 * k / 8.0 + half;
            claw(a, new float[][]{{1.07f, 0.07f}, {0.82f, 0.46f}, {0.60f, 0.60f}});
            claw(a, new float[][]{{1.07f, -0.07f}, {0.90f, -0.36f}, {0.60f, -0.58f}});
        }

        // --- bead positions, evenly spaced just outside the band ---
        for (int k = 0; k < 8; k++) {
            double a = Math.PI * 2.0 * k / 8.0;
            BEADS[k] = new Vector3f((float) Math.cos(a) * 1.13f, 0f,
                    (float) Math.sin(a) * 1.13f * 0.9f);
        }
    }

    /** The lower and upper points of band segment s at radius r. */
    private static Vector3f[] band(int s, int segments, float r) {
        double a = Math.PI * 2.0 * s / segments;
        float x = (float) Math.cos(a) * r;
        float z = (float) Math.sin(a) * r * 0.9f;
        return new Vector3f[]{new Vector3f(x, -0.075f, z), new Vector3f(x, 0.075f, z)};
    }

    /** Band faces are flat enough to decide outright: tops point up,
     *  bottoms point down, sides keep their computed normal. */
    private static void fixBand() {
        for (int i = 0; i < SETTING.size(); i++) {
            Face f = SETTING.get(i);
            float y = 0f;
            for (Vector3f v : f.at()) {
                y += v.y();
            }
            y /= f.at().length;
            Vector3f n = new Vector3f(f.normal());
            // The threshold sits just under the band's half-height of 0.075. Top and bottom faces
            // average ±0.075, while outer sides average 0 and keep their normal.
            if (y > 0.07f) {
                n.set(0, 1, 0);
            } else if (y < -0.07f) {
                n.set(0, -1, 0);
            }
            SETTING.set(i, new Face(f.at(), n, f.tone(), true));
        }
    }

    /** One claw: a strip swept along {@code path} (radius, height pairs) at
     *  angle {@code a}, with an outer face and two side faces per step. */
    private static void claw(double a, float[][] path) {
        final float w = 0.065f;   // half-width on the tangent axis
        final float lift = 0.035f; // radial thickness of the claw
        // This is the tangent at angle a, with the same 0.9 z-squash, scaled to the half-width w.
        Vector3f side = new Vector3f((float) -Math.sin(a), 0f,
                (float) Math.cos(a) * 0.9f).normalize().mul(w);
        // A path of n points gives n − 1 steps; the three-point paths here give two steps of three
        // quads each.
        for (int i = 0; i + 1 < path.length; i++) {
            Vector3f a0 = clawPoint(a, path[i][0] + lift, path[i][1]);
            Vector3f a1 = clawPoint(a, path[i + 1][0] + lift, path[i + 1][1]);
            Vector3f b0 = clawPoint(a, path[i][0], path[i][1]);
            Vector3f b1 = clawPoint(a, path[i + 1][0], path[i + 1][1]);
            quad(SETTING, new Vector3f[]{new Vector3f(a0).sub(side), new Vector3f(a0).add(side),
                    new Vector3f(a1).add(side), new Vector3f(a1).sub(side)}, new float[]{0, 0, 0, 0}, true);
            quad(SETTING, new Vector3f[]{new Vector3f(a0).add(side), new Vector3f(b0).add(side),
                    new Vector3f(b1).add(side), new Vector3f(a1).add(side)}, new float[]{0, 0, 0, 0}, true);
            quad(SETTING, new Vector3f[]{new Vector3f(a0).sub(side), new Vector3f(a1).sub(side),
                    new Vector3f(b1).sub(side), new Vector3f(b0).sub(side)}, new float[]{0, 0, 0, 0}, true);
        }
    }

    private static Vector3f clawPoint(double a, float r, float y) {
        return new Vector3f((float) Math.cos(a) * r, y, (float) Math.sin(a) * r * 0.9f);
    }

    // ==================================================================
    // Rendering
    // ==================================================================

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        int left = PhilosophersStoneItem.imprints(stack);
        boolean alive = left > 0;

        // Using this stack speeds up the heartbeat and brightens the glow.
        Minecraft mc = Minecraft.m_91087_();
        // Ticks divided by 20 give seconds. The count is wrapped at 24000 first so the float keeps
        // sub-tick precision, at the cost of one jump in the animation when it wraps. With no
        // level the clock stands at 0.
        float seconds = mc.f_91073_ == null ? 0f
                : (mc.f_91073_.m_46467_() % 24000L + mc.m_91296_()) / 20f;

        float release = 0f;
        // The stack is compared by identity, so only the exact stack being used speeds up, not a
        // copy of it.
        if (mc.f_91074_ != null && mc.f_91074_.m_6117_() && mc.f_91074_.m_21211_() == stack) {
            // A use is taken to last 24 ticks: 24 ticks left gives 0, 12 gives 0.5, and 0 gives 1.
            // The clamp below covers counts outside that range.
            release = 1f - mc.f_91074_.m_21212_() / 24f;
        }
        release = Math.max(0f, Math.min(1f, release));

        // Strength from imprints; tempo from imprints and the use progress —
        // fewer imprints beat slower, a completed use beats fastest.
        float strength = alive ? 0.35f + 0.65f * left / 7f : 0f;
        // For example, 7 imprints at rest give 1.25 s and 1 imprint gives 1.79 s. A completed use
        // takes 0.55 s off, so 7 imprints give 0.70 s.
        float period = 1.25f + 0.09f * (7 - left) - 0.55f * release;
        float beat = alive ? heartbeat(seconds, period) * strength : 0f;
        // Brightness rises with the beat and with the use progress.
        float glow = alive ? 0.62f + 0.38f * beat + 0.45f * release : 0f;

        pose.m_85836_();
        pose.m_252880_(0.5f, 0.5f, 0.5f);
        if (context == ItemDisplayContext.GROUND) {
            // On the ground: bob up and down and turn slowly.
            pose.m_252880_(0f, 0.08f * (float) Math.sin(seconds * 1.7f), 0f);
            pose.m_252781_(Axis.f_252436_.m_252977_(seconds * 40f));
        }
        // Scaling comes after the bob, so the bob is measured in blocks rather than model units.
        pose.m_85841_(SIZE, SIZE, SIZE);
        PoseStack.Pose at = pose.m_85850_();

        VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(FACETS));

        // --- the gem: fullbright while alive, split along CRACK when spent ---
        int gemLight = alive ? FULLBRIGHT : light;
        for (Face f : GEM) {
            // Faces whose average corner lies on CRACK's positive side move 0.16 model units along
            // it, which is 0.024 blocks after SIZE.
            boolean split = !alive && centreDot(f, CRACK) > 0f;
            // This is computed outside the lambda and applied whether alive or spent.
            float cut = facet(f);   // the cuts hold, even in the dark
            emit(solid, at, f, split ? CRACK : null, 0.16f, gemLight, overlay,
                    tone -> {
                        float[] c = gemColour(tone, alive, glow);
                        return new float[]{Math.min(1f, c[0] * cut),
                                Math.min(1f, c[1] * cut), Math.min(1f, c[2] * cut)};
                    });
        }

        // --- the setting: bright gold while alive, dull when spent ---
        for (Face f : SETTING) {
            emit(solid, at, f, null, 0f, light, overlay, tone -> alive
                    ? new float[]{0.96f, 0.74f, 0.33f}
                    : new float[]{0.50f, 0.40f, 0.24f});
        }

        // --- the beads: one lit bead per remaining imprint; the last
        //     position is the clasp ---
        for (int k = 0; k < BEADS.length; k++) {
            boolean clasp = k == BEADS.length - 1;
            // The clasp is never lit. With 3 imprints, indices 0 to 2 light; with 7 or more, all
            // seven do.
            boolean lit = !clasp && k < left;
            float[] colour = clasp
                    ? (alive ? new float[]{0.96f, 0.74f, 0.33f} : new float[]{0.50f, 0.40f, 0.24f})
                    : (lit ? new float[]{1f, 0.50f + 0.18f * beat, 0.24f}
                           : new float[]{0.13f, 0.10f, 0.10f});
            bead(solid, at, BEADS[k], clasp ? 0.075f : 0.085f,
                    colour, lit ? FULLBRIGHT : light, overlay, clasp);
        }

        // --- the glow: two enlarged translucent shells around the gem, plus
        //     a bloom everywhere except in the GUI ---
        if (alive) {
            VertexConsumer shell = buffers.m_6299_(InkwrightRenderTypes.aura(AuraShell.SKIN));
            float[] grow = {1.10f, 1.24f};
            float[] alpha = {0.20f, 0.09f};
            for (int s = 0; s < grow.length; s++) {
                // Each shell gets its own push and pop, so the 1.10 and 1.24 scales do not
                // compound.
                pose.m_85836_();
                pose.m_85841_(grow[s], grow[s], grow[s]);
                PoseStack.Pose sp = pose.m_85850_();
                // For example, at glow 1 and strength 1 the shells use alpha 0.20 and 0.09.
                float a = alpha[s] * glow * strength;
                for (Face f : GEM) {
                    emitFlat(shell, sp, f, 1f, 0.22f, 0.12f, a, overlay);
                }
                pose.m_85849_();
            }
            if (context != ItemDisplayContext.GUI) {
                AuraShell.bloom(pose, buffers, 0.75f * glow * strength,
                        1.9f, 1.6f, 1f, 0.28f, 0.14f);
            }
        }

        // This pops the push made at the start of the method.
        pose.m_85849_();
    }

    /** Heartbeat curve over one {@code period}: a strong beat at the start,
     *  a weaker one 0.3 s later, and the next cycle's beat blended in near
     *  the end so the curve does not jump at the cycle boundary. */
    private static float heartbeat(float seconds, float period) {
        // p lies in [0, period). At p = 0 the strong beat is 1 and the others are near 0, so the
        // result is 1.
        float p = seconds % period;
        float lub = (float) Math.exp(-Math.pow(p / 0.085f, 2));
        float dub = 0.6f * (float) Math.exp(-Math.pow((p - 0.30f) / 0.09f, 2));
        float wrap = (float) Math.exp(-Math.pow((p - period) / 0.085f, 2));
        return Math.min(1f, lub + dub + wrap);
    }

    /** Tone → colour: ember reds while alive, dark grey-brown when spent.
     *  @param glow brightness multiplier applied to the alive colours. */
    private static float[] gemColour(float tone, boolean alive, float glow) {
        if (!alive) {
            // Keep slight value differences by tone so the facets still read.
            float d = tone >= 2f ? 0.13f : 0.20f - 0.03f * tone;
            return new float[]{d * 1.25f, d * 0.92f, d * 0.88f};
        }
        final float[] ember = {1.00f, 0.46f, 0.24f};  // tone 0
        final float[] red = {0.86f, 0.11f, 0.10f};  // tone 1
        final float[] blood = {0.50f, 0.035f, 0.06f};  // tone 2 — deep carmine
        final float[] pool = {0.95f, 0.30f, 0.14f};  // culet
        float[] c;
        // The crown tone 0.45 mixes 45% of the way from ember to red.
        if (tone <= 1f) {
            c = mix(ember, red, tone);
        } else if (tone <= 2f) {
            c = mix(red, blood, tone - 1f);
        } else {
            c = pool;
        }
        return new float[]{Math.min(1f, c[0] * glow), Math.min(1f, c[1] * glow),
                Math.min(1f, c[2] * glow)};
    }

    private static float[] mix(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t};
    }

    /** Per-face brightness (0.62–1.5) from the key light: a diffuse term
     *  plus a small highlight. */
    private static float facet(Face f) {
        float d = f.normal().dot(KEY);
        float spec = (float) Math.pow(Math.max(0f, d), 8f);
        // 0.10 × 4 makes the highlight worth 0.4. For example, d = 1 gives 1.5, d ≤ 0 gives 0.62,
        // and d = 0.5 gives about 0.86.
        return 0.62f + 0.48f * Math.max(0f, d) + 0.10f * spec * 4f;
    }

    private static float centreDot(Face f, Vector3f n) {
        float d = 0f;
        for (Vector3f v : f.at()) {
            d += v.dot(n);
        }
        return d / f.at().length;
    }

    // ==================================================================
    // Emission
    // ==================================================================

    /** Maps a corner's tone to an RGB colour. */
    private interface Tone {
        float[] colour(float tone);
    }

    /** Emits a face with per-corner colours from {@code tone}. Gold faces map
     *  U around the vertical axis and V by height; gem faces map by x and z.
     *  {@code shift}, if set, moves the whole face by {@code by} along it. */
    private static void emit(VertexConsumer out, PoseStack.Pose at, Face f, Vector3f shift,
                             float by, int light, int overlay, Tone tone) {
        Vector3f n = f.normal();
        for (int i = 0; i < 4; i++) {
            Vector3f v = f.at()[i];
            float x = v.x(), y = v.y(), z = v.z();
            if (shift != null) {
                x += shift.x() * by;
                y += shift.y() * by;
                z += shift.z() * by;
            }
            float[] c = tone.colour(f.tone()[i]);
            // Gold U spans 0.52–0.98 and gem U about 0.04–0.46, so the two use separate halves of
            // the texture. Shifted coordinates are used, so split faces carry their texture with
            // them.
            float u = f.gold()
                    ? 0.52f + 0.46f * (0.5f + 0.5f * (float) Math.atan2(z, x) / (float) Math.PI)
                    : 0.02f + 0.46f * (0.5f + 0.45f * x);
            // Gem z stays within about ±0.9, giving V of roughly 0.1–0.9.
            float w = f.gold() ? 0.5f + 0.45f * y : 0.5f + 0.45f * z;
            out.m_252986_(at.m_252922_(), x, y, z)
                    .m_85950_(c[0], c[1], c[2], 1f)
                    .m_7421_(u, w)
                    .m_86008_(overlay)
                    .m_85969_(light)
                    .m_252939_(at.m_252943_(), n.x(), n.y(), n.z())
                    .m_5752_();
        }
    }

    /** Emits a face in one flat colour and alpha at full brightness, with a
     *  single UV point; used for the glow shells. */
    private static void emitFlat(VertexConsumer out, PoseStack.Pose at, Face f,
                                 float r, float g, float b, float a, int overlay) {
        Vector3f n = f.normal();
        for (int i = 0; i < 4; i++) {
            Vector3f v = f.at()[i];
            out.m_252986_(at.m_252922_(), v.x(), v.y(), v.z())
                    .m_85950_(r, g, b, a)
                    .m_7421_(0.5f, 0.5f)
                    .m_86008_(overlay)
                    .m_85969_(FULLBRIGHT)
                    .m_252939_(at.m_252943_(), n.x(), n.y(), n.z())
                    .m_5752_();
        }
    }

    /** A bead: an eight-faced double pyramid around {@code c}, with its long
     *  tip pointing outward from the centre and a short tip pointing back. */
    private static void bead(VertexConsumer out, PoseStack.Pose at, Vector3f c, float size,
                             float[] colour, int light, int overlay, boolean clasp) {
        float radial = size * (clasp ? 0.9f : 1.15f);  // beads reach further out, the clasp stands taller
        float tall = size * (clasp ? 1.4f : 1.1f);
        // c is never the origin, since beads sit 1.13 out with y = 0, so this normalize is defined
        // and side is horizontal.
        Vector3f out1 = new Vector3f(c).normalize();
        Vector3f side = new Vector3f(-out1.z(), 0f, out1.x());
        Vector3f[] ring = {
                new Vector3f(c).add(new Vector3f(side).mul(size)),
                new Vector3f(c).add(new Vector3f(0, tall, 0)),
                new Vector3f(c).sub(new Vector3f(side).mul(size)),
                new Vector3f(c).sub(new Vector3f(0, tall, 0)),
        };
        Vector3f tip = new Vector3f(c).add(new Vector3f(out1).mul(radial));
        Vector3f back = new Vector3f(c).sub(new Vector3f(out1).mul(radial * 0.4f));
        List<Face> faces = new ArrayList<>(8);
        for (int i = 0; i < 4; i++) {
            Vector3f a = ring[i], b = ring[(i + 1) & 3];
            faceAround(faces, c, a, b, tip);
            // The order is swapped for the back tip; faceAround sets the final normal direction
            // either way.
            faceAround(faces, c, b, a, back);
        }
        for (Face f : faces) {
            // Tone is ignored here; every corner gets the same bead colour.
            emit(out, at, f, null, 0f, light, overlay, t -> colour);
        }
    }

    private static void faceAround(List<Face> out, Vector3f centre, Vector3f a, Vector3f b, Vector3f c) {
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
        // This threshold is smaller than in quad because bead faces are far smaller than gem
        // faces.
        if (n.lengthSquared() < 1e-12f) {
            n.set(0, 1, 0);
        }
        n.normalize();
        // Orientation is tested against the bead's own centre, not the origin, because a bead sits
        // 1.13 out; the origin test used in quad would misjudge faces on the bead's inner side.
        Vector3f mid = new Vector3f(a).add(b).add(c).div(3f).sub(centre);
        if (n.dot(mid) < 0f) {
            n.negate();
        }
        out.add(new Face(new Vector3f[]{a, b, c, c}, n, new float[]{0, 0, 0, 0}, true));
    }
}
