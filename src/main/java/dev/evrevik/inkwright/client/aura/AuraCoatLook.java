package dev.evrevik.inkwright.client.aura;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraBladeLayer;
import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The coated look: a charged weapon wraps itself in an aura effect. Three charge bands pick
 * the effect, which is shown in first-person hands, on items held by players, and on dropped
 * items near the camera.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "inkwright")
public final class AuraCoatLook {
    /**
     * At most 12 dropped items within 32 blocks of the camera get a coat, each grown 1.6 times.
     */
    static final int MAX_DROPPED = 12;
    static final double DROPPED_REACH = 32.0;
    static final float DROPPED_GROW = 1.6f;

    private AuraCoatLook() {}

    private static final String[] FLAT =
            {"aura_coat_faint", "aura_coat_mid", "aura_coat_full"};
    /** Shields use the round variants of the effect */
    private static final String[] ROUND =
            {"aura_coat_round_faint", "aura_coat_round_mid", "aura_coat_round_full"};

    /** Identifies one held effect: where it is shown, the entity, and the hand. */
    record Key(String where, int entity, int hand) {}

    /** The effect for a stack at its current charge, or null when nothing shows */
    @Nullable public static String coatOf(ItemStack stack) {
        int c = Aura.charge(stack);
        // Zero or negative charge shows nothing.
        if (c <= 0) return null;
        // Bands split at thirds of 100: charge 1–33 is faint, 34–66 mid, 67 and up full. For
        // example, 40 × 3 = 120 gives mid.
        int band = c * 3 < 100 ? 0 : c * 3 < 200 ? 1 : 2;
        return (AuraKind.of(stack) == AuraKind.SHIELD ? ROUND : FLAT)[band];
    }

    /** Places the coat over a 3D shield model's face */
    static final Matrix4f SHIELD_FACE = new Matrix4f()
            .translate(0f, 0f, 0.094f)
            .scale(0.7f, 1.1f, 2.0f)
            .translate(-0.5f, -0.5f, -0.5f);

    /** Lays the coat along a 3D trident model's shaft, tilted 45 degrees */
    static final Matrix4f TRIDENT_POLE = new Matrix4f()
            .translate(0f, -0.72f, 0f)
            .scale(1f, 1.66f, 1f)
            .rotateZ((float) Math.toRadians(45))
            .translate(-0.535f, -0.535f, -0.5f);

    /** The trident's flat inventory model */
    static final ModelResourceLocation FLAT_TRIDENT =
            ModelResourceLocation.m_245263_("trident", "inventory");

    /** The coat's placement inside a 3D model, or null for flat models and kinds without one */
    @Nullable static Matrix4f placeOf(ItemStack stack, BakedModel model) {
        if (!model.m_7521_()) return null;
        AuraKind kind = AuraKind.of(stack);
        if (kind == AuraKind.SHIELD) return SHIELD_FACE;
        if (kind == AuraKind.TRIDENT) return TRIDENT_POLE;
        return null;
    }

    /**
     * The model the stack is drawn with: a trident on the ground, in a GUI or in a frame uses
     * the flat inventory model, otherwise the item renderer's own choice.
     */
    static BakedModel modelOf(ItemStack stack, ItemDisplayContext ctx, @Nullable LivingEntity holder,
                              int seed) {
        Minecraft mc = Minecraft.m_91087_();
        if (stack.m_150930_(Items.f_42713_) && (ctx == ItemDisplayContext.GROUND
                || ctx == ItemDisplayContext.GUI || ctx == ItemDisplayContext.FIXED))
            return mc.m_91291_().m_115103_().m_109393_().m_119422_(FLAT_TRIDENT);
        return mc.m_91291_().m_174264_(stack, mc.f_91073_, holder, seed);
    }

    /** Holds the coat effect on the local player's first-person hand items */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hand(RenderHandEvent event) {
        String id = coatOf(event.getItemStack());
        if (id == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player there is no hand to attach to.
        if (mc.f_91074_ == null) return;
        boolean main = event.getHand() == InteractionHand.MAIN_HAND;
        // The off hand uses the arm opposite the main one, which sets the first-person context.
        HumanoidArm arm = main ? mc.f_91074_.m_5737_() : mc.f_91074_.m_5737_().m_20828_();
        ItemDisplayContext ctx = arm == HumanoidArm.LEFT
                ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        // The seed is entity id plus context ordinal, the same formula CoatLayer uses, so both
        // draw from the same model choice.
        Matrix4f place = placeOf(event.getItemStack(), modelOf(event.getItemStack(), ctx,
                mc.f_91074_, mc.f_91074_.m_19879_() + ctx.ordinal()));
        // Hand index 0 is main and 1 is off. Without a 3D placement an identity matrix is used.
        AuraVfx.hold(new AuraCoatLook.Key("hand", mc.f_91074_.m_19879_(), main ? 0 : 1), id,
                main ? ParticleEmitter.Type.FIRST_PERSON_MAINHAND
                        : ParticleEmitter.Type.FIRST_PERSON_OFFHAND,
                AuraVfx.fromWorldPose(place != null ? place : new Matrix4f(), Vec3.f_82478_), true);
    }

    /** Holds the coat effect on items held by rendered players */
    public static final class CoatLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        public CoatLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            float limbSwing, float limbSwingAmount, float partial, float age, float yaw,
                            float pitch) {
            if (!AuraVfx.inLevel() || player.m_20145_() || player.m_5833_()) return;
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.m_21120_(hand);
                String id = AuraCoatLook.coatOf(stack);
                if (id == null) continue;
                HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.m_5737_()
                        : player.m_5737_().m_20828_();
                // No coat for an arm that AuraBladeLayer.handIsGone reports.
                if (AuraBladeLayer.handIsGone(player, arm)) continue;
                boolean left = arm == HumanoidArm.LEFT;
                ItemDisplayContext ctx = left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
                // The same hand transform the held item layer applies
                pose.m_85836_();
                m_117386_().m_6002_(arm, pose);
                pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
                pose.m_252781_(Axis.f_252436_.m_252977_(180f));
                pose.m_252880_((left ? -1f : 1f) / 16f, 0.125f, -0.625f);
                BakedModel model = AuraCoatLook.modelOf(stack, ctx, player, player.m_19879_() + ctx.ordinal());
                ForgeHooksClient.handleCameraTransforms(pose, model, ctx, left);
                pose.m_252880_(-0.5f, -0.5f, -0.5f);
                Matrix4f place = AuraCoatLook.placeOf(stack, model);
                if (place != null) pose.m_252931_(place);
                // The matrix is read before the pop below, which undoes the push above and hands
                // the stack back as it came in.
                float[] m = AuraVfx.fromLevelPose(pose.m_85850_().m_252922_());
                pose.m_85849_();
                // hand.ordinal() keeps the two hands' effects apart. The last argument is true
                // only for the local player.
                AuraVfx.hold(new AuraCoatLook.Key("held", player.m_19879_(), hand.ordinal()), id,
                        ParticleEmitter.Type.WORLD, m, player == Minecraft.m_91087_().f_91074_);
            }
        }
    }

    /**
     * Holds the coat on coated dropped items near the camera, nearest first.
     */
    static void dropped(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        List<ItemEntity> near = new ArrayList<>();
        // Distance is compared against DROPPED_REACH squared, 1024.
        for (Entity e : mc.f_91073_.m_104735_())
            if (e instanceof ItemEntity item && !item.m_213877_()
                    && item.m_20182_().m_82557_(cam) < DROPPED_REACH * DROPPED_REACH
                    && Aura.isCoated(item.m_32055_()))
                near.add(item);
        if (near.isEmpty()) return;
        // Nearest items first, at most MAX_DROPPED of them
        near.sort(Comparator.comparingDouble(item -> item.m_20182_().m_82557_(cam)));
        // Items that pass Aura.isCoated but get no coat from coatOf are skipped, yet still count
        // toward MAX_DROPPED.
        for (int n = 0; n < Math.min(MAX_DROPPED, near.size()); n++) {
            ItemEntity item = near.get(n);
            ItemStack stack = item.m_32055_();
            String id = coatOf(stack);
            if (id == null) continue;
            // Rebuild the dropped item's render transform: bob, spin, ground display transform
            BakedModel model = modelOf(stack, ItemDisplayContext.GROUND, null, item.m_19879_());
            // Age plus the partial tick, over 10, plus the item's own offset. For example, age 20
            // at partial 0 gives 2 plus the offset.
            float spin = (item.m_32059_() + partial) / 10f + item.f_31983_;
            // bob ranges from 0 to 0.2.
            float bob = Mth.m_14031_(spin) * 0.1f + 0.1f;
            float hover = model.m_7442_().m_269404_(ItemDisplayContext.GROUND).f_111757_.y() * 0.25f;
            Vec3 itemPos = item.m_20318_(partial);
            PoseStack pose = new PoseStack();
            pose.m_252880_(0f, bob + hover, 0f);
            pose.m_252781_(Axis.f_252436_.m_252961_(item.m_32008_(partial)));
            ForgeHooksClient.handleCameraTransforms(pose, model, ItemDisplayContext.GROUND, false);
            // Into model space, then the coat's placement inside the model
            pose.m_252880_(-0.5f, -0.5f, -0.5f);
            Matrix4f place = placeOf(stack, model);
            if (place != null) pose.m_252931_(place);
            // Grow the coat about the model's centre
            pose.m_252880_(0.5f, 0.5f, 0.5f);
            // Growth about the model centre: a point at 1 ends at 0.5 + 0.5 × 1.6 = 1.3, while 0.5
            // stays put.
            pose.m_85841_(DROPPED_GROW, DROPPED_GROW, DROPPED_GROW);
            pose.m_252880_(-0.5f, -0.5f, -0.5f);
            // Hand index is always 0. The item's entity id keeps the keys apart.
            AuraVfx.hold(new AuraCoatLook.Key("ground", item.m_19879_(), 0), id,
                    ParticleEmitter.Type.WORLD, AuraVfx.fromWorldPose(pose.m_85850_().m_252922_(), itemPos));
        }
    }
}
