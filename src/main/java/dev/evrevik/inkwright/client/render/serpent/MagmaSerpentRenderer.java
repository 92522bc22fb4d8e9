/*
 * Draws the serpent each frame from a SerpentDrawn ring set built out of the entity's spine
 * layout. The rings are split into chunks of sixteen, each frustum-culled and given 32, 16 or 8
 * segments by camera distance. Chunk vertices are then built into shared arrays and written either
 * through the BulkEntity indexed writer or quad by quad. The head is posed clear of stone before
 * it is emitted, the crest is laid only over near chunks, and breath shells and the aim ring go to
 * one additive buffer. The cull check must run before the draw so the stored frustum is current,
 * and the scratch arrays are reused for every entity this renderer draws.
 */
package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.mob.ForgedMobModel;
import dev.evrevik.inkwright.client.render.BulkEntity;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.entity.serpent.MagmaSerpent;
import dev.evrevik.inkwright.common.entity.serpent.SerpentCinema;
import dev.evrevik.inkwright.common.entity.serpent.SerpentDrawn;
import dev.evrevik.inkwright.common.entity.serpent.SerpentSpine;
import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.mob.MobLibrary;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Draws the Magma Serpent: a ring mesh along the spine, a crest over it, and a hinged head at
 * the front, plus the breath and aim effects.
 */
public class MagmaSerpentRenderer extends EntityRenderer<MagmaSerpent> {

    // Plain white texture for the additive effect shells.
    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");
    /** Divides the fire tint so it maps into the 0-1 alpha channel. */
    private static final float HEADROOM = 1.2625f;
    /** Rings per culling / level-of-detail chunk. */
    private static final int CHUNK = 16;
    /** Chunks closer than this get full resolution. */
    private static final double NEAR = 64.0;
    /** Chunks closer than this get half resolution. */
    private static final double MID = 160.0;
    /** Only chunks closer than this carry the crest. */
    private static final double CREST_NEAR = 40.0;
    /** How far the tail's tip reaches past the last ring. */
    private static final double TIP = 1.6;

    /**
     * Reused for every flame shell in breath and handed to SerpentFire.ring; breath calls wear()
     * with the flame definition before each render, so no earlier state carries over.
     */
    private final ForgedMobModel model = new ForgedMobModel();
    /** Last frame's roll per entity, fed back as a hint to the next layout. */
    private final Int2DoubleOpenHashMap rolls = new Int2DoubleOpenHashMap();
    /** The last frustum handed to the cull check; reused for per-chunk culling. */
    private Frustum frustum;

    /**
     * Body vertex scratch: vx and vn hold three floats per vertex, vuv two and vlight one. A
     * vertex sits at a chunk's base plus ring*(segs+1)+meridian, and ensure sizes all four arrays
     * together.
     */
    private float[] vx = new float[0], vn = new float[0], vuv = new float[0];
    private int[] vlight = new int[0];
    /**
     * Shared outputs for the JOML transforms. capVertex reads nrm exactly as tailCap left it, so
     * each cap normal must be set before its four capVertex calls.
     */
    private final Vector3f point = new Vector3f();
    private final Vector3f nrm = new Vector3f();
    /**
     * One writer used twice per frame: begun and flushed for the body, then again for the crest.
     */
    private final BulkEntity bulk = new BulkEntity();

    public MagmaSerpentRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No default shadow.
        f_114477_ = 0f;
    }

    @Override
    public ResourceLocation m_5478_(MagmaSerpent entity) {
        return SerpentAssets.BODY_ROCK;
    }

    /**
     * Keeps the frustum for the per-chunk culling in the draw, and skips entities without a
     * spire.
     */
    @Override
    public boolean m_5523_(MagmaSerpent entity, Frustum frustum,
            double camX, double camY, double camZ) {
        // Stored for draw. If this check has not run, frustum stays null and draw then treats
        // every chunk and the head as visible.
        this.frustum = frustum;
        // An entity without a spire is never passed to draw by this check, but draw still tests
        // the spire again itself.
        return entity.spire() != null && super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** Logs the render's cost every {@link #TIMED} frames while filming is on. */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counters for the filming log. The 400-frame totals are divided by TIMED to give per-frame
     * means.
     */
    private static final int TIMED = 400;
    private long timedNanos;
    private long timedMost;
    private int timedFrames;

    @Override
    public void m_7392_(MagmaSerpent entity, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        long t0 = MagmaSerpent.FILMED ? System.nanoTime() : 0L;
        draw(entity, yaw, partial, pose, buffers, light);
        if (MagmaSerpent.FILMED) {
            long took = System.nanoTime() - t0;
            timedNanos += took;
            timedMost = Math.max(timedMost, took);
            // On the 400th counted frame each stage logs stages[k]/1e6/400 ms. For example,
            // 800,000,000 ns summed over the window logs 2.00. Every counter is then zeroed, so
            // each log line covers a fresh window.
            if (++timedFrames == TIMED) {
                StringBuilder parts = new StringBuilder();
                // The order matches the lap indexes in draw: 0 after SerpentDrawn.of, 1 after the
                // body, 2 after the head buffer is fetched, 3 after clearHead, 4 after emitHead, 5
                // after the crest buffer is fetched, and 6 after emitCrest. When the head is
                // culled, the time since lap 1 all falls into stage 5.
                String[] names = {"spine", "body", "draw body", "head pose",
                        "head", "draw head", "crest"};
                for (int k = 0; k < names.length; k++) {
                    parts.append(String.format(" %s %.2f", names[k],
                            stages[k] / 1e6 / TIMED));
                    stages[k] = 0;
                }
                LOGGER.info("SERPENT_RENDER mean {} ms, most {} ms over {} frames"
                        + " (building the rings, writing the vertices and handing the body's"
                        + " and head's batches to the GPU; the crest's is drawn with the rest"
                        + " of the frame's):{}",
                        String.format("%.2f", timedNanos / 1e6 / TIMED),
                        String.format("%.2f", timedMost / 1e6),
                        TIMED, parts);
                timedNanos = 0;
                timedMost = 0;
                timedFrames = 0;
            }
        }
    }

    /**
     * One nanosecond total per stage, indexed like the names array in the render method.
     */
    private final long[] stages = new long[7];

    /** Mark a stage boundary; the time since the last one is added to the stage while filming. */
    private long lap(int k, long since) {
        // The timestamp is returned even when filming is off, so the clock chain in draw stays
        // valid whenever filming is switched on.
        long now = System.nanoTime();
        if (MagmaSerpent.FILMED) {
            stages[k] += now - since;
        }
        return now;
    }

    private void draw(MagmaSerpent entity, float yaw, float partial,
            PoseStack pose, MultiBufferSource buffers, int light) {
        // If any of these is missing the method returns before the super call, so nothing at all
        // is drawn for the entity this frame.
        SerpentAssets.Model look = SerpentAssets.model();
        SerpentSpine.Layout layout = entity.layoutAt(partial);
        SerpentSpine.Spire sp = entity.spire();
        if (look == null || layout == null || sp == null) {
            return;
        }

        // A positive f_20919_ counts as dying. It turns off squeeze, the attack effects and the
        // tail cap, and it enables the chunk vanishing below.
        boolean dying = entity.f_20919_ > 0;
        // Late in the death fall the body is no longer drawn; only the base renderer runs.
        double fall = entity.fallTime(partial);
        if (dying && fall >= 176.0) {
            super.m_7392_(entity, yaw, partial, pose, buffers, light);
            return;
        }

        // Every body and crest vertex is stored relative to this origin, so the pose matrix
        // carries the offset and the float vertex values stay small.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partial, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partial, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partial, entity.f_19856_, entity.m_20189_()));
        // Facing from the interpolated pitch and yaw.
        Vec3 forward = Vec3.m_82498_(
                Mth.m_14179_(partial, entity.f_19860_, entity.m_146909_()),
                Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_()));
        float heat = entity.heat(partial);
        float time = entity.f_19797_ + partial;

        // Heat 0 gives tint 0.25 and heat 1 gives 1.0, which makes fire 1.0/1.2625 ≈ 0.79. Fire
        // reaches 1 only once tint passes 1.2625, at heat 1.35.
        float tint = Mth.m_14036_(0.25f + 0.75f * heat, 0.2f, 1.4f);
        float fire = Math.min(1f, tint / HEADROOM);
        int overlay = OverlayTexture.m_118093_(OverlayTexture.m_118088_(0f),
                OverlayTexture.m_118096_(entity.f_20916_ > 6));

        // Squeeze ramps in and out over eight ticks during the eruption and part of the intro.
        float squeeze = 0f;
        if (!dying && entity.clientState == MagmaSerpent.State.ERUPT) {
            // e counts ticks in the state. With e=4 squeeze is 0.5*1 = 0.5, it is 1 from e=8 to
            // 32, 0.5 at e=36, and 0 from e=40 on.
            float e = entity.f_19797_ - entity.stateSince + partial;
            squeeze = Mth.m_14036_(e / 8f, 0f, 1f)
                    * Mth.m_14036_((40f - e) / 8f, 0f, 1f);
        } else if (!dying && entity.clientState == MagmaSerpent.State.INTRO) {
            float span = 44f;
            // The intro ramp starts 96 ticks into the state. Squeeze is full from tick 104 to 132
            // and back to 0 at tick 140, since span 44 closes it.
            float e = entity.f_19797_ - entity.stateSince + partial - 96f;
            squeeze = Mth.m_14036_(e / 8f, 0f, 1f)
                    * Mth.m_14036_((span - e) / 8f, 0f, 1f);
        }

        // Last frame's roll for this entity.
        double hint = rolls.getOrDefault(entity.m_19879_(), 0.0);

        // The stage clock starts here. Each lap call adds the elapsed time to one stage and
        // returns a new start point.
        long clock = System.nanoTime();
            // Produces the per-ring arrays that every later step reads: centres, arc length,
            // radius, the u/s/t frames, texture v, join weight and the new roll.
            SerpentDrawn d = SerpentDrawn.of(layout, entity.turn(partial), origin,
                    forward, look.cut, squeeze, time, hint, entity.openSite());
        clock = lap(0, clock);

        // Rolls are keyed by entity id. Once more than 16 entries exist the whole map is cleared,
        // so each entity's next layout then starts from a hint of 0.0.
        rolls.put(entity.m_19879_(), d.roll);
        if (rolls.size() > 16) {
            rolls.clear();
        }

        // The camera position, used only for the distance that chooses each chunk's detail and
        // crest flag.
        Vec3 cam = this.f_114476_.f_114358_.m_90583_();

        // While dying, the part of the body up to goneArc along its length is not drawn.
        int chunks = (d.n - 1 + CHUNK - 1) / CHUNK;
        // chunks = ceil((n-1)/16). With n=40 there are 39 spans, so three chunks cover rings 0–16,
        // 16–32 and 32–39, and neighbours share their boundary ring. A segs value of 0 marks a
        // chunk that is skipped.
        int[] segs = new int[chunks];
        int[] step = new int[chunks];
        boolean[] near = new boolean[chunks];
        // goneArc is the fraction from SerpentCinema.gone times the total arc d.arc[n-1]. While
        // alive it is -1, so the test below never passes. Arc grows from ring 0, the rear, so the
        // body disappears from the tail forward.
        double goneArc = dying ? SerpentCinema.gone(fall, 118) * d.arc[d.n - 1]
                : -1;
        for (int c = 0; c < chunks; c++) {
            int a = c * CHUNK;
            int b = Math.min(d.n - 1, a + CHUNK);
            // The whole chunk is dropped only once its last ring lies within goneArc, so the
            // vanishing edge advances sixteen rings at a time.
            if (goneArc > 0 && d.arc[b] <= goneArc) {
                segs[c] = 0;
                continue;
            }
            // The chunk's box: its ring centres, grown by the largest radius.
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            double grow = 0;
            for (int i = a; i <= b; i++) {
                minX = Math.min(minX, d.px[i]); minY = Math.min(minY, d.py[i]); minZ = Math.min(minZ, d.pz[i]);
                maxX = Math.max(maxX, d.px[i]); maxY = Math.max(maxY, d.py[i]); maxZ = Math.max(maxZ, d.pz[i]);
                grow = Math.max(grow, d.radius[i]);
            }
            // The box is padded to 1.7 times the chunk's largest radius on every side. A largest
            // radius of 2 pads it by 3.4 blocks.
            grow *= 1.7;
            AABB box = new AABB(minX - grow, minY - grow, minZ - grow,
                    maxX + grow, maxY + grow, maxZ + grow);
            // A null frustum culls nothing.
            if (frustum != null && !frustum.m_113029_(box)) {
                segs[c] = 0;
                continue;
            }
            // The distance is measured to the padded box, not to the ring centres, so a camera
            // inside the box gets full detail.
            double dist = Math.sqrt(box.m_272282_(cam));
            // Anything under 40 is also under NEAR, so chunks that carry the crest are always full
            // resolution.
            near[c] = dist < CREST_NEAR;
            // Each level pairs meridians with ring stride: 32 around on every ring, 16 on every
            // second ring, 8 on every fourth. A chunk 100 blocks away draws rings a, a+2, … plus
            // b, with 16 segments.
            if (dist < NEAR) {
                segs[c] = 32; step[c] = 1;
            } else if (dist < MID) {
                segs[c] = 16; step[c] = 2;
            } else {
                segs[c] = 8; step[c] = 4;
            }
        }

        // Light is computed for every ring, culled or not, because the crest and buildChunk index
        // it by absolute ring number.
        int[] lightAt = ringLight(entity, d, light);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();

        // THE BODY.
        VertexConsumer rock = buffers.m_6299_(SerpentRenderTypes.skin(
                SerpentAssets.BODY_ROCK, SerpentAssets.BODY_FIRE, true));
        // Vertex base and ring count of every drawn chunk; the buffers grow to fit and are
        // never shrunk.
        int[] base = new int[chunks];
        int[] rings = new int[chunks];
        // The first pass only counts vertices, at rings × (segs+1) per drawn chunk. A full chunk
        // of 17 rings at 32 segments takes 561. The disjoint bases stop one chunk's build from
        // overwriting another's.
        int total = 0;
        for (int c = 0; c < chunks; c++) {
            if (segs[c] == 0) {
                continue;
            }
            base[c] = total;
            // chunkRings is deterministic, so the call in the second loop returns the same ring
            // list this count was made from.
            rings[c] = chunkRings(d, c, step[c]).length;
            total += rings[c] * (segs[c] + 1);
        }
        // This must come before any buildChunk call, since the arrays may be replaced here and
        // lose their contents.
        ensure(total);
        // Decides the write path for the whole body. On the bulk path the same consumer is later
        // cast to BufferBuilder for the flush.
        boolean bulkRock = BulkEntity.takes(rock);
        if (bulkRock) {
            // Sized to the total so the absolute vertex numbers base+q used by bulkChunk all fit.
            bulk.begin(total);
        }
            for (int c = 0; c < chunks; c++) {
                if (segs[c] == 0) {
                    continue;
                }
                int[] idx = chunkRings(d, c, step[c]);
                // Coarser neighbours' segment counts, so the seams can be welded.
                int prevSegs = c > 0 ? segs[c - 1] : 0;
                int nextSegs = c + 1 < chunks ? segs[c + 1] : 0;
                // Each chunk is built and written before the next one, because emitChunk's tpos
                // scratch holds only one chunk at a time.
                buildChunk(d, look, origin, idx, segs[c], base[c], lightAt, prevSegs, nextSegs);
                if (bulkRock) {
                    bulkChunk(m, nm, idx.length, segs[c], base[c], fire, overlay);
                } else {
                    emitChunk(rock, m, nm, idx.length, segs[c], base[c], fire, overlay);
                }
            }
        if (bulkRock) {
            // Flushed once, after every chunk has been put.
            bulk.flush((BufferBuilder) rock);
        }
            // No tail cap once the dying body has started to vanish.
            if (!(goneArc > 0)) {
                // The cap goes straight to rock through its own vertex calls, even on the bulk
                // path after the flush. It takes ring 0's light.
                tailCap(rock, m, nm, d, look, origin, lightAt[0], overlay, fire);
            }
        clock = lap(1, clock);

        // THE HEAD, culled against a sphere around the origin.
        double reach = headReach(look);
        // The head's bounding sphere is tested as a cube of side 2*reach around the origin. A null
        // frustum keeps the head.
        if (frustum == null || frustum.m_113029_(new AABB(
                origin.f_82479_ - reach, origin.f_82480_ - reach, origin.f_82481_ - reach,
                origin.f_82479_ + reach, origin.f_82480_ + reach, origin.f_82481_ + reach))) {
        VertexConsumer headRock = buffers.m_6299_(SerpentRenderTypes.skin(
                SerpentAssets.HEAD_ROCK, SerpentAssets.HEAD_FIRE, false));
        clock = lap(2, clock);
        // clearHead leaves the posed result in the shared head, and emitHead reads it, so this
        // order is required.
        clearHead(look, sp, origin, forward, entity.mouth(partial), entity.openSite());
        clock = lap(3, clock);
        emitHead(headRock, pose, forward, look, fire, light, overlay);
        clock = lap(4, clock);
        }

        // THE CREST.
        VertexConsumer crest = buffers.m_6299_(SerpentRenderTypes.plain(SerpentAssets.CREST));
        // Fetching the crest buffer is timed as stage 5, which the log labels as handing over the
        // head's batch.
        clock = lap(5, clock);
        emitCrest(crest, m, nm, d, look, origin, segs, near, lightAt, overlay);
        lap(6, clock);

        // The aim ring and breath shells, unless a VFX already covers them.
        MagmaSerpent.State state = entity.clientState;
        // Ticks since the current state began, including the partial tick. It is shared by the
        // lock test and the ring's pulse.
        float age = entity.f_19797_ - entity.stateSince + partial;
        // The aim ring shows in WINDUP, LUNGE, RAISE or SLAM, unless SerpentVfx already covers
        // this entity under the locked or following key.
        boolean aiming = !dying && (state == MagmaSerpent.State.WINDUP
                    || state == MagmaSerpent.State.LUNGE
                    || state == MagmaSerpent.State.RAISE || state == MagmaSerpent.State.SLAM)
                && !SerpentVfx.covers(entity.m_19879_(),
                        SerpentVfx.locked(state, age) ? "magma_aim_locked" : "magma_aim_follow");
        boolean breathing = !dying && (state == MagmaSerpent.State.BREATH
                || state == MagmaSerpent.State.SPEW)
                && !SerpentVfx.covers(entity.m_19879_(), "magma_breath");
        // The additive buffer is requested only when at least one effect will write to it.
        if (breathing || aiming) {
            VertexConsumer halo = buffers.m_6299_(
                    InkwrightRenderTypes.additiveEntity(WHITE));
            if (breathing) {
                breath(entity, partial, pose, forward, halo);
            }
            if (aiming) {
                aimRing(entity, state, age, time, pose, origin, halo);
            }
        }
        // This runs on every path that draws, and on its own late in the death fall.
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    /**
     * The rings a chunk draws: every {@code step}-th one from its start, plus the chunk's own
     * final ring.
     */
    private int[] chunkRings(SerpentDrawn d, int c, int step) {
        // For example, c=2, n=40 and step 4 give a=32 and b=39. count = 7/4+1 = 2 yields 32 and
        // 36, and since 7%4≠0 the end ring 39 is added, giving [32,36,39]. The list always ends at
        // b, so neighbouring chunks meet on the same ring.
        int a = c * CHUNK;
        int b = Math.min(d.n - 1, a + CHUNK);
        int count = (b - a) / step + 1;
        boolean extra = (b - a) % step != 0;
        int[] out = new int[count + (extra ? 1 : 0)];
        for (int k = 0; k < count; k++) {
            out[k] = a + k * step;
        }
        if (extra) {
            out[count] = b;
        }
        return out;
    }

    private void ensure(int verts) {
        // The check is on vx alone because all four arrays are always replaced together. Old
        // contents are discarded, which is fine only because every vertex is rebuilt after this
        // call.
        if (vx.length < verts * 3) {
            vx = new float[verts * 3];
            vn = new float[verts * 3];
            vuv = new float[verts * 2];
            vlight = new int[verts];
        }
    }

    /**
     * Builds one chunk's vertices at {@code base}. One extra ring on each side is computed so
     * the end rings get normals across the seam.
     */
    private void buildChunk(SerpentDrawn d, SerpentAssets.Model look, Vec3 origin,
            int[] idx, int segs, int base, int[] lightAt, int prevSegs, int nextSegs) {
        // Surface relief handed to radiusRing shrinks with detail: 1.0 at 32 segments, 0.55 at 16
        // and 0.25 at 8.
        double relief = segs >= 32 ? 1.0
                : segs >= 16 ? 0.55 : 0.25;
        int per = segs + 1;
        int rn = idx.length;

        // rn+2 rows: rows 0 and rn+1 are ghost rings one stride beyond each end, used only to give
        // the end rings along-body normals.
        double[][] ring = new double[rn + 2][];
        for (int k = -1; k <= rn; k++) {
            int i;
            if (k < 0) {
                // The ghost before steps back one stride, so idx [16,18,…] gives ring 14. It is
                // clamped at 0, so at the tail the ghost is the first ring itself and the
                // difference becomes one-sided.
                i = Math.max(0, idx[0] - (idx.length > 1 ? idx[1] - idx[0] : 1));
            } else if (k >= rn) {
                // The ghost after steps forward by the last stride and is clamped at n-1. A
                // single-ring list uses a stride of 1 for both ghosts.
                i = Math.min(d.n - 1, idx[rn - 1] + (rn > 1 ? idx[rn - 1] - idx[rn - 2] : 1));
            } else {
                i = idx[k];
            }
            ring[k + 1] = ringPositions(d, look, origin, i, segs, relief);
        }
        // Weld the end rings to a coarser neighbour's meridians.
        if (prevSegs > 0 && prevSegs < segs) {
            // The ratio is the finer count over the coarser, such as 32/16 = 2, so every odd
            // meridian is moved onto the straight line between its even neighbours. A culled
            // neighbour reports 0 and is not welded to.
            snap(ring[1], segs, segs / prevSegs);
        }
        if (nextSegs > 0 && nextSegs < segs) {
            snap(ring[rn], segs, segs / nextSegs);
        }

        for (int k = 0; k < rn; k++) {
            double[] cur = ring[k + 1];
            double[] prev = ring[k];
            double[] next = ring[k + 2];
            int i = idx[k];
            // Texture v repeats every cycleBlocks along the body, so rings of any stride sample
            // the same place for the same body position.
            float v = (float) (d.v[i] / look.cycleBlocks);
            // segs+1 vertices per ring. Meridian segs repeats meridian 0's angle but carries u=1,
            // so the texture wraps without a seam.
            int u0 = 0, u1 = segs;
            for (int j = u0; j <= u1; j++) {
                int o = base + k * per + j;
                // Normal from the cross product of the along-body and around-ring differences.
                int jm = j == u0 ? u1 - 1 : j - 1, jp = j == u1 ? u0 + 1 : j + 1;
                // a runs along the body from the previous ring to the next, and b runs around the
                // ring. At the wrap, j=0 uses segs-1 and j=segs uses 1, skipping the duplicate
                // meridian. The normal is a×b.
                double ax = next[3 * j] - prev[3 * j];
                double ay = next[3 * j + 1] - prev[3 * j + 1];
                double az = next[3 * j + 2] - prev[3 * j + 2];
                double bxv = cur[3 * jp] - cur[3 * jm];
                double byv = cur[3 * jp + 1] - cur[3 * jm + 1];
                double bzv = cur[3 * jp + 2] - cur[3 * jm + 2];
                double nx = ay * bzv - az * byv, ny = az * bxv - ax * bzv, nz = ax * byv - ay * bxv;
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A degenerate cross product falls back to the ring's u axis.
                if (len < 1e-9) {
                    nx = d.ux[i]; ny = d.uy[i]; nz = d.uz[i]; len = 1;
                }
                vx[3 * o] = (float) cur[3 * j];
                vx[3 * o + 1] = (float) cur[3 * j + 1];
                vx[3 * o + 2] = (float) cur[3 * j + 2];
                vn[3 * o] = (float) (nx / len);
                vn[3 * o + 1] = (float) (ny / len);
                vn[3 * o + 2] = (float) (nz / len);
                vuv[2 * o] = (float) j / segs;
                vuv[2 * o + 1] = v;
                vlight[o] = lightAt[i];
            }
        }
    }

    /** One ring's segs+1 positions relative to the origin. */
        private double[] ringPositions(SerpentDrawn d, SerpentAssets.Model look, Vec3 origin,
            int i, int segs, double relief) {
        // A fresh array per call, unlike mapRow, because buildChunk keeps every ring row alive at
        // once.
        double[] out = new double[3 * (segs + 1)];
        double[] cs = trig(segs);
        if (mapRow.length < segs + 1) {
            mapRow = new double[segs + 1];
        }
        look.radiusRing(d.v[i], segs, relief, mapRow);
        // Rings near the joint also take the cut's radius into account.
        boolean joining = d.join[i] > 0;
        // The angle for meridian j is -π + 2πj/segs, the same mapping used by trig and by the cut
        // lookup below.
        for (int j = 0; j <= segs; j++) {
            double c = cs[2 * j], s = cs[2 * j + 1];
            double cut = joining
                    ? look.cutRadiusAt(-Math.PI + 2.0 * Math.PI * j / segs) : 0.0;
            double r = d.ringRadius(i, c, s, mapRow[j], cut);
            // The point is the centre minus origin plus r*(cos·u + sin·s). At j=0, where θ=-π, it
            // sits at centre − r·u.
            out[3 * j] = d.px[i] - origin.f_82479_ + r * (c * d.ux[i] + s * d.sx[i]);
            out[3 * j + 1] = d.py[i] - origin.f_82480_ + r * (c * d.uy[i] + s * d.sy[i]);
            out[3 * j + 2] = d.pz[i] - origin.f_82481_ + r * (c * d.uz[i] + s * d.sz[i]);
        }
        return out;
    }

    /** Shared scratch row for the ring radii. */
    private double[] mapRow = new double[0];

    /** cos/sin at every segment boundary, per segment count, interleaved. */
    private static final double[][] TRIG = new double[65][];

    /**
     * The cache is static, filled lazily, and holds segment counts up to 64. Only 8, 16 and 32 are
     * asked for in draw and 16 in tailCap.
     */
    private static double[] trig(int segs) {
        double[] t = TRIG[segs];
        if (t == null) {
            t = new double[2 * (segs + 1)];
            for (int j = 0; j <= segs; j++) {
                double th = -Math.PI + 2.0 * Math.PI * j / segs;
                t[2 * j] = Math.cos(th);
                t[2 * j + 1] = Math.sin(th);
            }
            TRIG[segs] = t;
        }
        return t;
    }

    /** Weld a finer ring's boundary to a coarser neighbour's meridians by interpolating
     *  between them, so the band between never opens. Exact at shared meridians. */
    private static void snap(double[] ring, int segs, int ratio) {
        // For ratio 4 and j=5: r=1, a=4, b=8 and f=0.25, so the point becomes 0.75·ring[4] +
        // 0.25·ring[8]. Multiples of the ratio are never changed, so reading them while writing
        // the others is safe in order.
        for (int j = 0; j <= segs; j++) {
            int r = j % ratio;
            if (r != 0) {
                int a = j - r, b = Math.min(segs, a + ratio);
                double f = (double) r / ratio;
                for (int k = 0; k < 3; k++) {
                    ring[3 * j + k] = ring[3 * a + k] * (1 - f) + ring[3 * b + k] * f;
                }
            }
        }
    }

    /**
     * Transforms a chunk's vertices once into {@link #tpos} (position and normal, stride 6),
     * then writes one quad per ring segment.
     */
    private float[] tpos = new float[0];

    /**
     * Each vertex is transformed once here, though it is shared by up to four quads.
     */
    private void emitChunk(VertexConsumer out, Matrix4f m, Matrix3f nm,
            int rn, int segs, int base, float fire, int overlay) {
        int per = segs + 1;
        int count = rn * per;
        if (tpos.length < count * 6) {
            tpos = new float[count * 6];
        }
        float[] t = tpos;
        for (int q = 0; q < count; q++) {
            int o = base + q;
            m.transformPosition(vx[3 * o], vx[3 * o + 1], vx[3 * o + 2], point);
            nm.transform(vn[3 * o], vn[3 * o + 1], vn[3 * o + 2], nrm);
            t[q * 6] = point.x(); t[q * 6 + 1] = point.y(); t[q * 6 + 2] = point.z();
            t[q * 6 + 3] = nrm.x(); t[q * 6 + 4] = nrm.y(); t[q * 6 + 5] = nrm.z();
        }
        // There are rn-1 bands of segs quads, with corners (k,j), (k+1,j), (k+1,j+1), (k,j+1). 17
        // rings at 32 segments make 512 quads.
        for (int k = 0; k < rn - 1; k++) {
            for (int j = 0; j < segs; j++) {
                int a = k * per + j;
                rockVertex(out, base, a, fire, overlay);
                rockVertex(out, base, a + per, fire, overlay);
                rockVertex(out, base, a + per + 1, fire, overlay);
                rockVertex(out, base, a + 1, fire, overlay);
            }
        }
    }

    private void rockVertex(VertexConsumer out, int base, int q,
            float fire, int overlay) {
        // q indexes tpos within the chunk, while o = base+q reaches the chunk's slot in the shared
        // uv and light arrays.
        int o = base + q;
        float[] t = tpos;
        out.m_5954_(t[q * 6], t[q * 6 + 1], t[q * 6 + 2], 1f, 1f, 1f, fire, vuv[2 * o],
                vuv[2 * o + 1], overlay, vlight[o], t[q * 6 + 3], t[q * 6 + 4],
                t[q * 6 + 5]);
    }

    /**
     * The same quads, written through the bulk writer: each vertex is put once, then every
     * quad's corners are referenced by index.
     */
    private void bulkChunk(Matrix4f m, Matrix3f nm, int rn, int segs, int base,
            float fire, int overlay) {
        // The colour is packed once: white, with fire carried in alpha.
        int per = segs + 1;
        int color = BulkEntity.color(1, 1, 1, fire);
        // Each vertex is put under its absolute number o, matching the bulk.begin(total) sizing in
        // draw.
        for (int o = base; o < base + rn * per; o++) {
            m.transformPosition(vx[3 * o], vx[3 * o + 1], vx[3 * o + 2], point);
            nm.transform(vn[3 * o], vn[3 * o + 1], vn[3 * o + 2], nrm);
            bulk.put(o, point.x(), point.y(), point.z(), color, vuv[2 * o], vuv[2 * o + 1],
                    overlay, vlight[o], nrm.x(), nrm.y(), nrm.z());
        }
        // The same corner order as emitChunk, so both paths give identical winding.
        for (int k = 0; k < rn - 1; k++) {
            for (int j = 0; j < segs; j++) {
                int a = base + k * per + j;
                bulk.corner(a);
                bulk.corner(a + per);
                bulk.corner(a + per + 1);
                bulk.corner(a + 1);
            }
        }
    }

    /** A tapering fan from the rear-most ring to a tip behind it, closing the tail. */
    private void tailCap(VertexConsumer out, Matrix4f m, Matrix3f nm, SerpentDrawn d,
            SerpentAssets.Model look, Vec3 origin, int light, int overlay, float fire) {
        // It uses its own 16 segments and 0.4 relief, independent of the level chosen for ring 0's
        // chunk.
        int segs = 16;
        double[] ring = ringPositions(d, look, origin, 0, segs, 0.4);
        // The tip is ring 0's centre moved back along -t[0], scaled by TIP.
        float tipX = (float) (d.px[0] - origin.f_82479_ - d.tx[0] * TIP);
        float tipY = (float) (d.py[0] - origin.f_82480_ - d.ty[0] * TIP);
        float tipZ = (float) (d.pz[0] - origin.f_82481_ - d.tz[0] * TIP);
        float v = (float) (d.v[0] / look.cycleBlocks);
        for (int j = 0; j < segs; j++) {
            double[] a = {ring[3 * j], ring[3 * j + 1], ring[3 * j + 2]};
            double[] b = {ring[3 * j + 3], ring[3 * j + 4], ring[3 * j + 5]};
            // Each quad gets one flat normal. It runs from a point half a tangent ahead of the
            // ring centre to the edge's midpoint, so it leans outward and back toward the tip.
            float nx = (float) ((a[0] + b[0]) * 0.5 - (d.px[0] - origin.f_82479_)
                    - d.tx[0] * 0.5);
            float ny = (float) ((a[1] + b[1]) * 0.5 - (d.py[0] - origin.f_82480_)
                    - d.ty[0] * 0.5);
            float nz = (float) ((a[2] + b[2]) * 0.5 - (d.pz[0] - origin.f_82481_)
                    - d.tz[0] * 0.5);
            float len = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
            nm.transform(nx / len, ny / len, nz / len, nrm);
            float u0 = (float) j / segs, u1 = (float) (j + 1) / segs;
            capVertex(out, m, (float) a[0], (float) a[1], (float) a[2], u0, v, overlay, light, fire);
            capVertex(out, m, (float) b[0], (float) b[1], (float) b[2], u1, v, overlay, light, fire);
            // The tip is used for two corners, so each quad collapses into a triangle. The tip's v
            // is 0.02 lower.
            capVertex(out, m, tipX, tipY, tipZ, u1, v - 0.02f, overlay, light, fire);
            capVertex(out, m, tipX, tipY, tipZ, u0, v - 0.02f, overlay, light, fire);
        }
    }

    private void capVertex(VertexConsumer out, Matrix4f m, float x, float y, float z,
            float u, float v, int overlay, int light, float fire) {
        m.transformPosition(x, y, z, point);
        out.m_5954_(point.x(), point.y(), point.z(), 1f, 1f, 1f, fire, u, v, overlay, light,
                nrm.x(), nrm.y(), nrm.z());
    }

    /**
     * Light at the rings' own blocks, sampled every few rings and interpolated between, with
     * the last stretch blended toward the head's light.
     */
    private int[] ringLight(MagmaSerpent entity, SerpentDrawn d, int headLight) {
        // Light is sampled at ring centres every 8 rings and filled linearly between samples. With
        // n=20, samples at 0, 8 and 16 are filled between, then 16–19 is blended toward headLight.
        int[] out = new int[d.n];
        int every = 8;
        int prev = -1, prevLight = 0;
        for (int i = 0; i < d.n; i += every) {
            int at = Math.min(i, d.n - 1);
            int lit = LevelRenderer.m_109541_(entity.m_9236_(),
                    BlockPos.m_274561_(d.px[at], d.py[at], d.pz[at]));
            out[at] = lit;
            if (prev >= 0) {
                fill(out, prev, prevLight, at, lit);
            }
            prev = at;
            prevLight = lit;
        }
        // When n-1 falls on a sample, for example n=17, no stretch blends toward the head's light
        // before the join pass.
        if (prev != d.n - 1) {
            fill(out, prev, prevLight, d.n - 1, headLight);
        }
        // The jointed span takes the head's light in proportion to its join weight.
        for (int i = 0; i < d.n; i++) {
            if (d.join[i] > 0) {
                // The blend toward the head's light is in proportion to the join weight, so a
                // weight of 1 takes it fully.
                out[i] = mix(out[i], headLight, (float) d.join[i]);
            }
        }
        return out;
    }

    private static void fill(int[] out, int a, int la, int b, int lb) {
        for (int i = a; i <= b; i++) {
            // The divisor is at least 1, so a=b writes la alone.
            out[i] = mix(la, lb, (i - a) / (float) Math.max(1, b - a));
        }
    }

    private static int mix(int a, int b, float f) {
        // Both packed components are unpacked with LightTexture, blended by f and rounded
        // separately, then packed again, so they never bleed into each other.
        int block = Math.round(Mth.m_14179_(f, LightTexture.m_109883_(a), LightTexture.m_109883_(b)));
        int sky = Math.round(Mth.m_14179_(f, LightTexture.m_109894_(a), LightTexture.m_109894_(b)));
        return LightTexture.m_109885_(block, sky);
    }

    private float[] crestPos = new float[0], crestNrm = new float[0];
    private int[] crestLight = new int[0];
    private boolean[] crestOk = new boolean[0];
        /** cos/sin of each crest vertex's ring angle, per model. */
    private double[] crestTrig = new double[0];
    /**
     * The models whose crest angles and head reach are cached, compared by identity. Another model
     * instance triggers a recompute.
     */
    private SerpentAssets.Model trigOf, reachOf;

    /**
     * The crest: its mesh repeats every {@code cycleBlocks} along the body and is placed on
     * the interpolated ring frames. Only drawn over near, visible chunks.
     */
        private void emitCrest(VertexConsumer out, Matrix4f m, Matrix3f nm,
            SerpentDrawn d, SerpentAssets.Model look, Vec3 origin, int[] segs, boolean[] near,
            int[] lightAt, int overlay) {
        // The crest holds 9 floats per vertex: v offset along the body, ring angle, radius factor,
        // normal weights on t, s and u, then rgb.
        int nv = look.crestVerts;
        if (nv == 0) {
            return;
        }
        // Keyed on crestOk alone because the four arrays always grow together.
        if (crestOk.length < nv) {
            crestPos = new float[nv * 3];
            crestNrm = new float[nv * 3];
            crestLight = new int[nv];
            crestOk = new boolean[nv];
        }
        float[] cv = look.crest;
        if (trigOf != look) {
            trigOf = look;
            crestTrig = new double[nv * 2];
            for (int i = 0; i < nv; i++) {
                crestTrig[i * 2] = Math.cos(cv[i * 9 + 1]);
                crestTrig[i * 2 + 1] = Math.sin(cv[i * 9 + 1]);
            }
        }

        double cyc = look.cycleBlocks;
        double vMin = d.v[0], vMax = d.v[d.n - 1];
        // Cycle copies k run from -1 to floor(vMax/cyc)+1. With cyc 4 and vMax 30 that is -1 to 8,
        // so copies reaching in from either end are included.
        int last = (int) Math.floor(vMax / cyc) + 1;
        // The span along the body covered by near, visible chunks.
        double nearLo = Double.MAX_VALUE, nearHi = -Double.MAX_VALUE;
        // nearLo and nearHi are the v span of drawn near chunks. If there are none, nearLo stays
        // above nearHi and the method returns before bulk.begin.
        for (int c = 0; c < segs.length; c++) {
            if (segs[c] > 0 && near[c]) {
                nearLo = Math.min(nearLo, d.v[c * CHUNK]);
                nearHi = Math.max(nearHi, d.v[Math.min(d.n - 1, (c + 1) * CHUNK)]);
            }
        }
        if (nearLo > nearHi) {
            return;
        }
        // Quads are emitted only when all four corners were placed.
        boolean bulkCrest = BulkEntity.takes(out);
        if (bulkCrest) {
            bulk.begin(nv);
        }
        for (int k = -1; k <= last; k++) {
            // A copy whose v range, from k*cyc+crestLeast to k*cyc+crestMost, misses the near span
            // is skipped whole.
            if (k * cyc + look.crestMost < nearLo || k * cyc + look.crestLeast > nearHi) {
                continue;
            }
            boolean any = false;
            for (int i = 0; i < nv; i++) {
                double v = cv[i * 9] + k * cyc;
                // Cleared for every vertex of every copy, so placements from the previous copy
                // never pass the quad test.
                crestOk[i] = false;
                if (v < vMin || v > vMax) {
                    continue;
                }
                // r is the ring at or before v, and at most n-2, so r+1 is always valid for the
                // blend.
                int r = ringAt(d.v, d.n, v);
                // Ring 16 is counted in chunk 1 here. The last chunk is clamped so r never indexes
                // past segs.
                int ch = Math.min(segs.length - 1, r / CHUNK);
                if (segs[ch] == 0 || !near[ch]) {
                    continue;
                }
                // For v[r]=10, v[r+1]=12 and v=10.5, f=0.25 and g=0.75. Equal ring values are
                // guarded by the 1e-9 floor.
                double f = (v - d.v[r]) / Math.max(1e-9, d.v[r + 1] - d.v[r]);
                double g = 1.0 - f;
                double rho = cv[i * 9 + 2];
                // The crest flattens onto the body across the jointed span.
                double join = d.join[r] * g + d.join[r + 1] * f;
                // Join 0 keeps fade 1. Join 0.25 gives smooth 0.5, so rho 1.4 scales the radius by
                // 1.2. Join 0.5 or more flattens the crest to the body radius.
                double fade = 1.0 - smooth(0.0, 0.5, join);
                double rr = (d.radius[r] * g + d.radius[r + 1] * f) * (1.0 + (rho - 1.0) * fade);
                double c = crestTrig[i * 2], sn = crestTrig[i * 2 + 1];
                // The frame axes are blended linearly between the two rings, just like the
                // centres.
                double ux = d.ux[r] * g + d.ux[r + 1] * f, uy = d.uy[r] * g + d.uy[r + 1] * f;
                double uz = d.uz[r] * g + d.uz[r + 1] * f;
                double sx = d.sx[r] * g + d.sx[r + 1] * f, sy = d.sy[r] * g + d.sy[r + 1] * f;
                double sz = d.sz[r] * g + d.sz[r + 1] * f;
                double tx = d.tx[r] * g + d.tx[r + 1] * f, ty = d.ty[r] * g + d.ty[r + 1] * f;
                double tz = d.tz[r] * g + d.tz[r + 1] * f;
                // The vertex is transformed by m here, so stored crest positions are already in
                // pose space when written.
                m.transformPosition(
                        (float) (d.px[r] * g + d.px[r + 1] * f - origin.f_82479_ + rr * (c * ux + sn * sx)),
                        (float) (d.py[r] * g + d.py[r + 1] * f - origin.f_82480_ + rr * (c * uy + sn * sy)),
                        (float) (d.pz[r] * g + d.pz[r + 1] * f - origin.f_82481_ + rr * (c * uz + sn * sz)),
                        point);
                crestPos[i * 3] = point.x();
                crestPos[i * 3 + 1] = point.y();
                crestPos[i * 3 + 2] = point.z();
                double na = cv[i * 9 + 3], ns = cv[i * 9 + 4], nu = cv[i * 9 + 5];
                // The crest normal is built from its stored weights on the blended t, s and u
                // axes, then normalized with a 1e-9 floor.
                double nx = na * tx + ns * sx + nu * ux, ny = na * ty + ns * sy + nu * uy;
                double nz = na * tz + ns * sz + nu * uz;
                double len = Math.max(1e-9, Math.sqrt(nx * nx + ny * ny + nz * nz));
                nm.transform((float) (nx / len), (float) (ny / len), (float) (nz / len), nrm);
                crestNrm[i * 3] = nrm.x();
                crestNrm[i * 3 + 1] = nrm.y();
                crestNrm[i * 3 + 2] = nrm.z();
                crestLight[i] = lightAt[r];
                crestOk[i] = true;
                any = true;
            }
            if (any) {
                // Vertex indices in groups of four. A quad is written only when all four corners
                // were placed in this copy, so copies cut at the near span or body ends drop
                // partial quads.
                int[] q = look.crestQuads;
                if (bulkCrest) {
                    for (int i = 0; i < nv; i++) {
                        if (crestOk[i]) {
                            bulk.put(i, crestPos[i * 3], crestPos[i * 3 + 1], crestPos[i * 3 + 2],
                                    BulkEntity.color(cv[i * 9 + 6], cv[i * 9 + 7], cv[i * 9 + 8], 1.0f),
                                    0.5f, 0.5f, overlay, crestLight[i],
                                    crestNrm[i * 3], crestNrm[i * 3 + 1], crestNrm[i * 3 + 2]);
                        }
                    }
                    for (int j = 0; j < q.length; j += 4) {
                        if (crestOk[q[j]] && crestOk[q[j + 1]] && crestOk[q[j + 2]] && crestOk[q[j + 3]]) {
                            bulk.corner(q[j]);
                            bulk.corner(q[j + 1]);
                            bulk.corner(q[j + 2]);
                            bulk.corner(q[j + 3]);
                        }
                    }
                } else {
                    for (int j = 0; j < q.length; j += 4) {
                        if (crestOk[q[j]] && crestOk[q[j + 1]] && crestOk[q[j + 2]] && crestOk[q[j + 3]]) {
                            for (int c4 = 0; c4 < 4; c4++) {
                                int i = q[j + c4];
                                // Colour comes from the vertex; UV samples the texture's centre.
                                out.m_5954_(crestPos[i * 3], crestPos[i * 3 + 1], crestPos[i * 3 + 2],
                                        cv[i * 9 + 6], cv[i * 9 + 7], cv[i * 9 + 8], 1f,
                                        0.5f, 0.5f, overlay, crestLight[i],
                                        crestNrm[i * 3], crestNrm[i * 3 + 1], crestNrm[i * 3 + 2]);
                            }
                        }
                    }
                }
            }
        }
        if (bulkCrest) {
            bulk.flush((BufferBuilder) out);
        }
    }

    private static int ringAt(double[] v, int n, double at) {
        // A binary search over non-decreasing v. For v=[0,2,4,6] and at=5 the result is 2. Values
        // below v[0] give 0 and values past the end give n-2; n must be at least 2.
        int lo = 0, hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (v[mid] <= at) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return Math.min(lo, n - 2);
    }

    /** Radius of a sphere around the origin that holds the head: the hinge's distance plus the
     *  farthest vertex from the hinge, plus 0.25 blocks of margin. Cached per model. */
    private double headReach(SerpentAssets.Model look) {
        // The vertex stride is 10, and the hinge's x is taken as 0. A hinge at y=1, z=2 with the
        // farthest vertex 3 blocks from it gives √5+3+0.25 ≈ 5.49.
        if (reachOf != look) {
            reachOf = look;
            double hx = 0, hy = look.hinge[1], hz = look.hinge[2], most = 0;
            for (int i = 0; i < look.verts; i++) {
                double x = look.vertex[i * 10] - hx;
                double y = look.vertex[i * 10 + 1] - hy;
                double z = look.vertex[i * 10 + 2] - hz;
                most = Math.max(most, x * x + y * y + z * z);
            }
            reach = Math.sqrt(hy * hy + hz * hz) + Math.sqrt(most) + 0.25;
        }
        return reach;
    }

    private double reach;

    /**
     * One posed head shared by every entity this renderer draws. clearHead resets it to rest
     * before posing.
     */
    private final SerpentHead head = new SerpentHead();
    /** Number of shells along the breath cone. */
    private static final int SHELLS = 15;
    /** Length of the breath cone at full rise. */
    private static final double BREATH_REACH = 26.0;

    /**
     * Poses the head, closing the tongue and then the gape step by step (up to eight tries)
     * until no moving vertex sits in stone.
     */
    private void clearHead(SerpentAssets.Model look, SerpentSpine.Spire sp,
            Vec3 origin, Vec3 forward, float mouth, int site) {
        // Resetting to rest first keeps one frame's pose from feeding into the next.
        head.rest(look);
        Vec3 f = forward.m_82541_();
        Vec3 u = SerpentSpine.headUp(f);
        // r, u and f form the frame that headInStone uses to place head-local points in the world.
        Vec3 r = u.m_82537_(f);
        double tongue = 1.0, gape = mouth;
        // The tongue shrinks first: 1, 0.75, 0.5625, 0.42, then 0.316. After that the gape shrinks
        // by 0.8 per try. If all eight tries fail, the head stays in its last tried pose, with
        // gape at 0.512 of mouth, even if still in stone.
        for (int k = 0; k < 8; k++) {
            head.pose(look, gape, tongue);
            if (!headInStone(sp, origin, r, u, f, site)) {
                return;
            }
            if (tongue > 0.4) {
                tongue *= 0.75;
            } else {
                gape *= 0.8;
            }
        }
    }

    /** Whether any sampled moving vertex of the posed head sits in stone. */
    private boolean headInStone(SerpentSpine.Spire sp, Vec3 origin,
            Vec3 r, Vec3 u, Vec3 f, int site) {
        float[] hl = head.local();
        int[] moving = head.moving();
        // Only every sixth entry of the moving list is tested. The world point is origin + x·r +
        // y·u + z·f.
        for (int k = 0; k < moving.length; k += 6) {
            int i = moving[k];
            double x = hl[i * 6], y = hl[i * 6 + 1], z = hl[i * 6 + 2];
            if (SerpentDrawn.inStone(sp,
                    origin.f_82479_ + x * r.f_82479_ + y * u.f_82479_ + z * f.f_82479_,
                    origin.f_82480_ + x * r.f_82480_ + y * u.f_82480_ + z * f.f_82480_,
                    origin.f_82481_ + x * r.f_82481_ + y * u.f_82481_ + z * f.f_82481_, site)) {
                return true;
            }
        }
        return false;
    }

    /** Draws the posed head, rotated into the facing's frame. */
    private void emitHead(VertexConsumer out, PoseStack pose, Vec3 forward,
            SerpentAssets.Model look, float fire, int light, int overlay) {
        Matrix3f basis = SerpentHead.frame(forward);
        // The basis is multiplied into copies, so the pose stack itself is left untouched.
        Matrix4f m = new Matrix4f(pose.m_85850_().m_252922_()).mul(new Matrix4f(basis));
        Matrix3f nm = new Matrix3f(pose.m_85850_().m_252943_()).mul(basis);
        head.emit(out, m, nm, look, look.quads, fire, light, overlay);
    }

    /**
     * smooth returns 0 at or below e0 and 1 at or above e1, with a 3t²−2t³ curve between.
     */
    private static double smooth(double e0, double e1, double x) {
        double t = Mth.m_14008_((x - e0) / (e1 - e0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** The ring marking where an attack will land; brighter and thicker once locked. */
    private void aimRing(MagmaSerpent entity, MagmaSerpent.State state, float age,
            float time, PoseStack pose, Vec3 origin, VertexConsumer additive) {
        MobDefinition flame = SerpentFire.flame();
        // Without the flame definition the ring is silently skipped.
        if (flame == null) {
            return;
        }
        boolean slam = state == MagmaSerpent.State.RAISE || state == MagmaSerpent.State.SLAM;
        boolean locked = SerpentVfx.locked(state, age);
        // Slam states use a 3.2 radius and the others 2.8. Locked rings use fixed alpha 0.85,
        // while unlocked ones vary with age.
        double radius = slam ? 3.2 : 2.8;
        float alpha = locked ? 0.85f : 0.25f + 0.15f * Mth.m_14031_(age * 0.6f);

        SerpentFire.ring(model, flame, pose, additive, entity.aim().m_82546_(origin),
                radius, locked ? 0.5f : 0.32f, locked ? 1.3f : 0.5f, alpha, time);
    }

    // THE ATTACK FIRE: additive flame shells along the breath cone.
    private void breath(MagmaSerpent entity, float partial, PoseStack pose,
            Vec3 forward, VertexConsumer additive) {
        // Without this definition no shells are drawn.
        MobDefinition flame = MobLibrary.object("magma_serpent_flame");
        if (flame == null) {
            return;
        }
        // The cone grows over the first five ticks of the state.
        float age = entity.f_19797_ - entity.stateSince + partial;
        // The cone grows over five ticks: at age 2.5, rise is 0.5, which halves both the reach and
        // the alpha.
        float rise = Mth.m_14036_(age / 5f,
                0f, 1f);

        Vec3 f = forward.m_82541_();
        Vec3 mouth = SerpentSpine.mouth(Vec3.f_82478_, f);
        Vec3 up = SerpentSpine.headUp(f);
        Vec3 side = f.m_82537_(up);

        // A spew reaches less far than a breath.
        double reach = (entity.clientState == MagmaSerpent.State.SPEW ? 16.0 : BREATH_REACH)
                * rise;
        // t is each slice's centre. At reach 26, shell 0 sits 1.87 blocks out and shell 14 at
        // about 26.1. Its radius grows from 0.5 toward 3.4 and its alpha fades from 0.7 toward
        // 0.19 before rise scales it.
        for (int j = 0; j < SHELLS; j++) {
            double t = (j + 0.5) / SHELLS;
            double along = 1.0 + t * reach;
            float r = (float) (0.5 + 2.9 * Math.pow(t, 0.8));
            // Every shell turns at its own rate, 0.22+0.04j per tick, with a phase of 0.9j, so the
            // shells do not spin together.
            double spin = (entity.f_19797_ + partial) * (0.22 + 0.04 * j) + j * 0.9;
            Vec3 u = up.m_82490_(Math.cos(spin)).m_82549_(side.m_82490_(Math.sin(spin)));
            float alpha = (float) (0.7 * (1.0 - 0.75 * t)) * rise;

            // Push and pop keep each shell's transform from reaching the next shell or the caller.
            pose.m_85836_();
            pose.m_85837_(mouth.f_82479_ + f.f_82479_ * along,
                    mouth.f_82480_ + f.f_82480_ * along,
                    mouth.f_82481_ + f.f_82481_ * along);
            pose.m_252781_(turnTo(f, u));
            // Depth is stretched to 1.6 slice lengths plus 0.5 so neighbours overlap. At reach 26
            // that is about 3.27.
            pose.m_85841_(r, r, (float) (reach / SHELLS * 1.6 + 0.5));
            // The flame model is authored upside down and facing back.
            pose.m_85841_(-1f, -1f, 1f);
            pose.m_85837_(0, -1.501, 0);
            model.wear(flame, null);
            model.m_7695_(pose, additive, 0x00F000F0, OverlayTexture.f_118083_,
                    1f, 1f, 1f, alpha);
            pose.m_85849_();
        }
    }

    /**
     * A rotation whose third axis points back against {@code forward}, with the other two
     * built from {@code up}.
     */
    static Quaternionf turnTo(Vec3 forward, Vec3 up) {
        // The matrix columns are right, upr and back, an orthonormal frame as setFromNormalized
        // requires. up must not be parallel to forward, or right becomes a zero vector.
        Vector3f f = new Vector3f((float) forward.f_82479_, (float) forward.f_82480_,
                (float) forward.f_82481_).normalize();
        Vector3f u = new Vector3f((float) up.f_82479_, (float) up.f_82480_, (float) up.f_82481_);
        Vector3f right = new Vector3f(f).cross(u).normalize();

        Vector3f back = new Vector3f(f).negate();
        Vector3f upr = new Vector3f(back).cross(right).normalize();
        Matrix3f mat = new Matrix3f(right.x, right.y, right.z, upr.x, upr.y, upr.z,
                back.x, back.y, back.z);
        return new Quaternionf().setFromNormalized(mat);
    }
}
