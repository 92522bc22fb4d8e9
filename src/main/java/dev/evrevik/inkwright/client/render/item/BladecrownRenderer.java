package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.item.arms.BladecrownItem;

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
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The Bladecrown: as an item, a band model with a circlet of six points seated on it; when
 * raised, a swarm of conjured blades drawn around the player ({@link #draw}).
 */
public class BladecrownRenderer extends BlockEntityWithoutLevelRenderer {
    public static final ModelLayerLocation POINTS = new ModelLayerLocation(
            new ResourceLocation("inkwright", "bladecrown"), "points");
    public static final ResourceLocation CIRCLET_TEXTURE = new ResourceLocation("inkwright",
            "textures/item/bladecrown_model.png");
    /** The band the circlet sits on — the {@code bladecrown_band} model. */
    public static final ResourceLocation BAND_MODEL = new ResourceLocation("inkwright", "item/bladecrown_band");

    /** Distance of each setting from the circlet axis, model px. */
    private static final float RADIUS = 5.0F;
    /** Angle of the first setting, degrees. */
    private static final float SETTING_OFFSET = 30.0F;
    /** Yaw of each point and spire on its parent, radians. */
    private static final float RAKE = 0.15F;
    /** The circlet's fit in the item frame: drop in model px, then yaw and tilt in degrees. */
    private static final float HEAD_DROP = 5.5F;
    private static final float SPIN = 28.0F;
    private static final float TIP = -14.0F;

    private static ModelPart bakedPoints;

    public BladecrownRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    /** Six empty settings about the hub, each carrying a point with a spire. */
    public static LayerDefinition points() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Six settings 60° apart, starting at 30°: 30, 90, 150, 210, 270 and 330.
        for (int i = 0; i < 6; i++) {
            PartDefinition setting = root.m_171599_("setting" + i, CubeListBuilder.m_171558_(),
                    seat(SETTING_OFFSET + i * 360.0F / 6.0F, RADIUS));
            // The point's base, laid along +Z from its setting.
            PartDefinition point = setting.m_171599_("point",
                    CubeListBuilder.m_171558_().m_171514_(18, 0).m_171481_(-1.5F, -1.5F, 0.0F, 3.0F, 3.0F, 3.0F),
                    PartPose.m_171423_(0.75F, 0.0F, 2.5F, 0.0F, RAKE, 0.0F));
            // The spire, a child of the point so it follows the point's pose.
            point.m_171599_("spire", CubeListBuilder.m_171558_().m_171514_(0, 19)
                    .m_171481_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 6.0F), PartPose.m_171423_(0.0F, 0.0F, 2.5F, 0.0F, RAKE, 0.0F));
        }
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    /** The band the points are seated into — the {@code bladecrown_band} model, flipped upright. */
    private static void band(PoseStack pose, MultiBufferSource buffers, ItemStack stack, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        BakedModel baked = mc.m_91304_().getModel(BAND_MODEL);

        pose.m_85836_();
        // Turns the band a further 180° about X on top of whatever pose the caller has set.
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        mc.m_91291_().m_115189_(baked, stack, light, overlay, pose,
                buffers.m_6299_(Sheets.m_110790_()));
        pose.m_85849_();
    }

    /** A point's seat: at {@code (sin, −cos)r} about the hub, rolled to follow its angle. */
    private static PartPose seat(float degrees, float radius) {
        // Degrees to radians.
        float angle = degrees * 0.017453292F;
        // At 90° the seat is (5, 0) with no roll. Every setting is rolled a quarter turn less than
        // its angle.
        return PartPose.m_171423_(Mth.m_14031_(angle) * radius, -Mth.m_14089_(angle) * radius, 0.0F,
                0.0F, 0.0F, angle - (float) Math.PI / 2.0F);
    }

    /** The item form: the band with the circlet of points on it, fitted into the item frame. */
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                          int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        // Baked on the first item draw, then kept for every later draw.
        if (bakedPoints == null) {
            bakedPoints = mc.m_167973_().m_171103_(POINTS);
        }

        pose.m_85836_();
        // Centres in the unit item space before the flip, so the flip turns the model about the
        // middle of that space.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        // HEAD_DROP is in model px: 5.5 / 16 = 0.34375 blocks. It is applied after the flip, so it
        // moves along the flipped Y axis.
        pose.m_85837_(0.0, -HEAD_DROP / 16.0, 0.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(SPIN));
        pose.m_252781_(Axis.f_252529_.m_252977_(TIP));

        // The band and the points share this pose. band() pushes and pops its own extra flip, so
        // the points are unaffected by it.
        band(pose, buffers, stack, light, overlay);

        bakedPoints.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(CIRCLET_TEXTURE)), light, overlay);

        pose.m_85849_();
    }

    /**
     * Draws the conjured blades standing around {@code who}: one blade per standing setting,
     * chained by cords (the ring closes once all six stand), with a faint glow above the head.
     * Returns false when no blade is standing, so nothing was drawn.
     */
    public static boolean draw(PoseStack pose, MultiBufferSource buffers, Vec3 eye, Player who, ItemStack held, long now,
                               float partial) {
        // The count of standing blades. Zero or fewer draws nothing.
        int standing = BladecrownItem.standing(held, now);
        if (standing <= 0) {
            return false;
        }

        // Ticks plus the partial tick, so the blade roll and the glow spin turn smoothly.
        float time = now + partial;
        float ramp = BladecrownItem.ramp(now, BladecrownItem.raisedAt(held), partial);
        Vec3 feet = who.m_20318_(partial);
        float height = who.m_20206_();
        // pale sky-blue
        float red = 0.61960787F;
        float green = 0.85882354F;
        float blue = 1.0F;

        // first keeps setting 0's slot, the end that the closing cord returns to.
        Vec3 first = null;
        Vec3 previous = null;
        for (int setting = 0; setting < standing; setting++) {
            Vec3 at = BladecrownItem.slot(feet, height, setting, time);
            Vec3 dir = BladecrownItem.heading(feet, height, setting, time);
            // blades grow in with the ramp
            float length = 0.95F * ramp;
            // start the blade 0.3 of its length behind the slot along its heading
            Vec3 hilt = at.m_82546_(dir.m_82490_(length * 0.3));
            // roll each blade over time, phased per setting
            ConjuredArmsClient.blade(pose, buffers, eye, hilt, dir, length,
                    setting * 60.0F + time * 2.6F, ramp,
                    red, green, blue, ramp);
            if (previous != null) {
                ConjuredArmsClient.cord(pose, buffers, eye, previous, at,
                        0.55F * ramp, red, green, blue, 0.2F * ramp);
            } else {
                first = at;
            }
            previous = at;
        }
        // close the ring once the full rim stands; a partial rim just chains
        if (first != null && previous != null && standing == 6) {
            ConjuredArmsClient.cord(pose, buffers, eye, previous, first,
                    0.55F * ramp, red, green, blue, 0.2F * ramp);
        }

        // a faint glow above the head, larger the more settings stand
        pose.m_85836_();
        pose.m_85837_(feet.f_82479_, feet.f_82480_ + height + 0.42, feet.f_82481_);
        // standing / 6 is mapped onto 0.6 to 1. One blade gives about 0.667, a halo of 8.67 at
        // full ramp, and six blades give 13.
        float halo = 13.0F * ramp * Mth.m_14179_(standing / 6.0F, 0.6F, 1.0F);
        Billboards.glow(pose, buffers, Billboards.CORE, halo, halo, time * 0.6F,
                red * 0.2F * ramp, green * 0.2F * ramp,
                blue * 0.2F * ramp, 0.5F);
        pose.m_85849_();
        return true;
    }
}
