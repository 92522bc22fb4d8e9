/*
 * Holds the binder's client-only hooks in static fields that client code fills in later through
 * the install methods, and lets every entry point work before that happens. The screen openers do
 * nothing while no Screens are installed. The item extensions and the pinned-leaf renderer are
 * handed to the game at once as forwarders (Forwarding, Deferred). These forwarders read the
 * installed look on each call, so they can be attached before any look exists and will pick it up
 * once installed.
 */
package dev.evrevik.inkwright.client.binder;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.binder.BinderRegistry;
import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.binder.PinnedLeafEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

//client-side hooks for the binder, its leaves and the pinned leaf entity, installed late by client code.
public final class BinderClient {

    // screen openers, installed by the client.
    public interface Screens {
        void openStudy(InteractionHand hand);
        void openClose(CloseTarget target);
    }

    // the leaf to close and where it is held: in a binder, loose, or pinned as an entity.
    public record CloseTarget(Binders.Source source, int entityId, java.util.UUID leaf) {}

    /**
     * Stays null until installScreens runs; openStudy and openClose check it on every call instead
     * of failing.
     */
    @Nullable private static Screens screens;
    /**
     * Read on every call by Forwarding records built with binder set to true, so a replacement
     * takes effect immediately.
     */
    @Nullable private static IClientItemExtensions binderLook;
    @Nullable private static IClientItemExtensions leafLook;
    /**
     * Read by Deferred only until it has built a renderer; each Deferred keeps the first one it
     * builds, so replacing this provider does not change renderers already built.
     */
    @Nullable private static EntityRendererProvider<PinnedLeafEntity> pinnedLook;

    private BinderClient() {}

    /**
     * A second call replaces the earlier Screens; nothing is kept of the old one.
     */
    public static void installScreens(Screens installed) { screens = installed; }

    public static void installBinderExtensions(IClientItemExtensions look) { binderLook = look; }

    public static void installLeafExtensions(IClientItemExtensions look) { leafLook = look; }

    public static void installPinnedRenderer(EntityRendererProvider<PinnedLeafEntity> provider) {
        pinnedLook = provider;
    }

    /** Opens the study screen, if screens are installed. */
    public static void openStudy(InteractionHand hand) {
        if (screens != null) screens.openStudy(hand);
    }

    /** Opens the close screen for the target, if screens are installed. */
    public static void openClose(CloseTarget target) {
        if (screens != null) screens.openClose(target);
    }

    // Item extensions are attached now and forward to whatever look is installed later.
    public static void attachBinder(java.util.function.Consumer<IClientItemExtensions> consumer) {
        // The forwarder holds no look of its own, only which field to read, so it is safe to
        // attach before installBinderExtensions is called.
        consumer.accept(new Forwarding(true));
    }

    public static void attachLeaf(java.util.function.Consumer<IClientItemExtensions> consumer) {
        // Same as attachBinder but reads leafLook, since binder is false.
        consumer.accept(new Forwarding(false));
    }

    /**
     * Registers the pinned leaf renderer on the client.
     */
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class BinderRendererWiring {

        private BinderRendererWiring() {}

        @SubscribeEvent
        public static void registerPinnedLeafRenderer(net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
            // Deferred::new fits EntityRendererProvider, so the game builds a Deferred with its
            // context. The real provider is applied later, inside Deferred.
            event.registerEntityRenderer(BinderRegistry.PINNED_LEAF.get(), Deferred::new);
        }
    }

    //creates the installed renderer on first use and draws nothing until one is installed.
    private static final class Deferred extends net.minecraft.client.renderer.entity.EntityRenderer<PinnedLeafEntity> {

        /**
         * Kept so the installed provider can be given the same context the game supplied here.
         */
        private final EntityRendererProvider.Context context;
        @Nullable private net.minecraft.client.renderer.entity.EntityRenderer<PinnedLeafEntity> look;

        private Deferred(EntityRendererProvider.Context context) {
            super(context);
            this.context = context;
        }

        @Nullable
        private net.minecraft.client.renderer.entity.EntityRenderer<PinnedLeafEntity> look() {
            // Builds the renderer at most once per Deferred. While pinnedLook is still null it
            // returns null and tries again on the next call.
            if (look == null && pinnedLook != null) look = pinnedLook.m_174009_(context);
            return look;
        }

        @Override
        public boolean m_5523_(PinnedLeafEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                               double camX, double camY, double camZ) {
            net.minecraft.client.renderer.entity.EntityRenderer<PinnedLeafEntity> found = look();
            // With no renderer yet, the entity reports as not visible, so it is culled and never
            // reaches m_7392_.
            return found != null && found.m_5523_(entity, frustum, camX, camY, camZ);
        }

        @Override
        public void m_7392_(PinnedLeafEntity entity, float entityYaw, float partialTick,
                            PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
            net.minecraft.client.renderer.entity.EntityRenderer<PinnedLeafEntity> found = look();
            // Draws nothing until a renderer exists, rather than drawing a default shape.
            if (found != null) found.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, light);
        }

        @Override
        public net.minecraft.resources.ResourceLocation m_5478_(PinnedLeafEntity entity) {
            net.minecraft.client.renderer.entity.EntityRenderer<PinnedLeafEntity> found = look();
            // Falls back to the missing-texture location when no renderer exists, so callers
            // always get a non-null location.
            return found == null
                    ? net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.m_118071_()
                    : found.m_5478_(entity);
        }
    }

    //forwards to the look installed later, or falls back to defaults while none is.
    private record Forwarding(boolean binder) implements IClientItemExtensions {

        @Nullable
        private IClientItemExtensions look() {
            // Looked up on every call rather than captured, which is what lets a late install
            // reach forwarders attached earlier.
            return binder ? binderLook : leafLook;
        }

        @Override
        public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
            IClientItemExtensions look = look();
            // With no look installed, it uses the interface's own default renderer, as if no
            // extension were attached.
            return look == null ? IClientItemExtensions.super.getCustomRenderer() : look.getCustomRenderer();
        }

        @Override
        @Nullable
        public net.minecraft.client.model.HumanoidModel.ArmPose getArmPose(
                net.minecraft.world.entity.LivingEntity entity, InteractionHand hand,
                net.minecraft.world.item.ItemStack stack) {
            IClientItemExtensions look = look();
            // Returns null while no look is installed, leaving the arm pose unspecified.
            return look == null ? null : look.getArmPose(entity, hand, stack);
        }

        @Override
        public boolean applyForgeHandTransform(PoseStack poseStack,
                                               net.minecraft.client.player.LocalPlayer player,
                                               net.minecraft.world.entity.HumanoidArm arm,
                                               net.minecraft.world.item.ItemStack stack, float partialTick,
                                               float equipProcess, float swingProcess) {
            IClientItemExtensions look = look();
            // Returns false with no look installed, which tells Forge to apply its normal hand
            // transform for the item.
            return look != null && look.applyForgeHandTransform(poseStack, player, arm, stack,
                    partialTick, equipProcess, swingProcess);
        }
    }
}
