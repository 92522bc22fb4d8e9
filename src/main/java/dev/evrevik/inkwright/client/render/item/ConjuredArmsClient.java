package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.item.arms.BladecrownItem;
import dev.evrevik.inkwright.common.item.arms.HoardgateItem;
import dev.evrevik.inkwright.common.item.arms.HurlfangItem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client rendering for the Conjured Arms &mdash; the <b>Hoardgate</b>, the
 * <b>Hurlfang</b> and the <b>Bladecrown</b>: their item renderers, model layers,
 * extra models and the in-world effects drawn around the players holding them.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ConjuredArmsClient {

    /** The shared edge texture used by the blade and cord painters. */
    public static final ResourceLocation EDGE =
            new ResourceLocation("inkwright", "textures/entity/lance_core.png");

    /** Players farther than this many blocks from the camera are skipped. */
    private static final double CULL = 96.0D;

    private static HoardgateRenderer hoardgate;

    /** How far the held Hoardgate is lifted per unit of equip progress while it is live. */
    private static final float EQUIP_DIP = 0.6F;

    private static HurlfangRenderer hurlfang;
    private static BladecrownRenderer bladecrown;

    private ConjuredArmsClient() {
    }

    // -- the carried effects: one pass per nearby holder ----------------------------------

    /**
     * Draws the carried effects of every nearby, non-spectating player's Hoardgate,
     * Hurlfang and Bladecrown after translucent blocks.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // This event fires once per render stage, so everything below runs only in the pass after
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float pt = event.getPartialTick();
        long gameTime = mc.f_91073_.m_46467_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        boolean drew = false;

        // Shifting by the negative camera position lets the painters take world coordinates
        // directly. The pop after the loop must stay paired with this push.
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player.m_5833_()) continue;
            // Squared distances are compared, so the real limit is 96 * 96 = 9216 and no square
            // root is needed.
            if (player.m_20275_(cam.f_82479_, cam.f_82480_, cam.f_82481_) > CULL * CULL) continue;
            // The Hoardgate drawn is the mainhand one when held there, else the offhand one.
            ItemStack main = player.m_21120_(InteractionHand.MAIN_HAND);
            ItemStack offhand = player.m_21120_(InteractionHand.OFF_HAND);
            // EMPTY here means no hand holds a Hoardgate, and the check below then skips drawing
            // one.
            ItemStack staff = ItemStack.f_41583_;
            if (main.m_41720_() instanceof HoardgateItem) {
                // With a Hoardgate in each hand, prefer the offhand one when only it is open.
                staff = main;
                // When both hands hold an open Hoardgate, or neither does, the mainhand one is
                // kept.
                if (offhand.m_41720_() instanceof HoardgateItem
                        && !HoardgateItem.open(main, gameTime)
                        && HoardgateItem.open(offhand, gameTime)) {
                    staff = offhand;
                }
            } else if (offhand.m_41720_() instanceof HoardgateItem) {
                staff = offhand;
            }
            if (!staff.m_41619_()) {
                // Each painter reports whether it drew anything. The OR collects those reports so
                // the buffers are flushed at most once for the whole pass.
                drew |= HoardgateRenderer.draw(pose, buffers, player, staff, gameTime, pt);
            }
            // Hurlfang and Bladecrown are checked per hand, so a player holding one in each hand
            // gets two effects drawn.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = player.m_21120_(hand);
                if (held.m_41619_()) continue;
                if (held.m_41720_() instanceof HurlfangItem) {
                    drew |= HurlfangRenderer.draw(pose, buffers, cam, player, held, hand, gameTime, pt);
                } else if (held.m_41720_() instanceof BladecrownItem) {
                    drew |= BladecrownRenderer.draw(pose, buffers, cam, player, held, gameTime, pt);
                }
            }
        }
        pose.m_85849_();

        // The batch is ended only when some painter reported drawing.
        if (drew) buffers.m_109911_();
    }

    // -- shared camera-facing layer painters ----------------------------------------------

    /**
     * Paint one energy blade from {@code hilt} along {@code toward}: three camera-facing
     * beams (dim wide rim, tinted body, white core), a crossbar guard near the hilt and
     * a spark at the tip. Nothing is drawn when the brightness, thickness or length is
     * negligible.
     */
    public static void blade(PoseStack pose, MultiBufferSource buffers, Vec3 cam,
                             Vec3 hilt, Vec3 toward, float len, float spin, float scale,
                             float r, float g, float b, float a) {
        // The checks come before any vector work, so a faded, shrunk or zero-length blade costs
        // nothing.
        if (a <= 0.01F || scale <= 0.01F || len <= 0.02F) return;
        RenderType trail = InkwrightRenderTypes.trail(EDGE);
        // The tip is len units along toward. This matches the blade's length only when toward is a
        // unit vector.
        Vec3 tip = hilt;
        tip = tip.m_82549_(toward.m_82490_(len));
        // The beams start 0.16 * scale behind the hilt so the blade runs back under it. At scale 1
        // that is 0.16 blocks.
        Vec3 root = hilt.m_82546_(toward.m_82490_(0.16D * scale));
        Vec3 across = perpendicular(toward, spin);
        // Rim, body and core.
        Billboards.beam(pose, buffers, trail, root, tip, cam, 0.150F * scale, r * 0.32F * a, g * 0.32F * a, b * 0.32F * a, 0.50F);
        Billboards.beam(pose, buffers, trail, root, tip, cam, 0.062F * scale, r * a, g * a, b * a, 0.78F);
        Billboards.beam(pose, buffers, trail, root, tip, cam, 0.020F * scale, a, a, a, 0.92F);
        // The guard: a crossbar a short way up from the hilt.
        Vec3 mid = hilt.m_82549_(toward.m_82490_(0.14D * len));
        Vec3 left = mid.m_82546_(across.m_82490_(0.30D * scale));
        Vec3 right = mid.m_82549_(across.m_82490_(0.30D * scale));
        Billboards.beam(pose, buffers, trail, left, right, cam, 0.056F * scale, r * 0.80F * a, g * 0.80F * a, b * 0.80F * a, 0.65F);
        Billboards.beam(pose, buffers, trail, left, right, cam, 0.018F * scale, a, a, a, 0.85F);
        // The spark at the tip.
        spark(pose, buffers, tip, 5.2F * scale, 2.3F * scale, r, g, b, a, spin);
    }

    /** A spark: a tinted glow with a white pinpoint spun the opposite way. */
    public static void spark(PoseStack pose, MultiBufferSource buffers, Vec3 at,
                             float hazeSize, float headSize, float r, float g, float b, float a, float angle) {
        // Translating to the spark position inside a push lets the glows be drawn about the
        // origin. The pop restores the caller's pose.
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        Billboards.glow(pose, buffers, Billboards.CORE, hazeSize, hazeSize, angle, r * 0.9F * a, g * 0.9F * a, b * 0.9F * a, 0.62F);
        Billboards.glow(pose, buffers, Billboards.HEAD, headSize, headSize, -angle, a, a, a, 0.92F);
        pose.m_85849_();
    }

    /** Paint one thin cord between two points: dim rim, tinted body and pale core beams. */
    public static void cord(PoseStack pose, MultiBufferSource buffers, Vec3 cam,
                            Vec3 from, Vec3 to, float width, float r, float g, float b, float a) {
        // Unlike blade, cord has no early exit, so a zero alpha or width still submits its three
        // beams.
        RenderType trail = InkwrightRenderTypes.trail(EDGE);
        Billboards.beam(pose, buffers, trail, from, to, cam, 0.060F * width, r * 0.28F * a, g * 0.28F * a, b * 0.28F * a, 0.45F);
        Billboards.beam(pose, buffers, trail, from, to, cam, 0.024F * width, r * a, g * a, b * a, 0.66F);
        Billboards.beam(pose, buffers, trail, from, to, cam, 0.008F * width, a * 0.9F, a * 0.9F, a * 0.9F, 0.80F);
    }

    /** A stable unit vector perpendicular to {@code toward}, spun about it by {@code spin} degrees. */
    public static Vec3 perpendicular(Vec3 toward, float spin) {
        // The helper axis is swapped to X when toward is within about 10 degrees of vertical. This
        // keeps the cross product from collapsing.
        Vec3 up = Math.abs(toward.f_82480_) > 0.985D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = toward.m_82537_(up);
        // This fallback only triggers for a zero or near-zero toward. The result is then arbitrary
        // but still a unit vector.
        if (u.m_82556_() < 1.0e-8D) u = new Vec3(1, 0, 0);
        u = u.m_82541_();
        // v is perpendicular to both u and toward, so u and v span the plane around toward.
        Vec3 v = u.m_82537_(toward).m_82541_();
        double rad = Math.toRadians(spin);
        // A spin of 0 gives u, 90 gives v, and 180 gives -u.
        return u.m_82490_(Math.cos(rad)).m_82549_(v.m_82490_(Math.sin(rad))).m_82541_();
    }

    // -- Hoardgate: model layers, extra models and the held transform ---------------------

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class HoardLayers {
        private HoardLayers() {
        }

        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterLayerDefinitions event) {
            event.registerLayerDefinition(HoardgateRenderer.EMBERS, HoardgateRenderer::embers);
        }
    }

    /** The Hoardgate's weapon and gauntlet models, registered so they get baked. */
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class HoardModels {
        private HoardModels() {
        }

        @SubscribeEvent
        public static void register(ModelEvent.RegisterAdditional event) {
            for (ResourceLocation loc : HoardgateRenderer.WEAPON_MODELS) event.register(loc);
            event.register(HoardgateRenderer.GAUNTLET_MODEL);
        }
    }

    /**
     * Created on first request and then reused, so all three item extensions share a single
     * renderer each.
     */
    public static BlockEntityWithoutLevelRenderer hoardgate() {
        if (hoardgate == null) hoardgate = new HoardgateRenderer();
        return hoardgate;
    }

    public static void attachHoardgate(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return hoardgate();
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player,
                                                   HumanoidArm arm, ItemStack stack,
                                                   float partialTick, float equipProcess, float swingProcess) {
                return steady(pose, player, stack, equipProcess);
            }
        });
    }

    /**
     * While the Hoardgate is open or the use key is held, lift it against the equip
     * dip. Always returns {@code false} so the default hand transform still applies.
     */
    private static boolean steady(PoseStack pose, LocalPlayer player, ItemStack stack, float equip) {
        // With no equip progress there is no dip to counter, so the pose is left alone.
        if (equip <= 0.0F) return false;
        boolean open = HoardgateItem.open(stack, player.m_9236_().m_46467_())
                || Minecraft.m_91087_().f_91066_.f_92095_.m_90857_();
        if (open) {
            // The lift is proportional to the dip. For example, equip 0.5 raises the item by 0.3.
            pose.m_252880_(0.0F, equip * EQUIP_DIP, 0.0F);
            return false;
        }
        return false;
    }

    // -- Hurlfang + Bladecrown ------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CarriedLayers {
        private CarriedLayers() {
        }

        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterLayerDefinitions event) {
            event.registerLayerDefinition(HurlfangRenderer.SHEATH, HurlfangRenderer::sheath);
            event.registerLayerDefinition(BladecrownRenderer.POINTS, BladecrownRenderer::points);
        }
    }

    /** The Bladecrown band model, registered so it gets baked. */
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class CarriedModels {
        private CarriedModels() {
        }

        @SubscribeEvent
        public static void register(ModelEvent.RegisterAdditional event) {
            event.register(BladecrownRenderer.BAND_MODEL);
        }
    }

    public static BlockEntityWithoutLevelRenderer hurlfang() {
        if (hurlfang == null) hurlfang = new HurlfangRenderer();
        return hurlfang;
    }

    public static BlockEntityWithoutLevelRenderer bladecrown() {
        if (bladecrown == null) bladecrown = new BladecrownRenderer();
        return bladecrown;
    }

    public static void attachHurlfang(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return hurlfang();
            }
        });
    }

    public static void attachBladecrown(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return bladecrown();
            }
        });
    }
}
