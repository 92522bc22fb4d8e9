package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.InkwrightShaders;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Builds ghost figures from living entity models. A snapshot records the posed
 * model geometry and its skin, so the ghost can be drawn without the entity.
 *
 * <p>Two capture paths, both yielding a baked, entity free mesh:
 * <ul>
 *   <li><b>Witnessed</b>: the actor entity is captured right away if it is
 *       loaded, otherwise the bake waits for that entity's next render.</li>
 *   <li><b>Summoned</b>: no live actor exists, so the mob is created from the
 *       carried registry id, turned to the carried yaw, posed once, baked and
 *       discarded.</li>
 * </ul>
 * When no snapshot exists, a default player figure is drawn instead.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class Ghosts {

    /** Vertex stride: x y z, u v, normal. */
    private static final int STRIDE = 8;

    /** Vertical offset vanilla applies when rendering living entity models. */
    private static final float MODEL_LIFT = 1.501F;

    /** Cached bake of one figure, entity free. */
    public record Snapshot(float[] mesh, int vertices, ResourceLocation skin) {}

    /**
     * Transition state for one ghost this frame.
     *
     * @param alpha     overall fade.
     * @param threshold 0 whole (all visible) to 1 fully dissolved.
     * @param bias      dissolve bias.
     * @param rim       weight of the rim.
     * @param shimmer   shimmer weight.
     */
    public record Phase(float alpha, float threshold, float bias, float rim, float shimmer) {

        /**
         * Dissolves in until {@code arrive}, holds whole, then dissolves out
         * after {@code leave}. {@code body} and {@code rim} are the peak weights.
         */
        public static Phase of(float t, float arrive, float leave, float body, float rim, float shimmer) {
            // Fade in: k runs from 0 to 1 across the arrival. With arrive 0.2 and t 0.1, k is 0.5,
            // so alpha is half of body and threshold is 0.5. If arrive is 0 this branch is never
            // taken for t of 0 or more.
            if (t < arrive) {
                float k = t / arrive;
                return new Phase(body * k, 1.0f - k, 0.7f, rim * k, shimmer);
            }
            if (t > leave) {
                // The min keeps the figure fully dissolved if t runs past 1. With leave 0.8 and t
                // 0.9, k is 0.5.
                float k = Math.min(1f, (t - leave) / (1.0f - leave));
                return new Phase(body * (1.0f - k), k, 0.0f, rim, shimmer);
            }
            return new Phase(body, 0f, 0f, rim, shimmer);
        }

        /**
         * Dissolves in until {@code formed}, then dissolves out for the rest.
         */
        public static Phase stand(float t, float formed, float body, float rim, float shimmer) {
            if (t < formed) {
                // Birth: dissolve into being up to the formed point.
                float k = t / formed;
                return new Phase(body * k, 1.0f - k, 0.7f, rim * k, shimmer);
            }
            // Unlike of, there is no hold: the figure is whole only when t equals formed exactly,
            // and starts dissolving out straight after.
            if (t > formed) {
                float k = Math.min(1f, (t - formed) / (1.0f - formed));
                return new Phase(body * (1.0f - k), k, 0.0f, rim, shimmer);
            }
            return new Phase(body, 0f, 0f, rim, shimmer); // exactly formed: whole figure
        }

        /** Whole until {@code leave}, then dissolves out, without shimmer. */
        public static Phase slide(float t, float leave, float body, float rim) {
            // Before leave the max pins k at 0, so the figure stays whole. With leave 0.6 and t
            // 0.8, k is 0.5.
            float k = Math.max(0f, (t - leave) / (1.0f - leave));
            return new Phase(body * (1.0f - k), k, 0.0f, rim, 0.0f);
        }

        /** Body weight rising to {@code formed} over the arrival. */
        public static float held(float stood, float arrive, float formed) {
            // With stood 0.5, arrive 1 and formed 0.8, this gives 0.4; once stood reaches arrive
            // it stays at formed.
            return formed * Math.min(1f, stood / arrive);
        }
    }

    /** Key for a ghost that stands in for a figure. */
    private record Standing(String figure, int key) {}

    /**
     * Keys are either Standing records, which compare by value so forget can rebuild them, or the
     * effect objects themselves.
     */
    private static final Map<Object, Snapshot> SNAPSHOTS = new HashMap<>();

    /** Actor id to the ghosts awaiting a bake from that entity's next render. */
    private static final Map<Integer, List<Object>> PENDING = new HashMap<>();

    private static Snapshot stranger;

    private Ghosts() {}

    /** Standing ghosts key by figure and slot; the others by the effect itself. */
    private static Object keyOf(Sfx.Effect fx) {
        // A standing value of 0 means the effect is not a standing ghost.
        return fx.standing() != 0 ? new Standing(fx.figure(), fx.standing()) : fx;
    }

    /** Ensure a ghost exists for an effect; uncaptured actors defer to their next render. */
    public static void want(Sfx.Effect fx) {
        Object key = keyOf(fx);
        // A ghost is baked once per key; later calls never re-pose it.
        if (SNAPSHOTS.containsKey(key)) return;

        Snapshot now = captureNow(fx);
        if (now != null) {
            SNAPSHOTS.put(key, now);
            return;
        }
        // A negative actor marks a summoned ghost. If its capture fails nothing is queued, and
        // draw falls back to the default figure.
        if (fx.actor() >= 0) {
            PENDING.computeIfAbsent(fx.actor(), k -> new ArrayList<>()).add(key);
        }
    }

    /** Forget one standing ghost. */
    public static void forget(String figure, int standing) {
        SNAPSHOTS.remove(new Standing(figure, standing));
    }

    /** Drop ghosts no live effect still references. */
    public static void sweep(List<ClientEffects.Live> live) {
        // Keeps the per-frame sweep cheap when nothing is cached.
        if (SNAPSHOTS.isEmpty() && PENDING.isEmpty()) return;
        Set<Object> keep = new HashSet<>();
        for (ClientEffects.Live one : live) {
            if (one.effect().kind() == Sfx.Kind.GHOST) keep.add(keyOf(one.effect()));
        }
        // Removing through keySet drops the map entries themselves.
        SNAPSHOTS.keySet().retainAll(keep);
        PENDING.values().forEach(l -> l.retainAll(keep));
        // Empty lists are removed so the isEmpty early exit in onLivingRendered keeps working.
        PENDING.values().removeIf(List::isEmpty);
    }

    public static void forgetAll() {
        SNAPSHOTS.clear();
        PENDING.clear();
        stranger = null;
    }

    private static Snapshot captureNow(Sfx.Effect fx) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return null;

        if (fx.actor() >= 0) {
            Entity body = minecraft.f_91073_.m_6815_(fx.actor());
            return body instanceof LivingEntity living ? capture(living, 1f) : null;
        }

        // roll carries the registry id as a float; rounding absorbs float drift, so 41.9999 reads
        // as 42.
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7942_(Math.round(fx.roll()));
        if (type == null) return null;
        Entity made = type.m_20615_(minecraft.f_91073_);
        if (made instanceof LivingEntity living) {
            living.m_5618_(fx.yaw());
            living.m_5616_(fx.yaw());
            // These fields are the first ends of the body and head lerps in pose. Setting them to
            // the same yaw keeps the lerp from blending toward another angle, and the net head yaw
            // comes out 0.
            living.f_20884_ = fx.yaw();
            living.f_20886_ = fx.yaw();
            Snapshot baked = capture(living, 1f);
            // The temporary mob is discarded once baked; the snapshot keeps only floats and the
            // skin.
            made.m_146870_();
            return baked;
        }
        return null;
    }

    private static Snapshot capture(LivingEntity body, float partialTick) {
        EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(body);
        // Non-living renderers have no model to bake. The null result leaves the ghost uncached.
        if (!(renderer instanceof LivingEntityRenderer living)) return null;
        EntityModel model = living.m_7200_();
        ResourceLocation skin = living.m_5478_(body);
        // The model belongs to the renderer and is shared by every entity it draws, so posing and
        // baking happen back to back.
        pose(body, model, partialTick);
        return bake(model, skin);
    }

    /**
     * Pose the model the way {@code LivingEntityRenderer} does: body and head
     * yaw lerped, the head's relative yaw clamped, the walk animation for the
     * limbs, and for players the part visibility and crouch, so a target's
     * jacket, hat and crouch survive the bake.
     */
    private static void pose(LivingEntity body, EntityModel model, float partialTick) {
        model.f_102608_ = body.m_21324_(partialTick);
        model.f_102609_ = body.m_20159_();
        model.f_102610_ = body.m_6162_();

        float bodyYaw = Mth.m_14189_(partialTick, body.f_20884_, body.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, body.f_20886_, body.f_20885_);
        // Head yaw relative to the body is held within ±85 degrees: a head at 100 over a body at 0
        // bakes at 85.
        float netHeadYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -85f, 85f);
        float headPitch = Mth.m_14179_(partialTick, body.f_19860_, body.m_146909_());
        float age = body.f_19797_ + partialTick;

        float limbSwingAmount = 0f;
        float limbSwing = 0f;
        // Outside this condition both values stay 0 and the limbs bake at rest.
        if (!body.m_20159_() && body.m_6084_()) {
            limbSwingAmount = Math.min(1.0f, body.f_267362_.m_267711_(partialTick));
            limbSwing = body.f_267362_.m_267590_(partialTick);
            if (body.m_6162_()) limbSwing *= 3.0f;
        }

        // Players keep their chosen skin layers; arm poses are reset to empty.
        if (model instanceof PlayerModel<?> player && body instanceof AbstractClientPlayer shown) {
            // Every part is made visible first; the lines after it then hide the layers the player
            // has turned off.
            player.m_8009_(true);
            player.f_102809_.f_104207_ = shown.m_36170_(PlayerModelPart.HAT);
            player.f_103378_.f_104207_ = shown.m_36170_(PlayerModelPart.JACKET);
            player.f_103376_.f_104207_ = shown.m_36170_(PlayerModelPart.LEFT_PANTS_LEG);
            player.f_103377_.f_104207_ = shown.m_36170_(PlayerModelPart.RIGHT_PANTS_LEG);
            player.f_103374_.f_104207_ = shown.m_36170_(PlayerModelPart.LEFT_SLEEVE);
            player.f_103375_.f_104207_ = shown.m_36170_(PlayerModelPart.RIGHT_SLEEVE);
            player.f_102817_ = shown.m_6047_();
            // Empty arm poses keep held-item poses out of the bake.
            player.f_102815_ = HumanoidModel.ArmPose.EMPTY;
            player.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        }

        // Prepare runs before the animation setup, in the same order the vanilla renderer uses.
        model.m_6839_(body, limbSwing, limbSwingAmount, partialTick);
        model.m_6973_(body, limbSwing, limbSwingAmount, age, netHeadYaw, headPitch);
    }

    /** Bake posed model geometry into a mesh, flipped upright and lifted to the feet. */
    private static Snapshot bake(EntityModel<?> model, ResourceLocation skin) {
        Recorder recorder = new Recorder();
        PoseStack stack = new PoseStack();
        // Negating two axes is a 180 degree turn about Z, so triangle winding, and with it face
        // culling, is kept.
        stack.m_85841_(-1.0f, -1.0f, 1.0f);
        // Model feet sit at +1.5 in model space. After this shift they sit at -0.001, and the flip
        // puts them 0.001 above the origin.
        stack.m_252880_(0f, -MODEL_LIFT, 0f);
        // 15728880 is 0xF000F0, full packed block and sky light. The colour arguments are dropped
        // by Recorder.
        model.m_7695_(stack, recorder, 15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        // The mesh array has spare capacity; only vertices times STRIDE floats are valid.
        return new Snapshot(recorder.mesh(), recorder.count(), skin);
    }

    /** Bake pending ghosts from the model their actor was just rendered with. */
    @SubscribeEvent
    public static void onLivingRendered(RenderLivingEvent.Post<?, ?> event) {
        if (PENDING.isEmpty()) return;
        // Removing the entry means each actor is baked at most once for the keys queued so far.
        List<Object> keys = PENDING.remove(event.getEntity().m_19879_());
        if (keys == null || keys.isEmpty()) return;

        LivingEntityRenderer renderer = event.getRenderer();
        // At Post the renderer's model still holds the pose from this entity's render. The next
        // render will re-pose it.
        Snapshot baked = bake(renderer.m_7200_(), renderer.m_5478_(event.getEntity()));
        // All waiting keys share one Snapshot instance.
        for (Object k : keys) SNAPSHOTS.put(k, baked);
    }

    /** Fallback figure: the default player model in its rest pose with the default skin. */
    private static Snapshot stranger() {
        if (stranger != null) return stranger;
        EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_()
                .getSkinMap().get("default");
        if (renderer instanceof LivingEntityRenderer<?, ?> living
                && living.m_7200_() instanceof PlayerModel<?> model) {
            model.m_8009_(true);
            // Each part is reset so the fallback bakes in its rest pose, whatever entity the
            // shared model last drew.
            for (ModelPart part : new ModelPart[] {
                    model.f_102808_, model.f_102809_, model.f_102810_, model.f_102811_,
                    model.f_102812_, model.f_102813_, model.f_102814_, model.f_103378_, model.f_103375_,
                    model.f_103374_, model.f_103377_, model.f_103376_
            }) part.m_233569_();
            model.f_102817_ = false;
            model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
            model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
            stranger = bake(model, DefaultPlayerSkin.m_118626_());
            return stranger;
        }
        // With no default player renderer there is no fallback, and draw reports false.
        return null;
    }

    /** World position of an effect at progress {@code t}, eased out along its heading by its radius. */
    public static Vec3 at(Sfx.Effect fx, float t) {
        Vec3 from = new Vec3(fx.x(), fx.y(), fx.z());
        if (fx.radius() <= 0f) return from;
        double heading = Math.toRadians(fx.pitch()); // the heading is carried in pitch
        // Ease-out: t 0.5 gives 0.75 of the radius, and t 1 gives all of it.
        float eased = 1f - (1f - t) * (1f - t);
        double far = fx.radius() * eased;
        // A heading of 0 degrees moves along +x, and 90 degrees along +z.
        return from.m_82520_(Math.cos(heading) * far, 0, Math.sin(heading) * far);
    }

    /**
     * Draw one ghost at {@code at}. Returns false only when no mesh, not even
     * the fallback figure, is available; true when drawn or when nothing needs
     * drawing (faded out, or the camera is inside the figure).
     *
     * <p>The ghost also fades as the camera closes in on its column.
     */
    public static boolean draw(PoseStack pose, MultiBufferSource buffers, Sfx.Effect fx,
                               Vec3 at,
                               Vec3 eye, Phase phase) {
        // Both fully faded and fully dissolved: nothing would show.
        if (phase.alpha() <= 0.003f && phase.threshold() >= 1f) return true;

        // Proximity fade: dissolve as the camera enters the figure's column.
        float near = inside(at, eye);
        // All early returns come before the push, so push and pop stay balanced.
        if (near <= 0.01f) return true;
        if (near < 1f) phase = new Phase(
                phase.alpha() * near, phase.threshold(), phase.bias(), phase.rim() * near,
                phase.shimmer());

        Snapshot snapshot = SNAPSHOTS.get(keyOf(fx));
        if (snapshot == null) {
            snapshot = stranger();
            if (snapshot == null) return false;
        }

        // Tint from the effect colour, slightly shifted towards blue.
        float red = (fx.colorARGB() >> 16 & 0xff) / 255.0f * 0.92f;
        float green = (fx.colorARGB() >> 8 & 0xff) / 255.0f * 0.97f;
        float blue = Math.min(1.0f, (fx.colorARGB() & 0xff) / 255.0f * 1.06f);

        ShaderInstance shader = InkwrightShaders.ghost();
        shader.m_173356_("DissolveThreshold").m_5985_(phase.threshold());
        shader.m_173356_("DissolveEdge").m_5985_(0.08f);
        shader.m_173356_("DissolveBias").m_5985_(phase.bias());
        shader.m_173356_("RimColor").m_5805_(red, green, blue, phase.rim());
        shader.m_173356_("RimPower").m_5985_(3.0f);
        // Mostly desaturated body.
        shader.m_173356_("Desaturate").m_5985_(0.85f);
        shader.m_173356_("Shimmer").m_5985_(phase.shimmer());
        // Given camera-relative, matching the offsets the pose already carries.
        shader.m_173356_("GhostOrigin").m_5889_(
                (float) (at.f_82479_ - eye.f_82479_), (float) (at.f_82480_ - eye.f_82480_),
                (float) (at.f_82481_ - eye.f_82481_));

        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Face the model along the carried yaw, as vanilla entity renderers do.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - fx.yaw()));

        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();

        RenderType depth = InkwrightRenderTypes.ghostDepth(snapshot.skin());
        RenderType colour = InkwrightRenderTypes.ghost(snapshot.skin());

        // 1. Depth pass first, flushed before the colour pass.
        emit(buffers.m_6299_(depth), snapshot, matrix, normals, red, green, blue, phase.alpha());
        // Only a BufferSource can be flushed here. Flushing the depth pass first lays down the
        // nearest surfaces before any colour is drawn.
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(depth);

        // 2. Colour pass on top.
        emit(buffers.m_6299_(colour), snapshot, matrix, normals, red, green, blue, phase.alpha());
        if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(colour);

        pose.m_85849_();
        return true;
    }

    /**
     * Camera proximity factor: 1 when the camera is outside the figure's height
     * band, otherwise a smoothstep of the horizontal distance, reaching 0 close
     * to the figure's centre.
     */
    static float inside(Vec3 at, Vec3 eye) {
        // The fade only applies with the eye from 0.3 below to 2.2 above the ghost's feet.
        double up = eye.f_82480_ - at.f_82480_;
        if (up < -0.3 || up > 2.2) return 1f;
        double dx = eye.f_82479_ - at.f_82479_;
        double dz = eye.f_82481_ - at.f_82481_;
        // Horizontal distance 0.35 or less gives 0, and 0.9 or more gives 1. At 0.625 k is 0.5,
        // and the smoothstep is also 0.5.
        double k = Mth.m_14008_((Math.sqrt(dx * dx + dz * dz) - 0.35) / 0.55, 0.0, 1.0);
        return (float) (k * k * (3.0 - 2.0 * k));
    }

    private static void emit(VertexConsumer buffer, Snapshot snapshot, Matrix4f matrix,
                             Matrix3f normals, float red, float green, float blue, float alpha) {
        float[] mesh = snapshot.mesh();
        // The bound comes from vertices, not mesh.length, because the array is over-allocated.
        int floats = snapshot.vertices() * STRIDE;
        for (int i = 0; i < floats; i += STRIDE) {
            buffer.m_252986_(matrix, mesh[i], mesh[i + 1], mesh[i + 2])
                    .m_85950_(red, green, blue, alpha)
                    .m_7421_(mesh[i + 3], mesh[i + 4])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(normals, mesh[i + 5], mesh[i + 6], mesh[i + 7])
                    .m_5752_();
        }
    }

    public static boolean has(Sfx.Effect fx) {
        return SNAPSHOTS.containsKey(keyOf(fx));
    }

    /** Records each vertex's position, uv and normal into a flat, growing array. */
    private static final class Recorder implements VertexConsumer {

        /**
         * Starts with room for 512 vertices and doubles as needed.
         */
        private float[] mesh = new float[STRIDE * 512];
        private int count;

        private float x, y, z, u, v, nx, ny, nz;

        float[] mesh() {
            return mesh;
        }

        int count() {
            return count;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Colour comes from the draw call, so the baked mesh can be retinted every frame.
            return this; // colour is supplied at draw time
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        /**
         * Overlay and light are also supplied at draw time.
         */
        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            this.nx = x;
            this.ny = y;
            this.nz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            int at = count * STRIDE;
            // Doubling keeps appends amortised constant; only the filled part is copied.
            if (at + STRIDE > mesh.length) {
                float[] grown = new float[mesh.length * 2];
                System.arraycopy(mesh, 0, grown, 0, at);
                mesh = grown;
            }
            mesh[at] = x;
            mesh[at + 1] = y;
            mesh[at + 2] = z;
            mesh[at + 3] = u;
            mesh[at + 4] = v;
            mesh[at + 5] = nx;
            mesh[at + 6] = ny;
            mesh[at + 7] = nz;
            count++;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {}

        @Override
        public void m_141991_() {}
    }
}
