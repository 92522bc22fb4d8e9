package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.common.entity.serpent.CinderWardenSpoils;
import dev.evrevik.inkwright.common.entity.serpent.CinderWardenTrophyBlock;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the trophy: registers its block entity renderer and supplies
 * the item renderer used for the trophy item, including the flat inventory
 * portrait.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CinderWardenTrophyClient {

    private CinderWardenTrophyClient() {
    }

    @SubscribeEvent
    public static void registerTrophyRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
                CinderWardenSpoils.CINDER_WARDEN_TROPHY_ENTITY.get(), CinderWardenTrophyRenderer::new);
    }

    // --- item rendering: one lazily created renderer shared by all stacks ---

    private static TrophyItemRenderer item;

    static BlockEntityWithoutLevelRenderer itemRenderer() {
        // One instance is shared by every stack and by every extension that attach creates.
        if (item == null) item = new TrophyItemRenderer();
        return item;
    }

    /** Installs the custom item renderer on the given client item extensions consumer. */
    public static void attach(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return itemRenderer();
            }
        });
    }

    /**
     * The trophy as an item: a flat portrait in the GUI, and the mount block
     * model plus the head in every other display context.
     */
    static final class TrophyItemRenderer extends BlockEntityWithoutLevelRenderer {

        /** The flat inventory portrait texture. */
        static final ResourceLocation PORTRAIT =
                new ResourceLocation("inkwright", "textures/item/cinder_warden_trophy.png");

        TrophyItemRenderer() {
            super(Minecraft.m_91087_().m_167982_(),
                    Minecraft.m_91087_().m_167973_());
        }

        @Override
        public void m_108829_(ItemStack stack, ItemDisplayContext displayContext,
                              PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
            // The GUI path returns before the pose is touched, so there is nothing to undo.
            if (displayContext == ItemDisplayContext.GUI) {
                drawPortrait(pose, buffers, overlay);
                return;
            }
            // The model's extent sets the scale, as it does for the entity.
            SerpentAssets.Model look = SerpentAssets.model();
            // These values apply when there is no model: the extent is taken as 0.375 and the
            // scale as 1.
            float height = 0.375F;
            float scale = 1F;
            if (look != null) {
                CinderWardenTrophyRenderer.Shape c = CinderWardenTrophyRenderer.Shape.of(look);
                height = c.top;
                // The scale never exceeds 1/1.6 = 0.625, so small heads are not blown up; a model
                // 2.0 tall and 1.2 wide gives 1/2.0 = 0.5.
                scale = 1F / Math.max(1.6F, Math.max(c.top, c.width));
            }
            pose.m_85836_();
            pose.m_85837_(0.5, 0.5, 0.5);
            pose.m_85841_(scale, scale, scale);
            // With the translation before the scale, the model's vertical middle lands at y = 0.5.
            // For height 2.0 at scale 0.5, it spans y 0 to 1.
            pose.m_85837_(-0.5, -height / 2, -0.5);
            // The mount block model, facing south...
            Minecraft.m_91087_().m_91289_()
                    .m_110912_(CinderWardenSpoils.CINDER_WARDEN_TROPHY.get().m_49966_()
                                    .m_61124_(CinderWardenTrophyBlock.f_54117_, Direction.SOUTH),
                            pose, buffers, light, overlay);
            // ...and the head drawn on it with the same facing.
            CinderWardenTrophyRenderer.drawHead(
                    pose, buffers, Direction.SOUTH.m_122435_(), light, overlay);
            // This matches the m_85836_ above. Keep the two paired so this draw's translations and
            // scale do not carry into the next.
            pose.m_85849_();
        }

        /**
         * The inventory portrait: a full-bright flat quad at half depth carrying
         * {@link #PORTRAIT}.
         */
        private static void drawPortrait(PoseStack pose, MultiBufferSource buffers, int overlay) {
            VertexConsumer consumer =
                    buffers.m_6299_(RenderType.m_110458_(PORTRAIT));
            PoseStack.Pose last = pose.m_85850_();
            // Packed light with block and sky both at 0xF0, so the portrait is full-bright
            // whatever light the caller passes.
            int light = 0x00F000F0;
            // v runs opposite to y (y 0 takes v 1), so the texture stands upright. The normal
            // faces +z.
            consumer.m_252986_(last.m_252922_(), 0.0F, 0.0F, 0.5F).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 1.0F).m_86008_(overlay).m_85969_(light).m_252939_(last.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
            consumer.m_252986_(last.m_252922_(), 1.0F, 0.0F, 0.5F).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 1.0F).m_86008_(overlay).m_85969_(light).m_252939_(last.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
            consumer.m_252986_(last.m_252922_(), 1.0F, 1.0F, 0.5F).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 0.0F).m_86008_(overlay).m_85969_(light).m_252939_(last.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
            consumer.m_252986_(last.m_252922_(), 0.0F, 1.0F, 0.5F).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 0.0F).m_86008_(overlay).m_85969_(light).m_252939_(last.m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
        }
    }
}
