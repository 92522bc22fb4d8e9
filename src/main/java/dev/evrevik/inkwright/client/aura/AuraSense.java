package dev.evrevik.inkwright.client.aura;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.InkwrightShaders;
import dev.evrevik.inkwright.client.render.OutlineLayer;
import dev.evrevik.inkwright.client.render.OutlineVertices;
import dev.evrevik.inkwright.client.render.entity.AuraSpearRenderer;
import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.entity.AuraBladeEntity;
import dev.evrevik.inkwright.common.entity.AuraSpearEntity;
import dev.evrevik.inkwright.common.entity.ReinforcedStickEntity;
import dev.evrevik.inkwright.common.spell.Outline;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Aura sense: while the local player's senses are active, other entities
 * within reach are drawn with an outline.
 *
 * <p>Living entities with a living renderer get the outline as a render layer
 * on their own model. Coated objects (items, sticks, spears, blades) and living
 * entities without such a renderer are outlined with a box instead.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class AuraSense {
    private AuraSense() {
    }

    /** The single fixed outline colour. */
    static final int COLOUR = 0xFF96ECFF;

    /** Whether the client currently has its senses active. */
    public static boolean active() {
        return AuraClientState.senses();
    }

    /** How far the senses reach. */
    public static double reach() {
        return AuraClientState.senseReach();
    }

    /** How strongly an entity at the given distance reads: full through the first
     *  two thirds of the reach, fading to nothing over the last third, and scaled
     *  by the sense strength. */
    static float strength(double eyeDistance) {
        double reach = reach();
        if (eyeDistance > reach) {
            return 0;
        }
        // Full strength until the last third of the reach. With reach 30: distance 10 gives 20/10,
        // held to 1; distance 25 gives 5/10 = 0.5; distance 30 gives 0.
        float falloff = (float) Mth.m_14008_((reach - eyeDistance) / (reach / 3.0), 0, 1);
        // The sense strength is held to 0..1, so the scale runs from 0.55 to 1. Anything in reach
        // is drawn at no less than 55% of the falloff.
        return falloff * (0.55f + 0.45f * Mth.m_14036_(AuraClientState.senseStrength(), 0, 1));
    }

    /** The camera's rotation, for turning world vectors into view space. */
    private static Quaternionf view(Camera camera) {
        // Both camera angles are in degrees; 0.017453292 is π/180. The second angle is turned by a
        // half turn before converting.
        return new Quaternionf()
                .rotationX(camera.m_90589_() * 0.017453292F)
                .rotateY((camera.m_90590_() + 180f) * 0.017453292F);
    }

    /**
     * Draws the outline on the entity's own model, so it follows the entity's
     * animation.
     */
    public static final class SenseLayer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {
        public SenseLayer(LivingEntityRenderer<T, M> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                            float limbSwing, float limbSpeed, float partial, float age,
                            float yaw, float pitch) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Every guard runs before a buffer is requested, so skipped entities add nothing to
            // the outline batch.
            if (!AuraVfx.inLevel() || minecraft.f_91074_ == null || entity == minecraft.f_91074_
                    || !active() || entity.m_5833_() || entity.m_20145_()
                    || !InkwrightShaders.onBodyReady()) {
                return;
            }
            // Strength comes from the distance to the local player, not to the camera.
            float strength = strength(entity.m_20182_().m_82554_(minecraft.f_91074_.m_20182_()));
            // Past the reach the strength is exactly 0, so nothing is drawn.
            if (strength <= 0f) {
                return;
            }
            Quaternionf view = view(minecraft.f_91063_.m_109153_());
            Vector3f viewUp = view.transform(new Vector3f(0, 1, 0));
            // Feet relative to the camera, in view space.
            Vec3 at = entity.m_20318_(partial);
            Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();
            Vector3f feet = view.transform(new Vector3f(
                    (float) (at.f_82479_ - eye.f_82479_),
                    (float) (at.f_82480_ - eye.f_82480_),
                    (float) (at.f_82481_ - eye.f_82481_)));
            // Blends the two stored body yaws by the partial tick, so the facing does not jump
            // between ticks.
            float bodyYaw = Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_) * 0.017453292F;
            // A horizontal direction from the body yaw, put into view space like the feet offset.
            Vector3f bodyForward = view.transform(new Vector3f(-Mth.m_14031_(bodyYaw), 0, Mth.m_14089_(bodyYaw)));
            VertexConsumer vertices = buffers.m_6299_(InkwrightRenderTypes.bodyOutline());
            var faces = new OutlineVertices(vertices, 0.045f, Outline.Style.SOFT,
                    Outline.Shape.LATTICE.ordinal(), COLOUR, strength,
                    OutlineLayer.grainByte(null) / 255f, viewUp, bodyForward, feet, entity.m_20206_());
            // The colour multipliers stay at 1 because colour and strength already travel in the
            // OutlineVertices wrapper.
            m_117386_().m_7695_(pose, faces, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        }
    }

    /**
     * After translucent blocks, draws box outlines: faceted for coated objects,
     * soft for living entities whose renderer carries no {@link SenseLayer}.
     */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // The event fires for every stage; boxes are drawn only once, after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !active()
                || !InkwrightShaders.onBodyReady()) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 eye = camera.m_90583_();
        Quaternionf view = view(camera);
        Vector3f viewUp = view.transform(new Vector3f(0, 1, 0));
        // Boxes have no body facing, so a fixed +Z direction is passed in its place.
        Vector3f corners = new Vector3f(0, 0, 1);
        PoseStack pose = event.getPoseStack();
        // The main buffer source; the outline batch is ended below once anything was drawn.
        var buffers = minecraft.m_91269_().m_110104_();
        RenderType type = InkwrightRenderTypes.bodyOutline();
        boolean drew = false;
        float partial = event.getPartialTick();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity == minecraft.f_91074_ || entity.m_20145_() || entity.m_5833_()) {
                continue;
            }
            Outline.Style style;
            AABB box;
            // The coated-object test runs first, so an entity that passes it gets the faceted box
            // even if it is living.
            if (coatedObject(entity, minecraft)) {
                style = Outline.Style.FACET;
                box = objectBox(entity, partial);
            } else if (entity instanceof LivingEntity living
                    && !(minecraft.m_91290_().m_114382_(living) instanceof LivingEntityRenderer)) {
                // Living renderers already carry the SenseLayer; only the rest get a box.
                style = Outline.Style.SOFT;
                Vec3 lerp = entity.m_20318_(partial);
                // Moves the current bounding box by (interpolated − current position), so it sits
                // where the entity is drawn this frame.
                box = entity.m_20191_().m_82383_(lerp.m_82546_(entity.m_20182_()));
            } else {
                continue;
            }
            float strength = strength(entity.m_20182_().m_82554_(minecraft.f_91074_.m_20182_()));
            if (strength <= 0f) {
                continue;
            }
            // Box corner relative to the camera, in view space.
            Vector3f cornerView = view.transform(new Vector3f(
                    (float) (box.f_82288_ - eye.f_82479_),
                    (float) (box.f_82289_ - eye.f_82480_),
                    (float) (box.f_82290_ - eye.f_82481_)));
            // Soft boxes use the same 0.045 width as the body layer. Faceted boxes are thinner, at
            // 0.027.
            var faces = new OutlineVertices(buffers.m_6299_(type),
                    style == Outline.Style.SOFT ? 0.045f : 0.027000003f, style,
                    Outline.Shape.LATTICE.ordinal(), COLOUR, strength,
                    OutlineLayer.grainByte(null) / 255f, viewUp, corners, cornerView, (float) box.m_82376_());
            // The pose is moved to the box's minimum corner relative to the camera and scaled to
            // the box size. The 0..1 cube then covers the box exactly. The pop restores the pose
            // for the next entity.
            pose.m_85836_();
            pose.m_85837_(box.f_82288_ - eye.f_82479_, box.f_82289_ - eye.f_82480_, box.f_82290_ - eye.f_82481_);
            pose.m_85841_((float) box.m_82362_(), (float) box.m_82376_(), (float) box.m_82385_());
            OutlineVertices.cube(faces, pose, 0, 0, 0, 0);
            pose.m_85849_();
            drew = true;
        }
        // The outline batch is ended right after the last box, and only when at least one box was
        // added.
        if (drew) {
            buffers.m_109912_(type);
        }
    }

    /** Whether an entity gets the faceted object outline: a coated dropped item,
     *  a coated stick, a spear thrown by someone else, or an aura blade. */
    static boolean coatedObject(Entity entity, Minecraft minecraft) {
        if (entity instanceof ItemEntity item) {
            return Aura.isCoated(item.m_32055_());
        }
        if (entity instanceof ReinforcedStickEntity stick) {
            return stick.coating() > 0;
        }
        if (entity instanceof AuraSpearEntity spear) {
            // A spear is outlined unless its owner is the local player.
            return spear.m_19749_() != minecraft.f_91074_;
        }
        return entity instanceof AuraBladeEntity && !entity.m_20363_(minecraft.f_91074_);
    }

    /** The box drawn around each kind of object, at its interpolated position. */
    static AABB objectBox(Entity entity, float partial) {
        Vec3 at = entity.m_20318_(partial);
        if (entity instanceof ItemEntity) {
            // A fixed box around the dropped item.
            return new AABB(at.f_82479_ - 0.3, at.f_82480_, at.f_82481_ - 0.3,
                    at.f_82479_ + 0.3, at.f_82480_ + 0.72, at.f_82481_ + 0.3);
        }
        if (entity instanceof AuraSpearEntity spear) {
            // Boxed along the spear's flight direction.
            Vec3 along = AuraSpearRenderer.flightOf(spear, partial);
            // Spans 0.9 behind to 0.9 ahead of the spear's position, padded by 0.14 on every side.
            return along(at, along, 0.9, 0.9, 0.14);
        }
        if (entity instanceof AuraBladeEntity blade) {
            // Boxed along the blade's look direction, from its top.
            return along(at.m_82520_(0, blade.m_20206_(), 0), blade.m_20154_(), 2.02, 2.18, 0.2);
        }
        // Anything else, such as a coated stick: the interpolated bounding box grown by 0.45 on
        // every side.
        return entity.m_20191_().m_82383_(at.m_82546_(entity.m_20182_())).m_82400_(0.45);
    }

    /** A padded box spanning from {@code back} behind to {@code ahead} in front of
     *  {@code at} along {@code way}. */
    static AABB along(Vec3 at, Vec3 way, double back, double ahead, double pad) {
        // back and ahead are multiples of way's length, so the span is in blocks only when way is
        // a unit vector.
        Vec3 a = at.m_82546_(way.m_82490_(back));
        Vec3 b = at.m_82549_(way.m_82490_(ahead));
        return new AABB(a, b).m_82400_(pad);
    }
}
