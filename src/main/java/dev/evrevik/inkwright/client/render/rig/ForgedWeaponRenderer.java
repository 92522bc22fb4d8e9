/*
 * Reads one weapon mesh per ForgedWeaponKind from resources, turns each into GPU buffers on the
 * render thread, and draws the matching mesh whenever a forged weapon item is rendered. The static
 * meshes map and shader are shared by every renderer instance, and rendering draws nothing until
 * reload has uploaded the meshes and a shader is set. Outside inventory slots, the render method
 * stacks pose transforms for hand orientation, bow raise, resting hold and model scaling, then
 * calls Mesh.draw. Mesh.draw binds a render type and issues a raw indexed GL draw with either the
 * weapon shader or whatever shader a shader pack leaves active.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.ShaderPacks;
import dev.evrevik.inkwright.common.forge.ForgedWeaponItem;
import dev.evrevik.inkwright.common.forge.ForgedWeaponKind;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws a forged weapon in the world and in either hand from its uploaded mesh, using the weapon
 * shader, or the vanilla shader while a shader pack is active. In inventory slots the flat item
 * sprite is drawn instead.
 */
public final class ForgedWeaponRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Assigned outside this class. The render method skips 3D drawing while it is null, and the
     * weapon render types read it through their shader supplier.
     */
    static ShaderInstance shader;

    /**
     * Keyed by ForgedWeaponKind id. It is replaced only inside the upload step of reload, which
     * runs on the render thread, so the GL objects it holds are created and deleted there.
     */
    private static final Map<String, Mesh> meshes = new HashMap<>();

    public ForgedWeaponRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /** Supplies the first person hand transform and the custom item renderer. */
    public static void attach(Consumer<IClientItemExtensions> consumer) {
        // Each extensions object makes its renderer on the first getCustomRenderer call and
        // returns that same instance afterwards.
        consumer.accept(new IClientItemExtensions() {
            private ForgedWeaponRenderer renderer;

            @Override
            public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player,
                                                   HumanoidArm arm, ItemStack stack, float partial,
                                                   float equip, float swing) {
                return WeaponMotion.firstPerson(pose, player, arm, stack, partial, equip, swing);
            }

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new ForgedWeaponRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * Work is split in two: the mesh files are read into bytes here on the calling thread, and GL
     * work waits for the upload step. A kind whose file is missing or unreadable throws
     * IllegalStateException before any mesh is replaced, so the old meshes stay in use.
     */
    public static void reload(ResourceManager resources) {
        WeaponAnimationRig.reload(resources);
        Map<String, byte[]> loaded = new HashMap<>();
        for (ForgedWeaponKind kind : ForgedWeaponKind.values()) {
            try (InputStream in = resources.m_215595_(
                    new ResourceLocation("inkwright", "weapons/" + kind.id() + "_world.mesh"))) {
                loaded.put(kind.id(), in.readAllBytes());
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot load weapon " + kind, ex);
            }
        }
        // Creating and deleting GL objects needs the render thread, so this step holds every GL
        // call of the reload.
        Runnable upload = () -> {
            WeaponMotion.clear();
            // Old meshes release their vertex array and buffers before the map is cleared, since
            // dropping the map entries alone would not free GPU memory.
            meshes.values().forEach(Mesh::close);
            meshes.clear();
            loaded.forEach((id, bytes) -> meshes.put(id, new Mesh(bytes)));
            // The byte arrays are needed only until the GPU copies exist.
            loaded.clear();
            // Release the cached weapon textures so they are loaded again on next use.
            for (ForgedWeaponKind kind : ForgedWeaponKind.values()) {
                for (String map : new String[] {"base_color", "metallic_roughness", "normal"}) {
                    Minecraft.m_91087_().m_91097_().m_118506_(
                            new ResourceLocation("inkwright", "textures/weapons/" + kind.id() + "/" + map + ".png"));
                }
            }
        };
        // Runs at once when already on the render thread, and otherwise is queued to run there
        // later.
        if (RenderSystem.isOnRenderThread()) {
            upload.run();
        } else {
            RenderSystem.recordRenderCall(upload::run);
        }
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transform, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        // Stacks of any other item draw nothing.
        if (!(stack.m_41720_() instanceof ForgedWeaponItem forged)) {
            return;
        }
        String forgedId = forged.kind.id();
        if (transform == ItemDisplayContext.GUI) {
            // Slots show the flat item sprite as a single full-bright quad.
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(
                    new ResourceLocation("inkwright", "textures/item/magic_" + forgedId + ".png")));
            PoseStack.Pose last = pose.m_85850_();
            // Corners run from (0,0) to (1,1) at depth 0.5 with v flipped against y, so texture
            // row 0 lands at the top edge (y = 1) and the sprite appears upright. Every vertex is
            // opaque white with a normal along +z.
            consumer.m_252986_(last.m_252922_(), 0, 0, 0.5F).m_6122_(255, 255, 255, 255)
                    .m_7421_(0, 1).m_86008_(overlay).m_85969_(0xF000F0).m_252939_(last.m_252943_(), 0, 0, 1).m_5752_();
            consumer.m_252986_(last.m_252922_(), 1, 0, 0.5F).m_6122_(255, 255, 255, 255)
                    .m_7421_(1, 1).m_86008_(overlay).m_85969_(0xF000F0).m_252939_(last.m_252943_(), 0, 0, 1).m_5752_();
            consumer.m_252986_(last.m_252922_(), 1, 1, 0.5F).m_6122_(255, 255, 255, 255)
                    .m_7421_(1, 0).m_86008_(overlay).m_85969_(0xF000F0).m_252939_(last.m_252943_(), 0, 0, 1).m_5752_();
            consumer.m_252986_(last.m_252922_(), 0, 1, 0.5F).m_6122_(255, 255, 255, 255)
                    .m_7421_(0, 0).m_86008_(overlay).m_85969_(0xF000F0).m_252939_(last.m_252943_(), 0, 0, 1).m_5752_();
            return;
        }
        boolean firstPerson = transform == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || transform == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        Mesh mesh = meshes.get(forgedId);
        // Both can be missing before the first upload or before the shader is set; the weapon is
        // then simply not drawn in 3D.
        if (mesh == null || shader == null) {
            return;
        }
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.m_109911_();
        }
        pose.m_85836_();
        // Moves the origin by half a unit on each axis; the matching pose pop at the end undoes
        // this and every later transform.
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        // The per-kind length holds for hand views; ground items use 0.55 and fixed displays 0.85.
        float targetLength = WeaponPresentation.length(forged.kind);
        boolean worldModel = transform == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || transform == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (transform == ItemDisplayContext.GROUND) {
            targetLength = 0.55F;
        } else if (transform == ItemDisplayContext.FIXED) {
            targetLength = 0.85F;
        }
        // Bow draw pull for the hand that shows the weapon.
        float drawPull = 0;
        // In first person the owner is always the local player; other views look the owner up from
        // the stack and may get null, which skips all owner-based steps below.
        AbstractClientPlayer bowOwner =
                firstPerson ? Minecraft.m_91087_().f_91074_ : WeaponRenderContext.owner(stack);
        if (bowOwner != null && (firstPerson || worldModel)) {
            HumanoidArm arm = transform == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    || transform == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                    ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            // The shown arm maps to MAIN_HAND when it is the owner's main arm and to OFF_HAND
            // otherwise; for example, a left-hand view of a left-handed player gives MAIN_HAND.
            InteractionHand hand = arm == bowOwner.m_5737_()
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (bowOwner.m_6117_() && bowOwner.m_7655_() == hand) {
                drawPull = WeaponMotion.draw(bowOwner, forged.kind, Minecraft.m_91087_().m_91296_());
            }
        }
        // Non-bow weapons in third person get the rotation from the arm's base orientation to the
        // target one: inverse(base) times target. A target equal to base adds no rotation.
        if (!firstPerson && worldModel && bowOwner != null && forged.kind != ForgedWeaponKind.BOW) {
            HumanoidArm arm = transform == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                    ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            InteractionHand hand = arm == bowOwner.m_5737_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            float partial = Minecraft.m_91087_().m_91296_();
            // The arm rotation is turned by a half turn (π radians) about Y before serving as the
            // base for orient.
            Quaternionf base = WeaponRenderContext.armRotation(arm).rotateY((float) Math.PI);
            WeaponAnimationRig.Frame frame = WeaponMotion.frame(bowOwner, hand, forged.kind, partial);
            Quaternionf target = WeaponOrientation.orient(forged.kind, base,
                    WeaponMotion.swingVelocity(bowOwner, hand, forged.kind, partial, false),
                    WeaponMotion.orientationWeight(bowOwner, hand, forged.kind, partial), false,
                    (float) Math.toRadians(bowOwner.m_5686_(partial)), frame.hand().pitch());
            pose.m_252781_(new Quaternionf(base).invert().mul(target));
        }
        if (!firstPerson && worldModel && bowOwner != null && forged.kind == ForgedWeaponKind.BOW) {
            HumanoidArm arm = transform == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            InteractionHand hand = arm == bowOwner.m_5737_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            // Runs from 0 (bow hangs) to 1 (bow fully raised).
            float raise = 0;
            // With the playeranimator mod present, raise comes from the animated arm pitch:
            // |pitch| / 90, capped at 1, times the blend weight. For example, pitch -45 with
            // weight 1 gives 0.5, so the two rotations below are -45 and 45 degrees. Without that
            // mod, raise jumps to 1 while the bow is in use in this hand.
            if (ModList.get().isLoaded("playeranimator")) {
                float partial = Minecraft.m_91087_().m_91296_();
                float elevation = Math.min(1.0F, Math.abs(WeaponMotion.frame(bowOwner, hand, forged.kind, partial)
                                .mainArm().pitch()) / 90F);
                raise = elevation * WeaponMotion.blendWeight(bowOwner, hand, forged.kind, partial);
            } else if (bowOwner.m_6117_() && bowOwner.m_7655_() == hand) {
                raise = 1;
            }
            pose.m_252781_(Axis.f_252529_.m_252977_(-90 * raise));
            pose.m_252781_(Axis.f_252436_.m_252977_(90 * raise));
        }
        if (!firstPerson && worldModel) {
            // The resting hold fades as the hand's animation blends in.
            float rest = 0;
            // With no owner, rest stays 0 and the resting hold is applied at that weight.
            if (bowOwner != null) {
                HumanoidArm arm = transform == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
                InteractionHand hand = arm == bowOwner.m_5737_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                rest = WeaponMotion.blendWeight(bowOwner, hand, forged.kind, Minecraft.m_91087_().m_91296_());
            }
            WeaponPresentation.restingHold(pose, forged.kind, rest);
        }
        // The mesh height from the file header and the chosen target length go to
        // WeaponPresentation.model, with the last flag true for any hand view.
        WeaponPresentation.model(pose, forged.kind, mesh.height, targetLength,
                firstPerson || worldModel);
        if (!firstPerson && worldModel && bowOwner != null) {
            // Remember this frame's matrix of the weapon held in third person.
            WeaponRenderContext.recordWeapon(pose.m_85850_().m_252922_());
        }
        // Draws with the final pose matrix before the pop below.
        mesh.draw(forgedId, pose.m_85850_().m_252922_(), light, overlay, drawPull);
        pose.m_85849_();
    }

    /**
     * Owns one GL vertex array with a vertex buffer and an index buffer; count is the number of
     * 32-bit indices passed to glDrawElements.
     */
    private static final class Mesh {
        final int vao, vbo, ebo, count;
        final float height;

        Mesh(byte[] bytes) {
            // The file is little-endian; the leading tag must match the fixed value, and any other
            // value rejects the file before anything else is read.
            ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (data.getInt() != 0x49575031) {
                throw new IllegalArgumentException("Invalid weapon mesh");
            }
            int vertices = data.getInt();
            count = data.getInt();
            // Of the six header floats only the second and fifth are kept, as lower and upper.
            data.getFloat();
            float lower = data.getFloat();
            data.getFloat();
            data.getFloat();
            float upper = data.getFloat();
            data.getFloat();
            // The floor keeps height positive; for example, upper equal to lower gives 0.001
            // instead of 0.
            height = Math.max(1.0E-3F, upper - lower);
            // 36-byte header, 32-byte vertices (position, normal, uv), 32-bit indices.
            if (vertices < 1 || count < 3 || bytes.length != 36 + vertices * 32 + count * 4) {
                throw new IllegalArgumentException("Corrupt weapon mesh");
            }
            // The caller's vertex array and array buffer bindings are saved and restored in
            // finally. The index buffer binding is stored inside the new vertex array, so
            // restoring the old array also restores the old index binding.
            int previousArray = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
            int previousBuffer = GL33.glGetInteger(GL33.GL_ARRAY_BUFFER_BINDING);
            vao = GL33.glGenVertexArrays();
            vbo = GL33.glGenBuffers();
            ebo = GL33.glGenBuffers();
            // GL reads from native memory, so the body past the header is copied off-heap and
            // freed in finally once both uploads have copied it.
            ByteBuffer gpu = MemoryUtil.memAlloc(bytes.length - 36);
            try {
                gpu.put(bytes, 36, bytes.length - 36).flip();
                GL33.glBindVertexArray(vao);
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
                // The limit makes the vertex buffer take only the vertex bytes, not the index
                // bytes that follow them.
                gpu.limit(vertices * 32);
                GL33.glBufferData(GL33.GL_ARRAY_BUFFER, gpu, GL33.GL_STATIC_DRAW);
                // Position, normal and uv go to locations 0, 5 and 2 at byte offsets 0, 12 and 24
                // within each 32-byte vertex. Locations 1, 3 and 4 get no array here; draw fills
                // them as constant attribute values.
                int[] locations = {0, 5, 2};
                int[] components = {3, 3, 2};
                int[] offsets = {0, 12, 24};
                for (int i = 0; i < locations.length; i++) {
                    GL33.glEnableVertexAttribArray(locations[i]);
                    GL33.glVertexAttribPointer(locations[i], components[i], GL33.GL_FLOAT, false,
                            32, offsets[i]);
                }
                // Moves the window to the index bytes, from vertices * 32 to the end, for the
                // element buffer.
                gpu.limit(gpu.capacity()).position(vertices * 32);
                GL33.glBindBuffer(GL33.GL_ELEMENT_ARRAY_BUFFER, ebo);
                GL33.glBufferData(GL33.GL_ELEMENT_ARRAY_BUFFER, gpu, GL33.GL_STATIC_DRAW);
            } finally {
                MemoryUtil.memFree(gpu);
                GL33.glBindVertexArray(previousArray);
                GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, previousBuffer);
            }
        }

        /**
         * A running shader pack sends drawing through vanilla. Otherwise the weapon render type is
         * set up first, so that its textures are bound before their ids are read into Sampler0 to
         * Sampler4.
         */
        void draw(String id, Matrix4f pose, int light, int overlay, float draw) {
            if (ShaderPacks.isActive()) {
                vanilla(id, pose, light, overlay);
                return;
            }
            RenderType type = AuctioneerMaterial.weaponSurface(id);
            type.m_110185_();
            int previousArray = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
            // The finally block restores the vertex array, clears the shader and clears the render
            // type even if a uniform call throws.
            try {
                for (int i = 0; i < 5; i++) {
                    shader.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
                }
                shader.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
                // The item pose goes in a separate ObjectMat uniform while the model-view uniform
                // keeps the render system matrix; vanilla instead premultiplies the two.
                shader.m_173348_("ObjectMat").m_5679_(pose);
                // Carries the bow draw pull computed in the render method, 0 for any weapon not
                // being drawn.
                shader.m_173348_("BowDraw").m_5985_(draw);
                shader.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
                shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
                shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
                shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
                shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
                shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
                shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
                RenderSystem.setupShaderLights(shader);
                // Dissolve is held at 0 with a fixed color, so this path always draws the weapon
                // whole.
                shader.m_173348_("Dissolve").m_5985_(0);
                shader.m_173348_("DissolveColor").m_5889_(1, 0.7F, 0.2F);
                shader.m_173363_();
                GL33.glBindVertexArray(vao);
                // Constant attributes stand in for per-vertex data: opaque white color, then
                // overlay and light split into low and high 16 bits. For example, light 0xF000F0
                // becomes (240, 240).
                GL33.glVertexAttrib4f(1, 1, 1, 1, 1);
                GL33.glVertexAttribI2i(3, overlay & 65535, overlay >>> 16);
                GL33.glVertexAttribI2i(4, light & 0xFFFF, light >>> 16);
                GL33.glDrawElements(GL33.GL_TRIANGLES, count, GL33.GL_UNSIGNED_INT, 0L);
            } finally {
                GL33.glBindVertexArray(previousArray);
                shader.m_173362_();
                type.m_110188_();
            }
        }

        /**
         * Uses whatever shader the vanilla render type leaves active, which under a shader pack
         * may be the pack's own. With no active shader it clears the type and draws nothing.
         */
        void vanilla(String id, Matrix4f pose, int light, int overlay) {
            RenderType type = RenderType.m_110458_(
                    new ResourceLocation("inkwright", "textures/weapons/" + id + "/base_color.png"));
            type.m_110185_();
            int previousArray = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
            ShaderInstance active = RenderSystem.getShader();
            if (active == null) {
                type.m_110188_();
                return;
            }
            try {
                // Sampler0 to Sampler11 are all offered, since an active shader may read more
                // samplers than the five weapon maps.
                for (int i = 0; i < 12; i++) {
                    active.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
                }
                // Each uniform is null-checked because the active shader may not declare it.
                if (active.f_173308_ != null) {
                    // With no separate object matrix here, the pose is folded into the model-view
                    // matrix itself.
                    active.f_173308_.m_5679_(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose));
                }
                if (active.f_173309_ != null) {
                    active.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
                }
                if (active.f_200956_ != null) {
                    active.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
                }
                if (active.f_173312_ != null) {
                    active.f_173312_.m_5941_(RenderSystem.getShaderColor());
                }
                if (active.f_173315_ != null) {
                    active.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
                }
                if (active.f_173316_ != null) {
                    active.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
                }
                if (active.f_173317_ != null) {
                    active.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
                }
                if (active.f_202432_ != null) {
                    active.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
                }
                RenderSystem.setupShaderLights(active);
                active.m_173363_();
                GL33.glBindVertexArray(vao);
                GL33.glVertexAttrib4f(1, 1, 1, 1, 1);
                GL33.glVertexAttribI2i(3, overlay & 65535, overlay >>> 16);
                GL33.glVertexAttribI2i(4, light & 0xFFFF, light >>> 16);
                GL33.glDrawElements(GL33.GL_TRIANGLES, count, GL33.GL_UNSIGNED_INT, 0L);
            } finally {
                GL33.glBindVertexArray(previousArray);
                active.m_173362_();
                type.m_110188_();
            }
        }

        /**
         * Must run on the render thread; reload calls it only from its upload step, just before
         * the mesh is dropped from the map.
         */
        void close() {
            GL33.glDeleteVertexArrays(vao);
            GL33.glDeleteBuffers(vbo);
            GL33.glDeleteBuffers(ebo);
        }
    }
}
