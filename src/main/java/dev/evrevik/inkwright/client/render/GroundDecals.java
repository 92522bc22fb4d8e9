package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.common.spell.GroundDecal;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.slf4j.LoggerFactory;

/**
 * Patterns laid on the ground for decal effects: one quad on top of each block found under the effect, shaded by the ground decal shader.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class GroundDecals {
    private GroundDecals() {
    }

    /** How far above the block top the quads sit. */
    static final float LIFT = 0.015f;
    /** How far above and below the effect's block each column is searched. */
    static final int ABOVE = 8;
    static final int BELOW = 12;
    /** Ticks before the block tops under an effect are found again. */
    static final long REFIND = 20;

    private record Top(int x, int z, float y) {
    }

    private record Mesh(List<Top> tops, long found) {
    }

    /**
     * Holds one mesh per active decal effect. It is cleared on logout and whenever nothing is
     * drawn, and pruned after each pass to the effects still drawn.
     */
    private static final Map<Sfx.Effect, Mesh> MESHES = new HashMap<>();

    /**
     * Never reset, not even by logout, so the warning appears once per run.
     */
    private static boolean warned;

    /**
     * Draws after translucent blocks when {@code Minecraft.m_91085_()} holds; otherwise {@link #afterLevel} draws.
     */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        // afterLevel tests the same condition the other way round, so at most one of the two draws
        // in a frame.
        if (!Minecraft.m_91085_()) {
            return;
        }

        draw(event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix(), event.getCamera(), event.getPartialTick());
    }

    /** Draws when {@code Minecraft.m_91085_()} does not hold, with the view rotation built from the camera's pitch and yaw. */
    static void afterLevel(RenderLevelStageEvent event) {
        if (Minecraft.m_91085_()) {
            return;
        }

        Camera camera = event.getCamera();
        // Pitch, then yaw turned half a circle. There is no roll and no translation, since quads()
        // makes positions camera-relative.
        Matrix4f view = new Matrix4f()
                .rotationX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180f));

        draw(view, event.getProjectionMatrix(), camera, event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        MESHES.clear();
    }

    /** @param view camera rotation that camera-relative positions are transformed by */
    private static void draw(Matrix4f view, Matrix4f projection, Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        long now = level.m_46467_();

        List<ClientEffects.Live> decals = new ArrayList<>();
        for (ClientEffects.Live one : ClientEffects.active(now)) {
            if (one.effect().kind() == Sfx.Kind.DECAL) {
                decals.add(one);
            }
        }

        // Clearing here forces every mesh to be found again the next time decals draw.
        if (decals.isEmpty() || ShaderPacks.isActive()) {
            // Nothing is drawn, so no mesh is kept.
            MESHES.clear();
            return;
        }

        ShaderInstance shader = InkwrightShaders.groundDecal();
        if (shader == null) {
            if (!warned) {
                // Logged once per session.
                warned = true;
                LoggerFactory.getLogger(GroundDecals.class).warn("Inkwright: the ground decal shader did not load; nothing is laid on the ground (logged once)");
            }

            // The meshes are left as they are while the shader is missing.
            return;
        }

        Set<Sfx.Effect> alive = new HashSet<>();
        Vec3 eye = camera.m_90583_();

        // Saved so they can be restored after drawing.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();

        // Identity model-view: the view rotation is applied to the vertices themselves.
        PoseStack modelView = RenderSystem.getModelViewStack();
        // Pushed here and popped in the finally block; the two must stay paired.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        RenderSystem.enableBlend();
        // Additive blending only brightens, so the order the quads are drawn in does not matter.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Depth is tested, so decals hide behind nearer geometry. It is not written, so decals do
        // not hide each other or anything drawn later.
        RenderSystem.depthMask(false);
        // Culling is off, so the corner winding in quads() does not matter.
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> shader);

        try {
            // The finally block restores state even if a draw throws, but the pruning after it
            // then does not run.
            for (ClientEffects.Live one : decals) {
                Sfx.Effect fx = one.effect();
                GroundDecal.Pattern pattern = GroundDecal.Pattern.of(fx);
                if (pattern == null) {
                    continue;
                }

                // Marked alive before the fade test, so a faded-out effect keeps its mesh. An
                // effect with no pattern is never marked and loses its mesh.
                alive.add(fx);

                float fade = fadeOf(one, now, partialTick);
                if (fade <= 0.003f) {
                    continue;
                }

                // Clamped to 0.5..40 blocks. A radius of 100 uses 40, which also bounds the search
                // in find to 83 by 83 columns.
                float reach = Math.min(40f, Math.max(0.5f, fx.radius()));

                Mesh mesh = MESHES.get(fx);
                // Example: tops found at time 100 are found again at 120 or later.
                if (mesh == null || now - mesh.found() >= REFIND) {
                    mesh = new Mesh(find(level, fx, reach), now);
                    MESHES.put(fx, mesh);
                }
                if (mesh.tops().isEmpty()) {
                    continue;
                }

                float grown = GroundDecal.grown(fx, one.stood(now, partialTick));

                shader.m_173356_("Pattern").m_5985_(pattern.ordinal());
                // The four components are the full reach, the grown reach, the ticks stood and the
                // roll in radians.
                shader.m_173356_("Reach").m_5805_(reach, grown * reach, one.stood(now, partialTick), (float) Math.toRadians(fx.roll()));

                quads(view, eye, fx, mesh, fade);
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
        }

        // Drop the meshes of effects that are no longer active.
        MESHES.keySet().retainAll(alive);
    }

    /** The number of block tops found for the effect, or -1 when no mesh is held for it. */
    public static int topsOf(Sfx.Effect fx) {
        Mesh mesh = MESHES.get(fx);
        return mesh == null ? -1 : mesh.tops().size();
    }

    /** Fade in over the first ticks and fade out before expiry. */
    static float fadeOf(ClientEffects.Live one, long now, float partialTick) {
        Sfx.Effect fx = one.effect();

        float stood = one.stood(now, partialTick);
        // A tick count of zero or below is treated as 1.
        float left = Math.max(1, fx.ticks()) - one.sinceLast(now, partialTick);

        // The fade-out lasts a quarter of the life, held between 4 and 30 ticks. Example: a
        // 100-tick effect fades over its last 25 ticks, so with 10 ticks left it is at 0.4.
        float out = Math.min(30f, Math.max(4f, fx.ticks() * 0.25f));

        // Full strength after 3 ticks stood. The lower of fade-in and fade-out wins, clamped to
        // 0..1.
        return Math.max(0f, Math.min(1f, Math.min(stood / 3f, left / out)));
    }

    /** One upward-facing quad per block top, in the effect's colour, with UVs relative to the effect's centre. */
    private static void quads(Matrix4f view, Vec3 eye, Sfx.Effect fx, Mesh mesh, float fade) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

        int r = fx.colorARGB() >> 16 & 0xFF;
        int g = fx.colorARGB() >> 8 & 0xFF;
        int b = fx.colorARGB() & 0xFF;
        // The colour's own alpha byte is ignored; only fade sets alpha.
        int a = Math.round(255 * fade);

        Vector3f v = new Vector3f();
        for (Top top : mesh.tops()) {
            float y = top.y() + LIFT;

            for (int corner = 0; corner < 4; corner++) {
                // Corners go (0,0), (1,0), (1,1), (0,1), once around the block top.
                int dx = corner == 1 || corner == 2 ? 1 : 0;
                int dz = corner >= 2 ? 1 : 0;

                double x = top.x() + dx;
                double z = top.z() + dz;

                // The subtraction is done in double before the float cast, which keeps precision
                // far from the origin.
                view.transformPosition((float) (x - eye.f_82479_), (float) (y - eye.f_82480_), (float) (z - eye.f_82481_), v);

                // UVs are block offsets from the effect's centre, not 0..1, in the same units as
                // the Reach uniform.
                builder.m_5483_(v.x, v.y, v.z)
                        .m_6122_(r, g, b, a)
                        .m_7421_((float) (x - fx.x()), (float) (z - fx.z()))
                        .m_5752_();
            }
        }

        BufferUploader.m_231202_(builder.m_231175_());
    }

    private static List<Top> find(ClientLevel level, Sfx.Effect fx, float reach) {
        List<Top> tops = new ArrayList<>();

        int cx = (int) Math.floor(fx.x());
        int cz = (int) Math.floor(fx.z());
        int cy = (int) Math.floor(fx.y());

        // Searches one column beyond the reach on each side. Example: reach 0.5 gives span 2, a 5
        // by 5 grid before the distance test.
        int span = (int) Math.ceil(reach) + 1;

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -span; dx <= span; dx++) {
            for (int dz = -span; dz <= span; dz++) {
                // Skip columns whose nearest point lies outside the reach.
                double nx = Math.max(cx + dx, Math.min(fx.x(), cx + dx + 1)) - fx.x();
                double nz = Math.max(cz + dz, Math.min(fx.z(), cz + dz + 1)) - fx.z();
                // The nearest point is found by clamping the centre into the column. Columns are
                // kept up to half a block beyond the reach.
                if (nx * nx + nz * nz > (reach + 0.5) * (reach + 0.5)) {
                    continue;
                }

                float top = topOf(level, at, cx + dx, cy, cz + dz);
                if (!Float.isNaN(top)) {
                    tops.add(new Top(cx + dx, cz + dz, top));
                }
            }
        }

        return tops;
    }

    /** Top of the first collision shape below open space, searching down the column, or NaN when there is none. */
    static float topOf(ClientLevel level, BlockPos.MutableBlockPos at, int x, int cy, int z) {
        boolean open = false;

        // Searching top down returns the highest surface below open space. A solid cell is ignored
        // until open space has been seen above it.
        for (int y = cy + ABOVE; y >= cy - BELOW; y--) {
            at.m_122178_(x, y, z);

            BlockState state = level.m_8055_(at);
            VoxelShape shape = state.m_60812_(level, at);

            if (shape.m_83281_()) {
                open = true;
            } else if (open) {
                // The shape's top is added to the block's y, so a shape reaching half height gives
                // y + 0.5.
                return y + (float) shape.m_83297_(Direction.Axis.Y);
            }
        }

        // NaN when the whole range is open, or when no solid cell lies below an open one.
        return Float.NaN;
    }
}
