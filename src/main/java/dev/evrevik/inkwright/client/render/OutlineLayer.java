/*
 * Draws spell outline marks over living entities and over blocks, using the body outline and
 * overlay render types. Marks are rebuilt from the active client effects at the after-sky stage.
 * The entity layer then asks ClientOutlines for each entity's marks, and the
 * after-translucent-blocks stage asks for the block marks. Both paths build camera-relative
 * vectors with the same rotation, pick a render type by whether the style shows through walls, and
 * wrap the buffer in an OutlineVertices that masks, offsets and recolours each quad. The entity's
 * own model, or a unit cube for a block, supplies the quads.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.ClientOutlines;
import dev.evrevik.inkwright.common.spell.Outline;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the outline marks on a living entity by feeding its model through {@link OutlineVertices}.
 */
public class OutlineLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    public OutlineLayer(LivingEntityRenderer<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float age, float yaw, float pitch) {
        // With no marks, or before the body shader is ready, the method returns without touching
        // the buffers, so the model is not fed a second time.
        var marks = ClientOutlines.onEntity(entity.m_19879_());
        if (marks.isEmpty() || !InkwrightShaders.onBodyReady()) return;

        var minecraft = net.minecraft.client.Minecraft.m_91087_();
        var camera = minecraft.f_91063_.m_109153_();
        // the camera's view rotation, so directions match the vertices the model emits
        var cameraRotation = new Quaternionf()
                .rotationX(camera.m_90589_() * 0.017453292F)
                .rotateY((camera.m_90590_() + 180.0F) * 0.017453292F);
        // World up in the rotated frame; OutlineVertices measures heights along it from the feet
        // and uses it to choose each quad's UV orientation.
        var up = cameraRotation.transform(new Vector3f(0, 1, 0));
        // the entity's feet, relative to the camera
        var feet = entity.m_20318_(partialTick);
        var cam = camera.m_90583_();
        // The feet use the same rotation as up, so the dot product in heightOf gives height above
        // the feet in the frame the model's vertices arrive in.
        var feetPos = cameraRotation.transform(new Vector3f(
                (float) (feet.f_82479_ - cam.f_82479_),
                (float) (feet.f_82480_ - cam.f_82480_),
                (float) (feet.f_82481_ - cam.f_82481_)));
        // the direction the body currently faces
        var facingAngle = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_) * 0.017453292F;
        // The normal is horizontal before rotation; HALF keeps only quads whose centre lies ahead
        // of the feet along it.
        var facingNormal = new Vector3f(-Mth.m_14031_(facingAngle), 0, Mth.m_14089_(facingAngle));
        facingNormal = cameraRotation.transform(facingNormal);

        // OutlineVertices floors this at 0.1 before dividing by it.
        float height = entity.m_20206_();
        for (var mark : marks) {
            var style = mark.style();
            // BOUND marks are never drawn by this loop; add() attaches a BoundLayer beside this
            // layer on each renderer.
            if (style == Outline.Style.BOUND) continue;
            if (!style.throughWalls() && ShaderPacks.isActive()) continue; // overlay styles are skipped under a shader pack
            // After the check above, a shader pack leaves only through-wall styles, which all use
            // the outline type.
            var type = style.throughWalls()
                    ? InkwrightRenderTypes.bodyOutline() : InkwrightRenderTypes.bodyOverlay();
            // The model is fed once per mark, so an entity with three drawable marks emits its
            // cubes three times.
            var raw = buffers.m_6299_(type);
            OutlineVertices consumer;
            if (style == Outline.Style.BLIND) {
                // BLIND is measured from the eyes and the head's facing
                var eyePosition = entity.m_20299_(partialTick);
                var head = cameraRotation.transform(new Vector3f(
                        (float) (eyePosition.f_82479_ - cam.f_82479_),
                        (float) (eyePosition.f_82480_ - cam.f_82480_),
                        (float) (eyePosition.f_82481_ - cam.f_82481_)));
                var faceAngle = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_) * 0.017453292F;
                // Passed as forward, this lets OutlineVertices flag a BLIND face when the first
                // vertex normal has a dot product above 0.7 with it.
                var faceNormal = cameraRotation.transform(new Vector3f(-Mth.m_14031_(faceAngle), 0, Mth.m_14089_(faceAngle)));
                // eye height as a fraction of the body height, scaled to 0..127
                int eyeHeight = Math.round(Mth.m_14036_(
                        entity.m_20192_() / Math.max(0.1F, height), 0, 1) * 127.0F);
                // BLIND passes the eye-height byte where other styles pass the shape ordinal, and
                // a phase of 0. For example, values 1.62 and 1.8 give 0.9, and 0.9 × 127 rounds to
                // 114. The head reach is 0.6 times the m_20205_ value, clamped to 0.36..0.8: 0.6
                // gives 0.36 and 1.0 gives 0.6.
                consumer = new OutlineVertices(raw, standoffOf(mark), style, eyeHeight,
                        mark.colorARGB(), mark.strength(), 0, up, faceNormal, feetPos, height,
                        head, Mth.m_14036_(entity.m_20205_() * 0.6F, 0.36F, 0.8F));
            } else consumer = new OutlineVertices(raw, standoffOf(mark), style,
                    mark.shape().ordinal(), mark.colorARGB(), mark.strength(),
                    phaseOf(mark), up, facingNormal, feetPos, height);
            // the model pushes its actual cubes to the consumer; nothing of its shape is assumed
            m_117386_().m_7695_(pose, consumer, light,
                    OverlayTexture.f_118083_, 1, 1, 1, 1);
        }
    }

    /** Overlay styles use the mark's own phase; through-wall styles carry the figure's grain byte. */
    static float phaseOf(ClientOutlines.Mark mark) {
        // OutlineVertices clamps the phase to 0..1 and multiplies it by 255, so dividing the grain
        // byte by 255 delivers the same byte to the shader.
        if (!mark.style().throughWalls()) return mark.phase();
        return grainByte(dev.evrevik.inkwright.common.spell.InkShade.lookOf(mark.fx().figure())) / 255f;
    }

    /** Packs a figure's spokes (5..11) and sides (3..8) into two nibbles; 136 when there is no look. */
    public static int grainByte(dev.evrevik.inkwright.common.spell.FigureInk.Look look) {
        if (look == null) return 136;
        // Each value maps linearly onto 0..15 and saturates outside its range. For spokes 8 and
        // sides 5: (3/6) × 15 = 7.5 rounds to 8, and (2/5) × 15 = 6, so the byte is 8<<4 | 6 =
        // 134. Spokes 11 and sides 8 give 255.
        int spokes = Math.max(0, Math.min(15, Math.round((look.spokes() - 5) / 6f * 15f)));
        int sides = Math.max(0, Math.min(15, Math.round((look.sides() - 3) / 5f * 15f)));
        return (spokes << 4) | sides;
    }

    /** How far the mark stands off the surface; SOFT and LINE swell with the pulse. */
    static float standoffOf(ClientOutlines.Mark mark) {
        return switch (mark.style()) {
            case SOFT -> OutlineVertices.RIM * (1 + 0.7f * mark.pulse());
            case LINE -> 0.027000003F * (1 + 0.7f * mark.pulse());
            case EDGE, FACET -> 0.027000003F;
            default -> OutlineVertices.SKIN;
        };
    }

    /** Adds the outline and bound layers to every living-entity renderer. */
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class OutlineLayers {
        private OutlineLayers() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Player renderers are reached by skin name, apart from the entity-type loop below.
            for (String skin : event.getSkins()) {
                LivingEntityRenderer<?, ?> renderer = event.getSkin(skin);
                if (renderer != null) add(renderer);
            }
            for (var type : ForgeRegistries.ENTITY_TYPES) {
                LivingEntityRenderer<?, ?> renderer;
                // The cast helper does no runtime check. The check happens when the result is
                // assigned, so a type whose renderer is not a LivingEntityRenderer throws here and
                // is skipped. Null results are skipped below.
                try { renderer = event.getRenderer(cast(type)); }
                catch (ClassCastException notLiving) { continue; }
                if (renderer != null) add(renderer);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends LivingEntity> EntityType<? extends T> cast(EntityType<?> type) {
            return (EntityType<? extends T>) type;
        }

        /**
         * The raw type lets one method attach layers to renderers of any entity and model type;
         * each renderer gets an OutlineLayer followed by a BoundLayer.
         */
        private static void add(LivingEntityRenderer renderer) {
            //noinspection unchecked
            renderer.m_115326_(new OutlineLayer<>(renderer));
            //noinspection unchecked
            renderer.m_115326_(new BoundLayer<>(renderer));
        }
    }

    /** Rebuilds the marks each frame and draws the ones seated on blocks. */
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
    public static final class OutlineStages {
        private OutlineStages() {}

        @SubscribeEvent
        public static void stage(net.minecraftforge.client.event.RenderLevelStageEvent event) {
            var minecraft = net.minecraft.client.Minecraft.m_91087_();
            // Without a loaded level, nothing is rebuilt or drawn.
            if (minecraft.f_91073_ == null) return;
            long now = minecraft.f_91073_.m_46467_();
            // Rebuilding at the after-sky stage refreshes the marks before the entity layers and
            // the block stage read them later in the same frame.
            if (event.getStage() == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY)
                ClientOutlines.rebuild(
                        dev.evrevik.inkwright.client.ClientEffects.active(now),
                        now, event.getPartialTick());
            else if (event.getStage() == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
                blocks(event, minecraft);
        }

        private static void blocks(net.minecraftforge.client.event.RenderLevelStageEvent event,
                                   net.minecraft.client.Minecraft minecraft) {
            var marks = ClientOutlines.onBlocks();
            // Same early exit as the entity layer.
            if (marks.isEmpty() || !InkwrightShaders.onBodyReady()) return;

            var camera = event.getCamera().m_90583_();
            var cameraRotation = new org.joml.Quaternionf()
                    .rotationX(event.getCamera().m_90589_() * 0.017453292F)
                    .rotateY((event.getCamera().m_90590_() + 180.0F) * 0.017453292F);
            var up = cameraRotation.transform(new Vector3f(0, 1, 0));
            // blocks have no facing; a fixed forward is used
            var flat = new Vector3f(0, 0, 1);
            // The pose is pushed and shifted by the negative camera position, so cube can take
            // block coordinates directly; the matching pop follows the loop.
            var pose = event.getPoseStack();
            var buffers = minecraft.m_91269_().m_110104_();
            pose.m_85836_();
            pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            for (var mark : marks) {
                var style = mark.style();
                if (style == Outline.Style.BOUND) continue;
                if (!style.throughWalls() && ShaderPacks.isActive()) continue;
                var type = style.throughWalls()
                        ? InkwrightRenderTypes.bodyOutline() : InkwrightRenderTypes.bodyOverlay();
                // The seat's corner becomes the origin that heights are measured from.
                var seat = ClientOutlines.seatOf(mark);
                // the block's corner, relative to the camera
                var origin = cameraRotation.transform(new Vector3f((float) (seat.m_123341_() - camera.f_82479_),
                        (float) (seat.m_123342_() - camera.f_82480_),
                        (float) (seat.m_123343_() - camera.f_82481_)));
                // A body height of 1 makes each height a fraction of one block, counted up from
                // the corner.
                var buffer = new OutlineVertices(buffers.m_6299_(type),
                        OutlineLayer.standoffOf(mark), style, mark.shape().ordinal(),
                        mark.colorARGB(), mark.strength(), mark.phase(), up, flat, origin, 1f);
                // each face of the block is drawn as its own quad
                OutlineVertices.cube(buffer, pose, seat.m_123341_(), seat.m_123342_(), seat.m_123343_(), 0);
            }
            pose.m_85849_();
            buffers.m_109911_();
        }
    }
}
