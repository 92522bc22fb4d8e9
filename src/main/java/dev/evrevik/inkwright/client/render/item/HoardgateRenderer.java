package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.item.arms.HoardName;
import dev.evrevik.inkwright.common.item.arms.HoardgateItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The Hoardgate: in the hand, the gauntlet with a ring of embers that burns while the gate is
 * open; in the world, the open gate itself — eight doors in a low arc over the wright's shoulders,
 * each hung from the eye by a thread, with the arm still waiting in it showing its point.
 */
public class HoardgateRenderer extends BlockEntityWithoutLevelRenderer {

    /** The ember ring round the gauntlet. */
    public static final ModelLayerLocation EMBERS = new ModelLayerLocation(
            new ResourceLocation("inkwright", "hoardgate_embers"), "main");

    /** The door's face, drawn dark underneath and lit on top. */
    public static final ResourceLocation PORTAL = new ResourceLocation("inkwright", "textures/entity/hoardgate_portal.png");

    /** One model per named arm, by the arm's id. */
    public static final List<ResourceLocation> WEAPON_MODELS = weaponModels();

    /** The gauntlet the gate is worn as. */
    public static final ResourceLocation GAUNTLET_MODEL = new ResourceLocation("inkwright", "item/hoardgate_gauntlet");

    /**
     * The gate's state as the item writes it into the stack: which arms the hand holds, and how
     * many are already loosed.
     */
    private static final String TAG = "inkwright:hoardgate";
    private static final String HAND = "hand";
    private static final String NEXT = "next";

    /** The gate's colour, from the item's tint. */
    private static final float RED = ((HoardgateItem.TINT >> 16) & 0xFF) / 255.0F;
    private static final float GREEN = ((HoardgateItem.TINT >> 8) & 0xFF) / 255.0F;
    private static final float BLUE = (HoardgateItem.TINT & 0xFF) / 255.0F;

    /** How wide a door is, in blocks from its middle. */
    private static final float DOOR = 0.24F;
    /** How far an arm's point stands out of its door. */
    private static final float REACH_OUT = 0.35F;

    private static ModelPart embers;

    public HoardgateRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    private static List<ResourceLocation> weaponModels() {
        List<ResourceLocation> models = new ArrayList<>();
        for (HoardName name : HoardName.values()) {
            models.add(new ResourceLocation("inkwright", "item/hoard/" + name.key()));
        }
        return List.copyOf(models);
    }

    /** Six embers in a ring, each a small cube turned a little off the last. */
    public static LayerDefinition embers() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        for (int i = 0; i < 6; i++) {
            float angle = i * (float) Math.PI / 3.0F;
            // On a circle of radius 5 about the wrist, turned by their own place on it.
            root.m_171599_("ember" + i, CubeListBuilder.m_171558_().m_171514_(0, 0)
                            .m_171481_(-0.75F, -0.75F, -0.75F, 1.5F, 1.5F, 1.5F),
                    PartPose.m_171423_(Mth.m_14031_(angle) * 5.0F, 0.0F, Mth.m_14089_(angle) * 5.0F,
                            0.0F, angle, (float) Math.PI / 4.0F));
        }
        return LayerDefinition.m_171565_(mesh, 16, 16);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        pose.m_85836_();
        // The gauntlet model is a plain baked item model, drawn in the unit item space.
        BakedModel gauntlet = mc.m_91304_().getModel(GAUNTLET_MODEL);
        mc.m_91291_().m_115189_(gauntlet, stack, light, overlay, pose, buffers.m_6299_(Sheets.m_110790_()));

        long now = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        if (HoardgateItem.open(stack, now)) {
            if (embers == null) {
                embers = mc.m_167973_().m_171103_(EMBERS);
            }
            float time = now + mc.m_91296_();
            pose.m_85837_(0.5, 0.5, 0.5);
            pose.m_252781_(Axis.f_252436_.m_252977_(time * 4.0F));
            float flicker = 0.75F + 0.25F * Mth.m_14031_(time * 0.7F);
            embers.m_104306_(pose, buffers.m_6299_(InkwrightRenderTypes.additiveEntity(PORTAL)), 0xF000F0,
                    OverlayTexture.f_118083_, RED * flicker, GREEN * flicker, BLUE * flicker, 0.9F);
        }
        pose.m_85849_();
    }

    /**
     * The open gate round its holder, in world space (the pose already taken back by the camera).
     *
     * @return whether anything was drawn, so the caller ends the batch once
     */
    public static boolean draw(PoseStack pose, MultiBufferSource.BufferSource buffers, Player player,
                               ItemStack staff, long gameTime, float partialTick) {
        if (!HoardgateItem.open(staff, gameTime)) return false;
        CompoundTag tag = staff.m_41737_(TAG);
        int hand = tag == null ? 0 : tag.m_128451_(HAND);
        int next = tag == null ? 0 : Math.max(0, Math.min(8, tag.m_128451_(NEXT)));
        Minecraft mc = Minecraft.m_91087_();
        Vec3 eye = player.m_20299_(partialTick);
        Vec3 cam = mc.f_91063_ != null ? mc.f_91063_.m_109153_().m_90583_() : eye;
        Vec3 look = player.m_20252_(partialTick).m_82541_();
        float time = gameTime + partialTick;

        for (int socket = 0; socket < 8; socket++) {
            boolean waiting = socket >= next;
            Vec3 at = door(eye, look, socket);
            // Spent doors stay as faint rings; doors still holding an arm burn full.
            float lit = waiting ? 0.9F : 0.25F;
            float spin = time * 3.0F * (socket % 2 == 0 ? 1.0F : -1.0F);
            pose.m_85836_();
            pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
            Billboards.ground(pose, buffers, InkwrightRenderTypes.decal(PORTAL), DOOR * 1.06F, -spin,
                    (float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_, 0.02F, 0.05F, 0.1F, lit * 0.8F);
            Billboards.ground(pose, buffers, InkwrightRenderTypes.trail(PORTAL), DOOR, spin,
                    (float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_, RED, GREEN, BLUE, lit);
            pose.m_85849_();
            // The thread each door hangs by.
            ConjuredArmsClient.cord(pose, buffers, cam, eye, at, 0.6F, RED, GREEN, BLUE, 0.25F * lit);
            if (waiting) arm(pose, buffers, mc, staff, HoardName.in(hand, socket), at, look, time, socket);
        }
        return true;
    }

    /** An arm waiting in its door: its point out toward where the wright looks. */
    private static void arm(PoseStack pose, MultiBufferSource buffers, Minecraft mc, ItemStack staff, HoardName name,
                            Vec3 at, Vec3 look, float time, int socket) {
        BakedModel model = mc.m_91304_().getModel(WEAPON_MODELS.get(name.id()));
        // The arm breathes in and out of its door, each a little behind the one before.
        float out = REACH_OUT * (0.8F + 0.2F * Mth.m_14031_(time * 0.15F + socket * 0.8F));
        Vec3 tip = at.m_82549_(look.m_82490_(out));
        float yaw = (float) Math.toDegrees(Math.atan2(look.f_82479_, look.f_82481_));
        float pitch = (float) Math.toDegrees(Math.asin(Mth.m_14008_(look.f_82480_, -1.0, 1.0)));
        pose.m_85836_();
        pose.m_85837_(tip.f_82479_, tip.f_82480_, tip.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        // The item model's blade points up its y; lay it along the look, point first.
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        pose.m_85841_(0.6F, 0.6F, 0.6F);
        pose.m_85837_(-0.5, -0.5, -0.5);
        mc.m_91291_().m_115189_(model, staff, 0xF000F0, OverlayTexture.f_118083_, pose,
                buffers.m_6299_(Sheets.m_110790_()));
        pose.m_85849_();
    }

    /**
     * The door of a socket, where the item looses its arm from: eight doors in a low arc over the
     * shoulders, behind the eye, the outer ones lower.
     */
    private static Vec3 door(Vec3 eye, Vec3 look, int socket) {
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0E-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        double across = (socket - 3.5) * 0.55;
        double lift = 0.9 - 0.04 * (socket - 3.5) * (socket - 3.5);
        return eye.m_82549_(look.m_82490_(-0.6)).m_82549_(side.m_82490_(across)).m_82520_(0, lift, 0);
    }
}
