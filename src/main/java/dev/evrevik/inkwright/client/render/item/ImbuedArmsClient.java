package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client registration for the imbued arms (kindled hilt, culling glaive, starveling greatsword)
 * and the shared glyph collar drawn around them while they work.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ImbuedArmsClient {

    public static final ResourceLocation EDGE =
            new ResourceLocation("inkwright", "textures/item/imbued_edge.png");

    /** The glyph circle textures drawn by {@link #collar}. */
    public static final ResourceLocation BEARING_TOUCH =
            new ResourceLocation("inkwright", "textures/entity/circle/bearing_touch.png");
    public static final ResourceLocation VERB_KINDLE =
            new ResourceLocation("inkwright", "textures/entity/circle/verb_kindle.png");
    public static final ResourceLocation VERB_SEVER =
            new ResourceLocation("inkwright", "textures/entity/circle/verb_sever.png");
    public static final ResourceLocation TEMPER_CHAIN =
            new ResourceLocation("inkwright", "textures/entity/circle/temper_chain.png");
    public static final ResourceLocation TEMPER_AMPLIFY =
            new ResourceLocation("inkwright", "textures/entity/circle/temper_amplify.png");

    /** Full block and sky light. */
    private static final int FULLBRIGHT = 0xF000F0;

    /** Spin speed of the innermost ring, in degrees per tick. */
    private static final float SPIN = 1.15F;
    /** Each further ring is this factor of the previous one's size. */
    private static final float NESTING = 0.78F;
    /** The precession's tilt bound, in degrees. */
    private static final float TILT = 14.0F;
    /** The precession's rate, in radians per tick. */
    private static final float PRECESS = 0.055F;
    /** Vertical gap between stacked rings, in blocks, to avoid z-fighting. */
    private static final float LAYER_GAP = 0.004F;
    /** The base ring tint. */
    private static final float RED = 0.62F;
    private static final float GREEN = 0.86F;
    private static final float BLUE = 1.00F;
    /** How far each further ring's tint moves toward white, capped at 0.72. */
    private static final float HEAT_STEP = 0.22F;

    /* The halo: a darker, slightly larger copy drawn just behind each ring so it reads on any
     * background. */
    private static final float HALO_SCALE = 1.06F;
    /**
     * Scales the halo's colour, not its alpha, so the halo reads darker at the same opacity.
     */
    private static final float HALO_ALPHA = 0.34F;

    /**
     * Built on first request, one per item kind, then shared by every stack that uses it.
     */
    private static KindledHiltRenderer kindledHilt;
    private static CullingGlaiveRenderer cullingGlaive;
    private static StarvelingGreatswordRenderer starvelingGreatsword;

    private ImbuedArmsClient() {
    }

    /**
     * Runs on the mod bus; every layer a renderer here bakes needs its definition registered in
     * this handler.
     */
    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(KindledHiltRenderer.HILT, KindledHiltRenderer::hilt);
        event.registerLayerDefinition(KindledHiltRenderer.BLADE, KindledHiltRenderer::blade);
        event.registerLayerDefinition(CullingGlaiveRenderer.POLE, CullingGlaiveRenderer::pole);
        event.registerLayerDefinition(CullingGlaiveRenderer.CRESCENT, CullingGlaiveRenderer::crescent);
        event.registerLayerDefinition(StarvelingGreatswordRenderer.HILT,
                StarvelingGreatswordRenderer::hilt);
        event.registerLayerDefinition(StarvelingGreatswordRenderer.BLADE,
                StarvelingGreatswordRenderer::blade);
    }

    /**
     * Draws a stack of spinning, precessing glyph rings around the item's axis.
     *
     * @param mouth     height of the collar, in model pixels
     * @param mouthRing size of the innermost ring, in model pixels
     * @param strength  the rings' alpha; nothing is drawn at or below 0.01
     * @param layers    the ring textures, innermost first
     */
    public static void collar(PoseStack pose, MultiBufferSource source, float mouth,
                              float mouthRing, float strength, ResourceLocation... layers) {
        // Also returns when no textures are given, so the loop below always has at least one ring.
        if (strength <= 0.01F || layers.length == 0) {
            return;
        }
        float age = clock();
        pose.m_85836_();
        // Pixels to blocks; e.g. a mouth of -26 gives -1.625.
        pose.m_85837_(0.0D, mouth / 16.0D, 0.0D);
        // Z gets the cosine and X the sine, so the tilt axis circles at up to 14 degrees, one turn
        // about every 114 ticks (2π / 0.055).
        pose.m_252781_(Axis.f_252403_.m_252977_(TILT * Mth.m_14089_(age * PRECESS))); // precession
        pose.m_252781_(Axis.f_252529_.m_252977_(TILT * Mth.m_14031_(age * PRECESS)));
        float unit = mouthRing / 16.0F;
        for (int i = 0; i < layers.length; i++) {
            float direction = (i % 2 == 0) ? 1.0F : -1.0F;    // alternate rings counter-rotate
            // e.g. 1, 0.78, 0.6084 for the first three rings.
            float decay = (float) Math.pow(NESTING, i);
            // Dividing by the decay speeds up smaller rings; ring 1 turns about 1.47 degrees per
            // tick, the other way.
            float spin = age * SPIN * direction / decay;      // smaller rings spin faster
            // e.g. 0, 0.22, 0.44, 0.66, then held at 0.72 from the fifth ring on.
            float heat = Math.min(0.72F, HEAT_STEP * i);
            float r = hotter(RED, heat);
            float g = hotter(GREEN, heat);
            float b = hotter(BLUE, heat);
            // e.g. an innermost size of 9 pixels gives a 0.5625-block quad; each ring sits 0.004
            // blocks above the one before.
            plate(pose, source, layers[i], LAYER_GAP * i, spin, unit * decay, r, g, b, strength);
        }
        pose.m_85849_();
    }

    /** One ring: the darker halo slightly larger and just below, then the ring itself. */
    private static void plate(PoseStack pose, MultiBufferSource source, ResourceLocation layer,
                              float gap, float spin, float quadSize, float r, float g, float b,
                              float alpha) {
        // The halo sits 0.0015 below its ring, less than LAYER_GAP, so it stays above the previous
        // ring.
        quad(pose, source, layer, gap - 0.0015F, spin, quadSize * HALO_SCALE,
                r * HALO_ALPHA, g * HALO_ALPHA, b * HALO_ALPHA, alpha);
        // Submitted after the halo, so the ring lands on top of it.
        quad(pose, source, layer, gap, spin, quadSize, r, g, b, alpha);
    }

    /** One fullbright horizontal quad at {@code y}, spun about the vertical axis, tinted and faded. */
    private static void quad(PoseStack pose, MultiBufferSource source, ResourceLocation layer,
                             float y, float spin, float quadSize, float r, float g, float b, float alpha) {
        // One render type per texture; the buffer is fetched before the push so it doesn't depend
        // on the pose.
        VertexConsumer vc = source.m_6299_(InkwrightRenderTypes.circle(layer));
        pose.m_85836_();
        pose.m_252880_(0.0F, y, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(spin));
        float s = quadSize * 0.5F;
        Matrix4f pose4 = pose.m_85850_().m_252922_();         // read after the rotations
        // u follows x and v follows z, so each corner maps one corner of the texture and the whole
        // glyph appears once.
        vc.m_252986_(pose4, -s, 0.0F, -s).m_85950_(r, g, b, alpha).m_7421_(0.0F, 0.0F)
                .m_85969_(FULLBRIGHT).m_5752_();
        vc.m_252986_(pose4, -s, 0.0F, s).m_85950_(r, g, b, alpha).m_7421_(0.0F, 1.0F)
                .m_85969_(FULLBRIGHT).m_5752_();
        vc.m_252986_(pose4, s, 0.0F, s).m_85950_(r, g, b, alpha).m_7421_(1.0F, 1.0F)
                .m_85969_(FULLBRIGHT).m_5752_();
        vc.m_252986_(pose4, s, 0.0F, -s).m_85950_(r, g, b, alpha).m_7421_(1.0F, 0.0F)
                .m_85969_(FULLBRIGHT).m_5752_();
        pose.m_85849_();
    }

    /** World game time plus the frame's partial tick; 0 with no level. */
    private static float clock() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return 0.0F;
        }
        return mc.f_91073_.m_46467_() + mc.m_91296_();
    }

    private static float hotter(float channel, float heat) {
        // Linear blend toward 1; e.g. 0.62 at heat 0.22 gives 0.7036.
        return channel + (1.0F - channel) * heat;
    }

    /** Lazily created shared renderer instances. */
    public static BlockEntityWithoutLevelRenderer kindledHilt() {
        if (kindledHilt == null) {
            kindledHilt = new KindledHiltRenderer();
        }
        return kindledHilt;
    }

    public static BlockEntityWithoutLevelRenderer cullingGlaive() {
        if (cullingGlaive == null) {
            cullingGlaive = new CullingGlaiveRenderer();
        }
        return cullingGlaive;
    }

    public static BlockEntityWithoutLevelRenderer starvelingGreatsword() {
        if (starvelingGreatsword == null) {
            starvelingGreatsword = new StarvelingGreatswordRenderer();
        }
        return starvelingGreatsword;
    }

    public static void attachKindledHilt(Consumer<IClientItemExtensions> consumer) {
        // The extension asks for the renderer on every call instead of holding one, so creation
        // waits until first use.
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return kindledHilt();
            }
        });
    }

    public static void attachCullingGlaive(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return cullingGlaive();
            }
        });
    }

    public static void attachStarvelingGreatsword(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return starvelingGreatsword();
            }
        });
    }
}
