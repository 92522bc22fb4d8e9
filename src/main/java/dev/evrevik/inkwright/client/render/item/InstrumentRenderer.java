package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.ClientChunkWeft;
import dev.evrevik.inkwright.client.render.prop.Props;
import dev.evrevik.inkwright.common.registry.MaterialItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the residue vane and the sounding plumb.
 *
 * <p>The vane's needle turns toward the richest residue around the player;
 * the plumb's cord swings as the player moves. Both are simulated once per
 * game tick and interpolated per frame. A built prop from {@link Props} is
 * drawn when one exists, otherwise the code model from
 * {@link InstrumentModels}.
 *
 * <p><b>CLIENT ONLY.</b>
 */
public class InstrumentRenderer extends BlockEntityWithoutLevelRenderer {

    public InstrumentRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    // -- The vane ---------------------------------------------------------

    /** How many directions the vane sniffs, spread evenly around the horizon. */
    private static final int    POINTS = 8;
    /** How far it reaches, in blocks. */
    private static final int    REACH  = 16;

    /** How hard the needle is pulled toward its target, and how fast its spin dies down. */
    private static final float  NEEDLE_PULL    = 0.055f;
    private static final float  NEEDLE_DAMPING = 0.82f;

    // -- The plumb bob ----------------------------------------------------

    private static final float  CORD_PULL    = 0.14f;
    /**
     * These apply while carried. While sounding, advanceCord uses 0.476 and 0.62 instead.
     */
    private static final float  CORD_DAMPING = 0.86f;
    /**
     * With the extra 0.02 factor in advanceCord, moving one block per tick adds 5.2 degrees of
     * swing velocity (260 × 0.02).
     */
    private static final float  CORD_THROW   = 260f;
    /**
     * The swing is clamped to ±46 degrees on each axis. The velocity is not reset at the limit.
     */
    private static final float  CORD_LIMIT   = 46f;

    /**
     * The simulation state is static, so every vane and plumb on screen shares one needle and one
     * cord. Long.MIN_VALUE lets the very first frame advance.
     */
    private static long    lastTick = Long.MIN_VALUE;
    private static float   needleAngle;
    private static float   needleSpin;
    /**
     * These hold the previous tick's values so each frame can interpolate between ticks.
     */
    private static float   needleWas;

    private static float cordX, cordZ, cordVelX, cordVelZ, cordWasX, cordWasZ;

    /**
     * Baked on first use and kept per renderer instance.
     */
    private ModelPart vane;
    private ModelPart plumb;

    /** Both instruments are drawn slightly smaller than a block. */
    private static final float VANE_PROP  = 0.85f;
    private static final float PLUMB_PROP = 0.85f;

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there is no game time to step by. Nothing has been pushed yet, so
        // returning here leaves the pose stack untouched.
        if (mc.f_91073_ == null) return;

        // This runs at most once per game tick, however often the item is drawn.
        advance(mc);
        float partial = mc.m_91296_();

        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);

        // A built set piece takes the item; anything not yet built
        // falls through to the code model below.
        if (drawProp(stack, context, pose, buffers, light, partial)) {
            // Pop before the early return so the pose stack stays balanced.
            pose.m_85849_();
            return;
        }

        // Only the code models get this 180-degree flip. The prop path has already returned.
        pose.m_252781_(Axis.f_252529_.m_252977_(180f));

        if (stack.m_150930_(MaterialItems.RESIDUE_VANE.get())) {
            drawVane(pose, buffers, light, overlay, context, partial);
        } else if (stack.m_150930_(MaterialItems.SOUNDING_PLUMB.get())) {
            drawPlumb(pose, buffers, light, overlay, partial);
        }

        pose.m_85849_();
    }

    /**
     * Draws a built prop for these instruments, if its model exists and
     * the item is one of them. Returns whether anything was drawn.
     */
    private boolean drawProp(ItemStack stack, ItemDisplayContext context,
                             PoseStack pose, MultiBufferSource buffers, int light,
                             float partial) {
        if (stack.m_150930_(MaterialItems.RESIDUE_VANE.get())) {
            if (Props.get("vane") == null) return false;

            float angle = Mth.m_14189_(partial, needleWas, needleAngle);
            // The needle holds its heading in the world, not in your hand --
            // turn the player out of it when the vane is actually held.
            if (context != ItemDisplayContext.GUI && context != ItemDisplayContext.FIXED) {
                Player held = Minecraft.m_91087_().f_91074_;
                if (held != null) angle -= Mth.m_14189_(partial, held.f_19859_, held.m_146908_());
            }

            // The prop's arrow takes 180 minus the heading in degrees. drawVane instead sets the
            // code needle from the heading itself in radians.
            Props.draw("vane", pose, buffers, Props.at(0, -0.42, 0)
                    .scale(VANE_PROP).light(light)
                    .turn("arrow", 0f, 180f - angle, 0f));
            return true;
        }
        if (stack.m_150930_(MaterialItems.SOUNDING_PLUMB.get())) {
            if (Props.get("plumb_bob") == null) return false;

            // The cord's swing is interpolated between ticks. For the prop the Z swing is negated;
            // the code model uses cordZ as it is.
            float px = Mth.m_14179_(partial, cordWasX, cordX);
            float pz = Mth.m_14179_(partial, cordWasZ, cordZ);
            // The bob swings the way the player moves, not the way they look.
            Props.draw("plumb_bob", pose, buffers, Props.at(0, -0.45, 0)
                    .scale(PLUMB_PROP).light(light)
                    .turn("plumb", px, 0f, -pz));
            return true;
        }
        return false;
    }

    private void drawVane(PoseStack pose, MultiBufferSource buffers, int light,
                          int overlay, ItemDisplayContext context, float partial) {
        if (vane == null) {
            vane = Minecraft.m_91087_().m_167973_()
                    .m_171103_(InstrumentModels.VANE);
        }

        pose.m_85841_(VANE_PROP, VANE_PROP, VANE_PROP);
        pose.m_85837_(0.0, 0.14, 0.0);

        // The needle swings toward the richest heading. When held, the
        // player's own yaw is subtracted so it keeps its world heading.
        float angle = Mth.m_14189_(partial, needleWas, needleAngle);
        // GUI and FIXED have no holder whose yaw could be removed, so they show the raw heading.
        if (context != ItemDisplayContext.GUI && context != ItemDisplayContext.FIXED) {
            Player held = Minecraft.m_91087_().f_91074_;
            if (held != null) {
                angle -= Mth.m_14189_(partial, held.f_19859_, held.m_146908_());
            }
        }
        // The part takes radians, while the simulation works in degrees.
        vane.m_171324_(InstrumentModels.NEEDLE).f_104204_ = (float) Math.toRadians(angle);

        VertexConsumer buffer = buffers.m_6299_(
                RenderType.m_110458_(InstrumentModels.VANE_TEXTURE));
        vane.m_104301_(pose, buffer, light, overlay);
    }

    private void drawPlumb(PoseStack pose, MultiBufferSource buffers, int light,
                           int overlay, float partial) {
        if (plumb == null) {
            plumb = Minecraft.m_91087_().m_167973_()
                    .m_171103_(InstrumentModels.PLUMB);
        }

        // Scaled down and lowered into place.
        pose.m_85841_(PLUMB_PROP, PLUMB_PROP, PLUMB_PROP);
        pose.m_85837_(0.0, -0.28, 0.0);

        // The cord (and the bob hanging from it) swings with the simulation.
        ModelPart cord = plumb.m_171324_(InstrumentModels.CORD);
        cord.f_104203_ = (float) Math.toRadians(Mth.m_14179_(partial, cordWasX, cordX));
        cord.f_104205_ = (float) Math.toRadians(Mth.m_14179_(partial, cordWasZ, cordZ));

        VertexConsumer buffer = buffers.m_6299_(
                RenderType.m_110458_(InstrumentModels.PLUMB_TEXTURE));
        plumb.m_104301_(pose, buffer, light, overlay);
    }

    // -- Simulation -------------------------------------------------------

    private static void advance(Minecraft mc) {
        // Keyed on game time rather than frames. A repeated time returns at once.
        long now = mc.f_91073_.m_46467_();
        if (now == lastTick) return;
        // Set before the player check, so a tick with no player is skipped, not retried.
        lastTick = now;

        Player player = mc.f_91074_;
        if (player == null) return;

        // Save the old values before stepping, so interpolation runs from last tick to this one.
        needleWas = needleAngle;
        cordWasX = cordX;
        cordWasZ = cordZ;

        advanceNeedle(player);
        advanceCord(player);
    }

    /** Turns the needle toward the richest heading, damped. */
    private static void advanceNeedle(Player player) {
        float target = richest(player);
        // Under a steady push of 0.06 and damping of 0.82, spin settles near 0.27 degrees per tick
        // (0.0492 / 0.18), giving a slow idle turn.
        if (Float.isNaN(target)) {
            // Nothing richer anywhere nearby: the needle drifts idly.
            needleSpin += 0.06f;
        } else {
            float delta = Mth.m_14177_(target - needleAngle);
            needleSpin += delta * NEEDLE_PULL;
        }
        // Damped, so the needle comes to rest on the richer bearing
        // instead of swinging through it forever.
        needleSpin *= NEEDLE_DAMPING;
        needleAngle = Mth.m_14177_(needleAngle + needleSpin);
    }

    /** The heading with the most residue near the player, or NaN for nowhere. */
    private static float richest(Player player) {
        BlockPos at = player.m_20183_();
        // The player's own reading is the bar every probe has to beat.
        float here = ClientChunkWeft.fraction(at);

        float best = here;
        int bestPoint = -1;

        for (int i = 0; i < POINTS; i++) {
            // Eight probes sit 45 degrees apart at the player's height. A diagonal one lands at
            // (11, 0, 11), since 16 × cos 45° ≈ 11.3 rounds to 11.
            double a = 2.0 * Math.PI * i / POINTS;
            BlockPos probe = at.m_7918_(
                    (int) Math.round(Math.cos(a) * REACH),
                    0,
                    (int) Math.round(Math.sin(a) * REACH));
            float there = ClientChunkWeft.fraction(probe);
            // Only a clearly richer reading counts.
            if (there > best + 0.02f) {
                // The bar rises with each winner, so on a near tie the earlier index keeps the
                // lead.
                best = there;
                bestPoint = i;
            }
        }

        // No probe beat the player's own reading by more than 0.02.
        if (bestPoint < 0) return Float.NaN;

        // The winning probe's direction as a heading in degrees.
        double a = 2.0 * Math.PI * bestPoint / POINTS;
        // Probe 0 (+x) gives atan2(1, 0) = 90 degrees. Probe 2 (+z) gives atan2(0, -1) = 180.
        return (float) Math.toDegrees(Math.atan2(Math.cos(a), -Math.sin(a)));
    }

    /**
     * The bob is a damped pendulum: the player's horizontal movement
     * pushes it, and a spring pulls it back to hanging straight down.
     */
    private static void advanceCord(Player player) {
        // Displacement in blocks since the previous tick's position.
        double vx = player.m_20185_() - player.f_19854_;
        double vz = player.m_20189_() - player.f_19856_;

        // While sounding, the bob is pulled back harder and damped more,
        // so it settles straight down.
        boolean sounding = player.m_6117_()
                && player.m_21211_().m_150930_(MaterialItems.SOUNDING_PLUMB.get());

        // Sounding pulls 3.4 times harder (0.476 / 0.14) and damps to 0.62 per tick.
        float pull    = sounding ? 0.476f : CORD_PULL;
        float damping = sounding ? 0.62f : CORD_DAMPING;

        if (!sounding) {
            // Carried, the bob sways with you.
            cordVelX += (float) (vz * CORD_THROW) * 0.02f;
            cordVelZ -= (float) (vx * CORD_THROW) * 0.02f;
        }

        cordVelX -= cordX * pull;
        cordVelZ -= cordZ * pull;

        cordVelX *= damping;
        cordVelZ *= damping;

        cordX = Mth.m_14036_(cordX + cordVelX, -CORD_LIMIT, CORD_LIMIT);
        cordZ = Mth.m_14036_(cordZ + cordVelZ, -CORD_LIMIT, CORD_LIMIT);
    }
}
