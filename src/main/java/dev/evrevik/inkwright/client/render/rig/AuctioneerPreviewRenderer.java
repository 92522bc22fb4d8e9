/*
 * Draws rig entities each frame. It picks the loaded model (a workshop preview overrides the asset
 * registry) and keeps per-entity playback state in a weak map. It then poses the skeleton and
 * either hands the pose to the GPU skinning mesh or transforms vertices on the CPU into the rig
 * material's buffer. Stormherd entities go through StormBlend, a chain of clip, held and mix
 * sources; on the CPU path they also cache skin matrices and skinned LOD meshes per clock, so
 * repeated passes in one frame reuse them. Other entities fade from a captured pose over four
 * ticks and advance walk cycles by ground distance.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.BulkEntity;
import dev.evrevik.inkwright.client.render.ShaderPacks;
import dev.evrevik.inkwright.common.entity.AuctioneerPreviewEntity;
import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;

import java.util.Arrays;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders a skinned rig entity, posing it on the CPU or GPU and drawing it through the rig material. */
public final class AuctioneerPreviewRenderer extends EntityRenderer<AuctioneerPreviewEntity> {
    /**
     * Per-entity playback; weak keys let an entry go once nothing else references the entity.
     * Cleared whenever the model changes, because its poses and buffers are sized for that model.
     */
    private final WeakHashMap<AuctioneerPreviewEntity, Playback> players = new WeakHashMap<>();
    private RigModel model;
    /**
     * Scratch pose shared by every entity this renderer draws; it holds one entity's result only
     * during a single render call.
     */
    private RigModel.Pose pose;
    /**
     * Totals that only grow here: nanoseconds spent posing Stormherds and writing their CPU
     * vertices, plus Stormherd draw counts and how many of those fell in a shadow pass.
     */
    public static long stormPoseNanos;
    public static long stormWriteNanos;
    public static int stormDraws;
    public static int stormShadowDraws;

    /**
     * clip, start and loop identify what is playing so a change can be detected, and changed is
     * the clock at that change. from and liftFrom hold the pose and lift to fade out of. x, z and
     * cycle drive in-place walk phase. The remaining fields cache Stormherd skinning per clock.
     */
    private static final class Playback {
        String clip;
        long start;
        boolean loop;
        boolean rendered;
        float changed;
        float lift;
        float liftFrom;
        double x;
        double z;
        float cycle;
        RigModel.LocalPose current;
        RigModel.LocalPose from;
        StormBlend.Source storm;
        /**
         * NaN equals no clock, so the first Stormherd pass always poses.
         */
        float poseClock = Float.NaN;
        float poseLift;
        Matrix4f[] skin;
        float[] lodClock;
        float[][] lodPositions;
        float[][] lodNormals;
    }

    public AuctioneerPreviewRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Starting value only; render overwrites this field per entity with half the entity's
        // width.
        this.f_114477_ = 0.9F;
    }

    @Override
    public boolean m_5523_(AuctioneerPreviewEntity entity, Frustum frustum, double x, double y, double z) {
        // Passes only if the entity's own distance check succeeds and its bounding box, grown by
        // cullInflate, intersects the frustum.
        return entity.m_6000_(x, y, z) && frustum.m_113029_(entity.m_20191_().m_82400_(entity.cullInflate()));
    }

    @Override
    public void m_7392_(AuctioneerPreviewEntity entity, float yaw, float partial, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        var preview = RigWorkshopPreview.get(entity);
        var loaded = RigAssets.get(new ResourceLocation("inkwright", entity.rigId()));
        // A preview replaces the asset model; the clip, time, dissolve and geometry are also taken
        // from it further down.
        if (preview != null) loaded = preview.model();
        // With no model, only the base renderer's drawing runs.
        if (loaded == null) {
            super.m_7392_(entity, yaw, partial, stack, buffers, light);
            return;
        }
        // A new model invalidates every cached LocalPose, skin and LOD buffer, since they are
        // sized for the old model's nodes and meshes.
        if (model != loaded) {
            model = loaded;
            pose = model.newPose();
            players.clear();
        }
        var playback = players.computeIfAbsent(entity, ignored -> {
            var fresh = new Playback();
            fresh.current = model.newLocalPose();
            fresh.from = model.newLocalPose();
            return fresh;
        });
        // The preview clip wins; otherwise the entity's clip if the model has it, else its idle
        // clip, so an unknown clip name plays idle.
        String clip = preview != null ? preview.clip()
                : model.hasClip(entity.clip()) ? entity.clip() : entity.idleClip();
        // Render clock in ticks, e.g. tick 100 at partial 0.25 gives 100.25.
        float clock = entity.f_19797_ + partial;
        // GPU skinning needs the GPU shader, no active shader pack, and a rig other than
        // "auctioneer"; otherwise vertices are skinned on the CPU.
        boolean gpuRig = !entity.rigId().equals("auctioneer") && GpuRigMesh.shader != null
                && !ShaderPacks.isActive();
        // The LOD pass is a CPU-only Stormherd path outside the preview, and it needs the model to
        // ship at least one LOD mesh.
        boolean stormPass = !gpuRig && LODS && preview == null && model.lods != null && model.lods.length > 0
                && entity instanceof StormherdEntity;
        int stormLod = -1;
        StormherdEntity storm = (preview == null && entity instanceof StormherdEntity stormherd) ? stormherd : null;
        if (storm != null) {
            // Settling first drops finished mixes, so handOff sees the clip that is actually
            // playing.
            playback.storm = StormBlend.settle(playback.storm, clock);
            // A new clip, a restart at another start tick, or a changed loop flag each count as a
            // change.
            if (!clip.equals(playback.clip) || playback.start != entity.animationStart()
                    || playback.loop != entity.loop()) {
                // The drawn pose is offered only after a frame has rendered; before that, handOff
                // has nothing to hold and starts the clip directly.
                playback.storm = StormBlend.handOff(model, storm, playback.storm,
                        playback.rendered ? playback.current : null, playback.lift,
                        clip, entity.animationStart(), entity.loop(), clock, partial);
                playback.clip = clip;
                playback.start = entity.animationStart();
                playback.loop = entity.loop();
                playback.changed = clock;
            }
            // Settled again so a handoff whose crossfade length is zero collapses straight to its
            // clip.
            playback.storm = StormBlend.settle(playback.storm, clock);
            long posing = System.nanoTime();
            boolean stamped = ShaderPacks.shadowPass();
            // Same clock means this frame was already posed, for example by a shadow pass, so lift
            // and skin matrices are reused without re-sampling. The shared pose is then stale,
            // which only works because the LOD pass draws from its own LOD buffers.
            if (stormPass && playback.poseClock == clock) {
                playback.lift = playback.poseLift;
            } else {
                // Skeleton-only sampling is requested when the GPU or the LOD skinning will deform
                // the vertices.
                playback.lift = StormBlend.draw(model, storm, playback.storm, clock, partial, pose, gpuRig || stormPass);
                playback.current.capture(pose);
                playback.rendered = true;
                if (stormPass) {
                    // One matrix per joint, allocated once per playback and then overwritten in
                    // place.
                    if (playback.skin == null) {
                        playback.skin = new Matrix4f[model.jointNodes.length];
                        for (int j = 0; j < playback.skin.length; j++) playback.skin[j] = new Matrix4f();
                    }
                    // Copied into matrices this playback owns, so a later pass at the same clock
                    // can skin another LOD without the shared pose.
                    var now = model.skinMatrices(pose);
                    for (int j = 0; j < playback.skin.length; j++) playback.skin[j].set(now[j]);
                    playback.poseClock = clock;
                    playback.poseLift = playback.lift;
                }
            }
            if (stormPass) {
                stormLod = lodFor(entity, stamped);
                // Lazy per-LOD caches; NaN clocks force each level to skin on first use.
                if (playback.lodClock == null) {
                    int count = model.lods.length;
                    playback.lodClock = new float[count];
                    Arrays.fill(playback.lodClock, Float.NaN);
                    playback.lodPositions = new float[count][];
                    playback.lodNormals = new float[count][];
                }
                // Each LOD is skinned at most once per clock, so a coarse shadow pass and a near
                // main pass fill separate buffers and both reuse them.
                if (playback.lodClock[stormLod] != clock) {
                    var mesh = model.lods[stormLod];
                    if (playback.lodPositions[stormLod] == null) {
                        playback.lodPositions[stormLod] = new float[mesh.positions.length];
                        playback.lodNormals[stormLod] = new float[mesh.normals.length];
                    }
                    model.skin(playback.skin, mesh, playback.lodPositions[stormLod], playback.lodNormals[stormLod]);
                    playback.lodClock[stormLod] = clock;
                }
            }
            stormPoseNanos += System.nanoTime() - posing;
            stormDraws++;
            if (stamped) stormShadowDraws++;
        } else if (!clip.equals(playback.clip) || playback.start != entity.animationStart()
                || playback.loop != entity.loop()) {
            // Only a rendered frame leaves a pose to fade from; the pose and lift at the moment of
            // change become the fade's start.
            if (playback.rendered) {
                playback.from.copyFrom(playback.current);
                playback.liftFrom = playback.lift;
                // The outgoing pose is turned by the finished clip's end yaw, except in the
                // preview.
                if (preview == null) turnFrom(entity, playback);
            }
            playback.clip = clip;
            playback.start = entity.animationStart();
            playback.loop = entity.loop();
            playback.changed = clock;
        }
        // Non-Stormherd entities, including any entity shown in the preview, are posed here.
        if (storm == null) {
        // Position between the previous and current tick by partial, used to measure ground
        // covered this frame.
        double x = Mth.m_14139_(partial, entity.f_19854_, entity.m_20185_());
        double z = Mth.m_14139_(partial, entity.f_19856_, entity.m_20189_());
        // Looping in-place Walk or Run takes its phase from distance moved rather than elapsed
        // time.
        boolean walking = entity.inPlaceAnimation() && playback.loop
                && (playback.clip.equals("Walk") || playback.clip.equals("Run"));
        if (playback.rendered && walking) {
            // Phase grows by distance over a stride of renderScale times 1.1 for Run or 0.8 for
            // Walk; at scale 1, walking 0.4 blocks adds 0.5 of a cycle. A jump of 2 blocks or more
            // leaves the phase unchanged.
            double distance = Math.hypot(x - playback.x, z - playback.z);
            if (distance < 2.0) playback.cycle = (playback.cycle
                    + (float) distance / (entity.renderScale() * (playback.clip.equals("Run") ? 1.1F : 0.8F))) % 1.0F;
        }
        playback.x = x;
        playback.z = z;
        // Otherwise seconds since the clip's start tick at 20 ticks per second, e.g. 30.5 ticks
        // later gives 1.525.
        float time = walking ? playback.cycle * model.duration(playback.clip)
                : (entity.m_9236_().m_46467_() - playback.start + partial) / 20.0F;
        // Fade weight over four ticks, eased with smoothstep: 1 tick after a change gives 0.25,
        // eased to 0.15625; 2 ticks gives 0.5.
        float blend = Mth.m_14036_((clock - playback.changed) / 4.0F, 0.0F, 1.0F);
        blend = blend * blend * (3.0F - 2.0F * blend);
        // The preview shows the exact requested time with no fade and no looping.
        if (preview != null) { time = preview.seconds(); blend = 1.0F; }
        if (gpuRig) {
            model.sampleSkeletonFromPose(playback.clip, time, preview == null && playback.loop,
                    preview != null ? null : playback.rendered ? playback.from : null, blend, pose,
                    preview != null ? preview.inPlace() : entity.inPlaceAnimation());
        } else {
            model.sampleFromPose(playback.clip, time, preview == null && playback.loop,
                    preview != null ? null : playback.rendered ? playback.from : null, blend, pose,
                    preview != null ? preview.inPlace() : entity.inPlaceAnimation());
        }
        boolean first = !playback.rendered;
        // On the first frame the fade source is this same pose, so a later change fades from
        // something real.
        if (!playback.rendered) playback.from.capture(pose);
        playback.current.capture(pose);
        playback.rendered = true;
        // Lift fades with the same weight as the pose; the first frame starts from the target
        // lift, so it doesn't rise from zero.
        float lift = entity.renderLiftFor(playback.clip);
        if (first) playback.liftFrom = lift;
        playback.lift = preview != null ? lift : Mth.m_14179_(blend, playback.liftFrom, lift);
        }
        // Order matters: lift, then yaw, then bank, then scale, so the bank pivot sits in the
        // turned frame and is scaled by bank itself.
        stack.m_85836_();
        stack.m_252880_(0.0F, playback.lift, 0.0F);
        stack.m_252781_(Axis.f_252436_.m_252977_(-entity.drawYaw(partial)));
        if (storm != null) StormBlend.bank(storm, partial, stack);
        float scale = entity.renderScale();
        stack.m_85841_(scale, scale, scale);
        // Set per entity because one renderer serves all entities of this type.
        this.f_114477_ = entity.m_20205_() * 0.5F;
        // A Stormherd supplies its own white-flash value with the hurt flag off; others pass zero
        // and their hurtFlash flag.
        int overlay = storm != null
                ? OverlayTexture.m_118093_(storm.hurtWhite(), OverlayTexture.m_118096_(false))
                : OverlayTexture.m_118093_(0, OverlayTexture.m_118096_(entity.hurtFlash()));
        if (gpuRig) {
            // Non-spirit entities share the SIEGE_CANTOR colour.
            var spirit = entity instanceof SuppliedSpiritEntity s ? s : null;
            float[] tint = spirit == null ? new float[]{0.61F, 0.57F, 0.48F}
                    : switch (spirit.kind()) {
                case SIEGE_CANTOR -> new float[]{0.61F, 0.57F, 0.48F};
                case DEBT_COLLECTOR -> new float[]{1.0F, 0.66F, 0.13F};
                case THORNBOUND_DUELIST -> new float[]{0.38F, 0.65F, 0.18F};
                case REDACTOR -> new float[]{0.16F, 0.08F, 0.22F};
            };
            // The model is shared across entities, so its emissive is scaled only for this draw
            // and restored in finally, even if drawing throws.
            float authoredEmissive = model.emissive;
            model.emissive = authoredEmissive * entity.emissiveScale(partial);
            try {
                // Dissolve comes from the preview, else a spirit's death dissolve, else the
                // entity's own.
                GpuRigMesh.get(preview != null ? preview.geometry() : model).draw(model, pose, stack.m_85850_().m_252922_(),
                        entity.rigId(), light, overlay, preview != null ? preview.dissolve()
                                : spirit != null ? spirit.deathDissolve(partial) : entity.dissolve(partial),
                        tint[0], tint[1], tint[2]);
            } finally {
                model.emissive = authoredEmissive;
            }
        } else {
            long writing = System.nanoTime();
            var sink = buffers.m_6299_(AuctioneerMaterial.surface(entity.rigId()));
            // Only the LOD pass sets stormLod, and then the skinned LOD buffers are drawn instead
            // of the shared pose.
            if (stormLod >= 0) {
                // When the material has no shader of its own, every triangle is sent as a quad by
                // repeating its third corner.
                writeCpu(sink, stack.m_85850_(), light, overlay, !AuctioneerMaterial.ownShader(),
                        playback.lodPositions[stormLod], playback.lodNormals[stormLod], model.lods[stormLod].uv,
                        model.lods[stormLod].indices, model.lods[stormLod].quads);
            } else {
                writeCpu(sink, stack.m_85850_(), light, overlay, !AuctioneerMaterial.ownShader(),
                        pose.positions, pose.normals, model.uv, model.indices, model.quads);
            }
            if (storm != null) stormWriteNanos += System.nanoTime() - writing;
        }
        stack.m_85849_();
        if (preview != null) RigWorkshopPreview.renderedFrames++;
        // The base renderer's drawing runs after the pose stack is restored.
        super.m_7392_(entity, yaw, partial, stack, buffers, light);
    }

    /**
     * Turns only the fade-from pose, and only for a known clip with a nonzero end yaw that has
     * played to within 0.15 s of its end; a 2 s clip qualifies from 1.85 s.
     */
    private void turnFrom(AuctioneerPreviewEntity entity, Playback playback) {
        if (playback.clip == null || !model.hasClip(playback.clip)) return;
        float degrees = entity.clipEndYaw(playback.clip);
        if (degrees == 0.0F) return;
        if ((entity.m_9236_().m_46467_() - playback.start) / 20.0F < model.duration(playback.clip) - 0.15F) return;
        var turn = new Quaternionf().rotationY((float) Math.toRadians(degrees));
        for (int node = 0; node < model.nodes.length; node++) {
            if (model.nodes[node].parent < 0) {
                // Root translation and rotation both turn, and child nodes follow through the
                // hierarchy.
                turn.transform(playback.from.t[node]);
                playback.from.r[node].premul(turn);
            }
        }
    }

    /**
     * Layered animation sources for the Stormherd: a clip change becomes a crossfade out of the previous
     * pose, root turns are folded into sampling, and nested mixes are capped.
     */
    private static final class StormBlend {
        /**
         * When a new clip arrives and the chain is at least this deep, the chain is replaced by a
         * frozen drawn pose.
         */
        static final int DEPTH = 2;
        /**
         * Used by handOff to set the phase-ease length: ticks are |offset| times 20 times 1.5
         * divided by this rate.
         */
        static final float RATE = 0.35F;

        abstract static class Source {
            /**
             * Vertical offset for the source's pose, written by sample or the constructor.
             */
            float lift;

            /** Number of mixes nested under this source. */
            int depth() { return 0; }

            /** Evaluates this source into {@code out}. */
            abstract void sample(RigModel model, StormherdEntity entity, float clock, float partial,
                                 RigModel.Pose scratch, RigModel.LocalPose out);
        }

        /** A single clip timed from its start tick. */
        static final class Clip extends Source {
            final String clip;
            long start;
            final boolean loop;
            /** Phase offset that eases out over several ticks after a restart, so a retimed loop doesn't jump. */
            float shiftFrom;
            /**
             * Clock when the ease began, and how many ticks it lasts; zero ticks means no ease.
             */
            float shiftAt;
            float shiftTicks;
            float turn;

            Clip(String clip, long start, boolean loop) {
                this.clip = clip;
                this.start = start;
                this.loop = loop;
            }

            /**
             * Start 100, game time 140, partial 0.5 gives 40.5 / 20 = 2.025 s; a looped 1.5 s clip
             * then wraps to 0.525. While an ease runs, the offset shrinks from shiftFrom to zero
             * along smoothstep.
             */
            float time(RigModel model, StormherdEntity entity, float clock, float partial) {
                float t = (entity.m_9236_().m_46467_() - start + partial) / 20.0F;
                if (shiftTicks > 0.0F) {
                    float u = (clock - shiftAt) / shiftTicks;
                    if (u < 1.0F) t += shiftFrom * (1.0F - (u <= 0.0F ? 0.0F : u * u * (3.0F - 2.0F * u)));
                }
                if (loop && model.hasClip(clip)) {
                    float d = model.duration(clip);
                    // Double modulo keeps negative times inside [0, d).
                    t = ((t % d) + d) % d;
                }
                return t;
            }

            @Override
            void sample(RigModel model, StormherdEntity entity, float clock, float partial,
                        RigModel.Pose scratch, RigModel.LocalPose out) {
                // Each source samples the full clip at weight 1 with no fade; fading happens in
                // Mix.
                model.sampleSkeletonFromPose(clip, time(model, entity, clock, partial), loop, null, 1.0F,
                        scratch, entity.inPlaceAnimation());
                out.capture(scratch);
                turnRoots(model, out, turn);
                lift = entity.renderLiftFor(clip);
            }
        }

        /** A frozen copy of a drawn pose with its lift. */
        static final class Held extends Source {
            final RigModel.LocalPose pose;

            /**
             * Copies the drawn pose, so later frames overwriting it don't change what this source
             * returns.
             */
            Held(RigModel model, RigModel.LocalPose drawn, float lift) {
                pose = model.newLocalPose();
                pose.copyFrom(drawn);
                this.lift = lift;
            }

            @Override
            void sample(RigModel model, StormherdEntity entity, float clock, float partial,
                        RigModel.Pose scratch, RigModel.LocalPose out) {
                out.copyFrom(pose);
            }
        }

        /** A crossfade from one source into a clip over a number of ticks. */
        static final class Mix extends Source {
            /**
             * The source being faded out of; settle may swap it for a shorter chain.
             */
            Source from;
            final Clip to;
            final float changed;
            final float ticks;
            final RigModel.LocalPose under;
            final RigModel.LocalPose over;
            final RigModel.LocalPose mixed;
            /**
             * Last frame's rotations per node, and the hemisphere sign chosen on the first frame.
             */
            final Quaternionf[] lastOver;
            final Quaternionf[] lastUnder;
            final float[] side;
            boolean started;

            Mix(RigModel model, Source from, Clip to, float changed, float ticks) {
                this.from = from;
                this.to = to;
                this.changed = changed;
                this.ticks = ticks;
                this.under = model.newLocalPose();
                this.over = model.newLocalPose();
                this.mixed = model.newLocalPose();
                int n = model.nodes.length;
                this.lastOver = new Quaternionf[n];
                this.lastUnder = new Quaternionf[n];
                this.side = new float[n];
                for (int i = 0; i < n; i++) {
                    lastOver[i] = new Quaternionf();
                    lastUnder[i] = new Quaternionf();
                }
            }

            @Override
            int depth() { return 1 + from.depth(); }

            /**
             * Ticks 10, five ticks in: w = 0.5 stays 0.5; at 0.25 it eases to about 0.104.
             */
            float weight(float clock) {
                float w = Mth.m_14036_((clock - changed) / ticks, 0.0F, 1.0F);
                // Quintic smootherstep: zero velocity and acceleration at both ends.
                return w * w * w * (w * (w * 6.0F - 15.0F) + 10.0F);
            }

            @Override
            void sample(RigModel model, StormherdEntity entity, float clock, float partial,
                        RigModel.Pose scratch, RigModel.LocalPose out) {
                // Both sources share the scratch pose, but each captures into its own LocalPose.
                from.sample(model, entity, clock, partial, scratch, under);
                to.sample(model, entity, clock, partial, scratch, over);
                float w = weight(clock);
                blend(w);
                out.copyFrom(mixed);
                // The target lift is read fresh, not from the clip source, so it holds even before
                // to.sample sets one.
                lift = Mth.m_14179_(w, from.lift, entity.renderLiftFor(to.clip));
            }

            /**
             * Blends translation, scale and rotation. The rotation hemisphere is chosen once and then kept
             * continuous frame to frame, instead of being re-derived from a dot product near zero that could
             * flip the bone half a turn.
             */
            void blend(float w) {
                for (int i = 0; i < mixed.t.length; i++) {
                    // Lerps from the new pose toward the old by 1 - w: w = 0 gives the old pose, w
                    // = 1 the new.
                    mixed.t[i].set(over.t[i]).lerp(under.t[i], 1.0F - w);
                    mixed.s[i].set(over.s[i]).lerp(under.s[i], 1.0F - w);
                    var a = over.r[i];
                    var b = under.r[i];
                    // Negating a quaternion keeps its rotation, so aligning with last frame's
                    // value only removes sign jumps between sampled frames.
                    if (started) {
                        if (a.dot(lastOver[i]) < 0.0F) a.set(-a.x, -a.y, -a.z, -a.w);
                        if (b.dot(lastUnder[i]) < 0.0F) b.set(-b.x, -b.y, -b.z, -b.w);
                    } else {
                        side[i] = a.dot(b) >= 0.0F ? 1.0F : -1.0F;
                    }
                    // The chosen side negates the old rotation if needed, so both ends stay on one
                    // hemisphere.
                    arc(a, b, 1.0F - w, mixed.r[i], side[i]);
                    lastOver[i].set(a);
                    lastUnder[i].set(b);
                }
                started = true;
            }

            /** Slerp towards the sign-adjusted goal; near-equal ends lerp, a degenerate arc rotates in plane. */
            static void arc(Quaternionf start, Quaternionf goal, float fraction, Quaternionf out, float sign) {
                // Goal is negated when sign is -1, choosing which of its two equal representations
                // to travel towards.
                float gx = goal.x * sign, gy = goal.y * sign, gz = goal.z * sign, gw = goal.w * sign;
                float cos = Mth.m_14036_(start.x * gx + start.y * gy + start.z * gz + start.w * gw, -1.0F, 1.0F);
                // Near-identical ends use normalised lerp to avoid dividing by a tiny sine.
                if (cos > 0.9995F) {
                    out.set((1.0F - fraction) * start.x + fraction * gx, (1.0F - fraction) * start.y + fraction * gy,
                            (1.0F - fraction) * start.z + fraction * gz, (1.0F - fraction) * start.w + fraction * gw).normalize();
                    return;
                }
                double theta = Math.acos(cos);
                double sin = Math.sin(theta);
                // A tiny sine here means the ends are nearly opposite, so the path turns start
                // toward the quaternion (-y, x, -w, z), which is perpendicular to it, along a
                // great circle that reaches -start at fraction 1.
                if (sin < 1.0e-4) {
                    float cf = (float) Math.cos(fraction * Math.PI);
                    float sf = (float) Math.sin(fraction * Math.PI);
                    out.set(cf * start.x - sf * start.y, cf * start.y + sf * start.x,
                            cf * start.z - sf * start.w, cf * start.w + sf * start.z).normalize();
                    return;
                }
                // Standard slerp weights; at fraction 0 they give start, at 1 the signed goal.
                float s0 = (float) (Math.sin((1.0F - fraction) * theta) / sin);
                float s1 = (float) (Math.sin(fraction * theta) / sin);
                out.set(s0 * start.x + s1 * gx, s0 * start.y + s1 * gy,
                        s0 * start.z + s1 * gz, s0 * start.w + s1 * gw).normalize();
            }
        }

        /** The clip the source is heading to, or null. */
        static Clip newest(Source source) {
            if (source instanceof Clip clip) return clip;
            if (source instanceof Mix mix) return mix.to;
            return null;
        }

        /**
         * Either retimes a matching loop in place or pushes a new Mix whose target is the new
         * clip.
         */
        static Source handOff(RigModel model, StormherdEntity entity, Source top, RigModel.LocalPose drawn,
                              float lift, String clip, long start, boolean loop, float clock, float partial) {
            Clip last = newest(top);
            // Repeating a looping clip that the entity keeps in phase needs no crossfade.
            if (last != null && last.clip.equals(clip) && loop && last.loop && entity.keepsPhase(clip)
                    && model.hasClip(clip)) {
                // Same loop rescheduled: keep its visible phase and ease the offset out instead of blending.
                float d = model.duration(clip);
                // Example: duration 2, was 0.5, now 1.7 gives off 0.8, and an ease of max(10, 0.8
                // × 30 / 0.35) ≈ 68.6 ticks; visible time starts at 2.5, which wraps to 0.5.
                float was = last.time(model, entity, clock, partial);
                last.start = start;
                // Zeroed before reading now, so the old ease doesn't leak into the new time.
                last.shiftTicks = 0.0F;
                float now = last.time(model, entity, clock, partial);
                float off = ((was - now) % d + d) % d;
                // Offsets over half a cycle go the short way round as negative values.
                if (off > d / 2.0F) off -= d;
                last.shiftFrom = off;
                last.shiftAt = clock;
                // Ease time grows with the size of the jump, never below 10 ticks.
                last.shiftTicks = Math.max(10.0F, Math.abs(off) * 20.0F * 1.5F / RATE);
                return top;
            }
            Clip to = new Clip(clip, start, loop);
            // With no chain, a drawn pose is frozen and faded from, using the crossfade for an
            // empty previous clip name.
            if (top == null) return drawn == null ? to
                    : new Mix(model, new Held(model, drawn, lift), to, clock, entity.crossfadeTicks("", clip));
            Source from = top;
            // A one-shot clip within 0.15 s of its end turns by its end yaw while fading out,
            // matching turnFrom.
            if (last != null && !last.loop && model.hasClip(last.clip)
                    && (entity.m_9236_().m_46467_() - last.start) / 20.0F
                            >= model.duration(last.clip) - 0.15F) {
                last.turn = entity.clipEndYaw(last.clip);
            }
            // The cap applies only when a drawn pose exists; without one the chain keeps growing.
            if (from.depth() >= DEPTH && drawn != null) from = new Held(model, drawn, lift);
            return new Mix(model, from, to, clock, entity.crossfadeTicks(last == null ? "" : last.clip, clip));
        }

        /** Replaces finished mixes with their target clip, recursively down the chain. */
        static Source settle(Source source, float clock) {
            // Inner chains settle first, so a finished inner fade collapses even while the outer
            // one still runs.
            if (source instanceof Mix mix) {
                mix.from = settle(mix.from, clock);
                if (clock - mix.changed >= mix.ticks) return mix.to;
            }
            return source;
        }

        /** Samples the source into {@code pose} and returns its lift. */
        static float draw(RigModel model, StormherdEntity entity, Source top, float clock, float partial,
                          RigModel.Pose pose, boolean gpu) {
            RigModel.LocalPose from = null;
            float w = 1.0F;
            String clip;
            float time;
            boolean loop;
            float lift;
            // A Mix is sampled into its own mixed pose, then handed to the final sample as the
            // from pose at weight 0, the weight the other path uses at the instant of a clip
            // change, while naming the target clip and time.
            if (top instanceof Mix mixSource) {
                // The shared pose serves as scratch here and is overwritten by the final sample
                // below.
                mixSource.sample(model, entity, clock, partial, pose, mixSource.mixed);
                from = mixSource.mixed;
                w = 0.0F;
                clip = mixSource.to.clip;
                time = mixSource.to.time(model, entity, clock, partial);
                loop = mixSource.to.loop;
                lift = mixSource.lift;
            } else if (top instanceof Clip clipSource) {
                clip = clipSource.clip;
                time = clipSource.time(model, entity, clock, partial);
                loop = clipSource.loop;
                lift = entity.renderLiftFor(clip);
            } else {
                // No source yet: sample the entity's current clip directly.
                clip = model.hasClip(entity.clip()) ? entity.clip() : entity.idleClip();
                loop = entity.loop();
                time = (entity.m_9236_().m_46467_() - entity.animationStart() + partial) / 20.0F;
                lift = entity.renderLiftFor(clip);
            }
            if (gpu) {
                model.sampleSkeletonFromPose(clip, time, loop, from, w, pose, entity.inPlaceAnimation());
            } else {
                model.sampleFromPose(clip, time, loop, from, w, pose, entity.inPlaceAnimation());
            }
            return lift;
        }

        /** Bank rotates about a pivot raised off the feet. */
        static void bank(StormherdEntity entity, float partial, PoseStack stack) {
            float degrees = entity.bankDegrees(partial);
            if (Math.abs(degrees) < 1.0e-3F) return;
            float scale = entity.renderScale();
            float y = 0.55F * scale;
            float z = 0.2F * scale;
            stack.m_252880_(0.0F, y, z);
            stack.m_252781_(Axis.f_252403_.m_252977_(degrees));
            stack.m_252880_(0.0F, -y, -z);
        }

        /** Rotates the root nodes about Y, so every bone turns with them. */
        static void turnRoots(RigModel model, RigModel.LocalPose local, float degrees) {
            // Same root turn as turnFrom, applied to any local pose.
            if (degrees == 0.0F) return;
            var turn = new Quaternionf().rotationY((float) Math.toRadians(degrees));
            for (int node = 0; node < model.nodes.length; node++) {
                if (model.nodes[node].parent < 0) {
                    turn.transform(local.t[node]);
                    local.r[node].premul(turn);
                }
            }
        }
    }

    /**
     * Six floats per vertex (transformed position, then normal), grown when needed and never
     * shrunk.
     */
    private float[] moved = new float[0];
    private final BulkEntity bulk = new BulkEntity();

    /** Transforms the posed vertices and normals, then emits them by bulk, Sodium or plain vertex writes. */
    private void writeCpu(VertexConsumer sink, PoseStack.Pose matrix, int light, int overlay,
                          boolean quads, float[] positions, float[] normals, float[] uv, int[] indices, int[] paired) {
        // Positions and normals hold three floats per vertex, uv two.
        int count = positions.length / 3;
        if (moved.length < count * 6) moved = new float[count * 6];
        Matrix4f transform = matrix.m_252922_();
        Matrix3f normalMatrix = matrix.m_252943_();
        float[] out = moved;
        for (int vertex = 0; vertex < count; vertex++) {
            int pos = vertex * 3, base = vertex * 6;
            float x = positions[pos], y = positions[pos + 1], z = positions[pos + 2];
            float nx = normals[pos], ny = normals[pos + 1], nz = normals[pos + 2];
            // Full affine transform for positions; normals take the 3×3 normal matrix with no
            // translation.
            out[base] = transform.m00() * x + (transform.m10() * y + (transform.m20() * z + transform.m30()));
            out[base + 1] = transform.m01() * x + (transform.m11() * y + (transform.m21() * z + transform.m31()));
            out[base + 2] = transform.m02() * x + (transform.m12() * y + (transform.m22() * z + transform.m32()));
            out[base + 3] = normalMatrix.m00() * nx + (normalMatrix.m10() * ny + normalMatrix.m20() * nz);
            out[base + 4] = normalMatrix.m01() * nx + (normalMatrix.m11() * ny + normalMatrix.m21() * nz);
            out[base + 5] = normalMatrix.m02() * nx + (normalMatrix.m12() * ny + normalMatrix.m22() * nz);
        }
        // Bulk path: each vertex is stored once, then corners refer to it by index; this path
        // casts the sink to BufferBuilder.
        if (BulkEntity.takes(sink)) {
            bulk.begin(count);
            int white = BulkEntity.color(1.0F, 1.0F, 1.0F, 1.0F);
            for (int vertex = 0; vertex < count; vertex++) {
                int base = vertex * 6;
                bulk.put(vertex, out[base], out[base + 1], out[base + 2], white,
                        uv[vertex * 2], uv[vertex * 2 + 1], overlay, light,
                        out[base + 3], out[base + 4], out[base + 5]);
            }
            for (int k = 0; k < indices.length; k += 3) {
                bulk.corner(indices[k]); bulk.corner(indices[k + 1]); bulk.corner(indices[k + 2]);
                // Quad padding repeats the third corner, giving four corners per triangle.
                if (quads) bulk.corner(indices[k + 2]);
            }
            bulk.flush((BufferBuilder) sink);
            return;
        }
        // Paired-quad writing needs quad mode, paired data, the switch on and a writer for this
        // sink; corners it doesn't take are written one at a time from its returned index.
        var writer = quads && paired != null && PAIRED ? SodiumWrite.of(sink) : null;
        if (writer != null) {
            int from = SodiumWrite.quads(writer, out, uv, paired, overlay, light, true);
            for (int k = from; k < paired.length; k++) corner(sink, paired[k], light, overlay, uv);
            return;
        }
        // Plain path: one vertex call per corner, reading transformed data from moved.
        for (int k = 0; k < indices.length; k += 3) {
            corner(sink, indices[k], light, overlay, uv);
            corner(sink, indices[k + 1], light, overlay, uv);
            corner(sink, indices[k + 2], light, overlay, uv);
            if (quads) corner(sink, indices[k + 2], light, overlay, uv);
        }
    }

    /**
     * Reads moved, so it is valid only after the transform loop in writeCpu has filled that
     * vertex.
     */
    private void corner(VertexConsumer sink, int vertex, int light, int overlay, float[] uv) {
        int base = vertex * 6;
        float[] out = moved;
        sink.m_5954_(out[base], out[base + 1], out[base + 2], 1.0F, 1.0F, 1.0F, 1.0F,
                uv[vertex * 2], uv[vertex * 2 + 1], overlay, light,
                out[base + 3], out[base + 4], out[base + 5]);
    }

    /** System-property switches for distance LODs and paired-quad submission, both on by default. */
    static final boolean LODS = !"off".equals(System.getProperty("inkwright.rigLods", "on"));
    /**
     * Any value other than "off" enables each switch.
     */
    static final boolean PAIRED = !"off".equals(System.getProperty("inkwright.rigPaired", "on"));
    /**
     * Distance in blocks; a value that isn't a number makes class initialisation fail.
     */
    static final double LOD_NEAR = Double.parseDouble(System.getProperty("inkwright.rigLodNear", "48"));

    /** Shadow passes use the coarsest LOD; otherwise LOD0 within LOD_NEAR of the camera, else the coarsest. */
    private int lodFor(AuctioneerPreviewEntity entity, boolean shadow) {
        // Assumes the model has at least one LOD; callers check that first.
        int last = model.lods.length - 1;
        if (shadow) return last;
        Camera cam = f_114476_.f_114358_;
        if (cam == null) return 0; // no camera yet: draw the dense mesh
        // E.g. 30 blocks away picks LOD0 and 60 picks the last level under the default 48.
        double distance = cam.m_90583_().m_82554_(entity.m_20182_());
        return distance < LOD_NEAR ? 0 : last;
    }

    @Override
    public ResourceLocation m_5478_(AuctioneerPreviewEntity entity) {
        // A rig id of "stormherd" maps to inkwright:textures/entity/stormherd/base_color.png.
        return new ResourceLocation("inkwright", "textures/entity/" + entity.rigId() + "/base_color.png");
    }
}
