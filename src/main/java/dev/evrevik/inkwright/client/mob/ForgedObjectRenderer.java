/*
 * Draws a forged object entity in one of two ways, chosen by its definition id. The great hand and
 * the calling stone are drawn as whole meshes through the static drawModel. Other ids, the impact
 * ring among them, are posed through the one ForgedMobModel instance. On each draw, the entity's
 * progress t and its scale feed the fade, growth and motion curves in HandFall, MeteorFall and
 * RingBurst. shapeHand, digitOf and linkOf turn finger bone names into per-bone pose offsets, and
 * axis turns the stone's rotation into mesh axes.
 */
package dev.evrevik.inkwright.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.look.Models;
import dev.evrevik.inkwright.common.entity.ForgedObjectEntity;
import dev.evrevik.inkwright.common.entity.HandFall;
import dev.evrevik.inkwright.common.entity.MeteorFall;
import dev.evrevik.inkwright.common.entity.RingBurst;
import dev.evrevik.inkwright.common.mob.MobDefinition;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class ForgedObjectRenderer extends EntityRenderer<ForgedObjectEntity> {

    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");

    /**
     * One model instance serves every entity this renderer draws, so per-draw settings such as
     * worldLit must be put back after use.
     */
    private final ForgedMobModel model = new ForgedMobModel();

    public ForgedObjectRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(ForgedObjectEntity entity) {
        return WHITE;
    }

    @Override
    public void m_7392_(ForgedObjectEntity entity, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // An entity with no definition draws nothing, and the super call is skipped too.
        MobDefinition def = entity.definition();
        if (def == null) return;

        float t = entity.progress(partial);
        float scale = entity.scale();
        boolean hand = "great_hand".equals(entity.definitionId());
        boolean stone = "calling_stone".equals(entity.definitionId());
        boolean burst = "impact_ring".equals(entity.definitionId());
        // Only the three named ids fade over t; every other id stays fully opaque.
        float alpha = hand ? HandFall.alpha(t) : stone ? MeteorFall.alpha(t) : burst ? RingBurst.alpha(t) : 1.0F;
        // Frames that are nearly invisible are skipped entirely, including the super call.
        if (alpha <= 0.01F) return;

        // hand and stone are drawn as meshes by drawModel, the rest ride the bone model
        if (stone || hand) {
            // The yaw passed in is built from partial and the entity's two yaw fields; these
            // meshes take no world light value.
            drawModel(def.width(), def.height(), t,
                    Mth.m_14179_(partial, entity.f_19859_, entity.m_146908_()),
                    scale, hand, alpha, pose, buffers);
            super.m_7392_(entity, yaw, partial, pose, buffers, light);
            return;
        }

        if (stone) scale = MeteorFall.swell(t, scale);
        if (burst) scale *= RingBurst.swell(t);

        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14179_(partial, entity.f_19859_, entity.m_146908_())));
        // The negative X and Y scale mirror the bone model on both axes, while Z keeps its sign.
        pose.m_85841_(-scale, -scale, scale);

        if (hand) {
            pose.m_85837_(0, -HandFall.height(t) * def.height(), 0);
        }

        if (stone) {
            pose.m_85837_(0, -MeteorFall.height(t) / scale, 0);
            pose.m_252781_(Axis.f_252436_.m_252977_(MeteorFall.spin(t, 1)));
            pose.m_252781_(Axis.f_252529_.m_252977_(MeteorFall.spin(t, 0)));
            pose.m_252781_(Axis.f_252403_.m_252977_(MeteorFall.spin(t, 2)));
        }

        if (burst) {
            // The ring's turn depends on a value taken from the entity as well as on t.
            pose.m_252781_(Axis.f_252436_.m_252977_(RingBurst.turn(t, entity.m_19879_())));
            // Flooring the vertical stretch at 0.05 keeps the ring from collapsing to zero height
            // early in its rise.
            float rise = Math.max(0.05F, RingBurst.rise(t));
            pose.m_85841_(1.0F, rise, 1.0F);
        }

        // wear is called on every draw because the single model is shared across all definitions.
        model.wear(def, hand ? (b, p) -> shapeHand(b, p, t) : null);

        if (burst) {
            // the body is opaque stone, lit by the world
            model.worldLit(true);
            model.m_7695_(pose, buffers.m_6299_(InkwrightRenderTypes.solid(WHITE)),
                    light, OverlayTexture.f_118083_, 0.34F, 0.3F, 0.26F, alpha);
            // Turning world lighting back off before the rim pass keeps it from affecting the rim
            // and any later entity that shares this model.
            model.worldLit(false);
            // a full-bright additive rim, slightly taller than the body
            pose.m_85836_();
            pose.m_85841_(1.0F, 1.1F, 1.0F);
            model.m_7695_(pose, buffers.m_6299_(InkwrightRenderTypes.additiveEntity(WHITE)),
                    15728880, OverlayTexture.f_118083_, 1.0F, 0.94F, 0.74F, alpha);
            pose.m_85849_();
        } else {
            // Other ids draw once, untinted, with the world light and the entity's fade.
            VertexConsumer buffer = buffers.m_6299_(RenderType.m_110473_(WHITE));
            model.m_7695_(pose, buffer, light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        }
        pose.m_85849_();

        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    // bends each finger bone by its digit's curl at time t
    private static void shapeHand(MobDefinition.Bone bone, float[] p, float t) {
        String name = bone.name();
        int digit = digitOf(name);
        if (digit < 0) return; // not a finger bone
        int link = linkOf(name);
        float curl = HandFall.curl(digit, t);
        // finger bones turn about X, the fingertip most
        float share = 0.6F + 0.35F * link;
        p[0] -= curl * share * 0.62F;
        if (link == 0) {
            // fingers bent backwards spread apart
            float squeeze = Math.min(0, curl) * 0.18F * (digit - 2);
            p[1] += squeeze;
            // Reach adds a small push on p[2], and only to base bones.
            p[2] += HandFall.reach(digit, t) * 0.05F;
        }
    }

    /**
     * Maps the name's prefix to 0 for little through 4 for thumb, the order that shapeHand's
     * spread term relies on; any other prefix gives -1.
     */
    private static int digitOf(String name) {
        if (name.startsWith("little")) return 0;
        if (name.startsWith("ring")) return 1;
        if (name.startsWith("middle")) return 2;
        if (name.startsWith("index")) return 3;
        if (name.startsWith("thumb")) return 4;
        return -1;
    }

    private static int linkOf(String name) {
        int under = name.lastIndexOf('_');
        // A name with no underscore, or with a trailing underscore, counts as base link 0.
        if (under < 0 || under == name.length() - 1) return 0;
        char last = name.charAt(name.length() - 1);
        // The last character is read, not the text after the underscore. "index_2" gives 1 and
        // "index_3" gives 2, while "_0", "_1" or a final letter all give 0.
        return Character.isDigit(last) ? Math.max(0, last - '1') : 0;
    }

    public static net.minecraft.world.phys.Vec3 nowhere() {
        return net.minecraft.world.phys.Vec3.f_82478_;
    }

    // draws the hand or rock mesh at one moment of its fall
    public static void drawModel(float width, float height, float t,
                                  float yaw, float scale, boolean hand, float alpha,
                                  PoseStack pose, MultiBufferSource buffers) {
        // up is the horizontal unit vector that the yaw faces along, and the hand frame is built
        // from it.
        double radians = Math.toRadians(yaw);
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(
                -Math.sin(radians), 0, Math.cos(radians));
        net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(
                Math.cos(radians), 0, Math.sin(radians));

        if (hand) {
            // average curl drives the fist's width and the finger length
            float curl = 0.0F;
            // Only positive curls count, so fingers bent backwards do not widen the fist. Curls of
            // 1, 1, 0, 0 and -1 average to 0.4.
            for (int i = 0; i < 5; i++) curl += Math.max(0, HandFall.curl(i, t));
            curl /= 5.0F;

            double length = width * scale;
            double lift = HandFall.height(t) * height * scale;
            net.minecraft.world.phys.Vec3 down = new net.minecraft.world.phys.Vec3(0, -1, 0);
            net.minecraft.world.phys.Vec3 right = up.m_82537_(down);
            double knuckle = length * (1 - 0.33 * curl); // fingers shorten as they curl
            // With an average curl of 0.4, knuckle is 0.868 of length and fist is 1.2 of it.
            double fist = length * (1 + 0.5 * curl);
            // The mesh anchor sits half a knuckle back against up and is raised by the fall height
            // plus a quarter of the fist size.
            net.minecraft.world.phys.Vec3 fingers = up.m_82490_(-knuckle * 0.5)
                    .m_82520_(0, lift + 0.25 * fist, 0);
            Models.frame(pose, buffers, Models.solid(), "earth_hand_open_v2",
                    new dev.evrevik.inkwright.client.vfx.VfxMesh.Frame(fingers, right, up, down,
                            new net.minecraft.world.phys.Vec3(length, knuckle, fist)),
                    0.6F, 1.0F, 1.0F, 1.0F, alpha);
            return;
        }

        // The rock's size grows with MeteorFall.swell on top of the entity scale, and the flare
        // follows at 0.95 of that size.
        float size = height * MeteorFall.swell(t, scale);
        // one turning frame drives everything off the rock
        org.joml.Quaternionf q = new org.joml.Quaternionf()
                .rotationY((float) Math.toRadians(-yaw + MeteorFall.spin(t, 1)))
                .rotateX((float) Math.toRadians(MeteorFall.spin(t, 0)))
                .rotateZ((float) Math.toRadians(MeteorFall.spin(t, 2)));
        // Each axis is a unit vector turned by q and handed to the frame, so the rock mesh spins
        // as a whole.
        net.minecraft.world.phys.Vec3 x = axis(q, 1, 0, 0);
        net.minecraft.world.phys.Vec3 y = axis(q, 0, 1, 0);
        net.minecraft.world.phys.Vec3 z = axis(q, 0, 0, 1);
        // The rock is placed at the fall height, straight above the entity's origin.
        Models.frame(pose, buffers, Models.solid(), "meteor_rock",
                new dev.evrevik.inkwright.client.vfx.VfxMesh.Frame(
                        new net.minecraft.world.phys.Vec3(0, MeteorFall.height(t), 0),
                        x, y, z, new net.minecraft.world.phys.Vec3(size, size, size)),
                0.6F, 1.0F, 1.0F, 1.0F, alpha);
        // The flare shares the rock's centre, its angle argument grows by 90 per unit of t, and it
        // is drawn at 0.55 of the rock's alpha.
        dev.evrevik.inkwright.client.render.look.Shapes.localFlare(pose, buffers,
                new net.minecraft.world.phys.Vec3(0, MeteorFall.height(t), 0),
                size * 0.95F, t * 90.0F, 1.0F, 0.62F, 0.25F, 0.55F * alpha);
    }

    private static net.minecraft.world.phys.Vec3 axis(org.joml.Quaternionf q,
                                                      float x, float y, float z) {
        // Rotates a new vector built from the given components by q and returns it as a Vec3.
        org.joml.Vector3f v = q.transform(new org.joml.Vector3f(x, y, z));
        return new net.minecraft.world.phys.Vec3(v.x(), v.y(), v.z());
    }
}
