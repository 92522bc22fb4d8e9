package dev.evrevik.inkwright.client.render.prop;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.look.Shapes;
import dev.evrevik.inkwright.common.item.arms.HarrowchainItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws the chain of every thrown harrowchain, from the holder's grip to its head.

    The head position is eased between the last two values seen, so the chain
    moves smoothly between updates. When the chain has caught a living body, it
    ends in loops wrapped around that body instead of a shackle. */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class HarrowchainChain {
    /** Scale of the chain links. */
    public static final float SCALE = 1.25f;
    /**
     * Colour of the glowing ribbon along the chain, as red, green and blue from 0 to 1.
     */
    private static final float WEFT_R = 0.61960787f, WEFT_G = 0.85882354f, WEFT_B = 1f;

    /** The head each flight was last seen at, and the one before it. */
    private static final Map<Integer, Vec3[]> HEADS = new HashMap<>();

    private HarrowchainChain() {}

    /**
     * Runs every frame but draws only at the stage after translucent blocks. Buffers are flushed
     * only when at least one chain was queued.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded, all eased heads are dropped, so an entity id from an earlier world
        // never eases from a stale position.
        if (minecraft.f_91073_ == null) { HEADS.clear(); return; }
        float partial = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        boolean any = false;
        pose.m_85836_();
        // Moves the origin to the camera so that draw can take world coordinates. The pop below
        // must stay outside the loop to balance this push.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (AbstractClientPlayer holder : minecraft.f_91073_.m_6907_()) {
            ItemStack stack = held(holder);
            // A holder with no thrown harrowchain loses its eased head, so a later throw starts
            // fresh.
            if (stack == null) { HEADS.remove(holder.m_19879_()); continue; }
            int phase = HarrowchainItem.phase(stack);
            Vec3 sent = HarrowchainItem.head(stack);
            if (phase != 0 && sent != null) {
                // On the first sight of a flight both slots hold the same head, so the chain does
                // not ease in from elsewhere.
                Vec3[] eased = HEADS.computeIfAbsent(holder.m_19879_(), id -> new Vec3[] { sent, sent });
                // The pair shifts only when a new head arrives. Seeing the same head again keeps
                // easing from the previous update toward it. For example, with heads (0,0,0) then
                // (2,0,0) and partial 0.25, the head is drawn at (0.5,0,0).
                if (!eased[1].equals(sent)) { eased[0] = eased[1]; eased[1] = sent; }
                Vec3 head = eased[0].m_165921_(eased[1], partial);
                Vec3 grip = HarrowchainItem.gripOf(holder, partial);
                Vec3 wrap = null;
                double girth = 0;
                // If the caught entity cannot be found or is not living, the chain keeps the eased
                // head and ends in a shackle.
                if (phase == 2) {
                    // The chain ends around the caught body's middle.
                    Entity caught = minecraft.f_91073_.m_6815_(HarrowchainItem.caught(stack));
                    if (caught instanceof LivingEntity body) {
                        // The middle of the body is its position at this partial tick raised by
                        // half its height. Its width is used as the girth.
                        wrap = body.m_20318_(partial).m_82520_(0, body.m_20206_() * 0.5, 0);
                        girth = body.m_20205_();
                        head = wrap;
                    }
                }
                // Light is sampled once, at the midpoint between grip and head, and used for the
                // whole chain.
                int light = Props.lightAt(grip.m_82549_(head).m_82490_(0.5));
                // The holder's tick count plus partial drives the spin of the loops.
                draw(pose, buffers, camera, grip, head, phase, wrap, girth, holder.f_19797_ + partial, light);
                any = true;
            } else HEADS.remove(holder.m_19879_());
        }
        pose.m_85849_();
        if (any) buffers.m_109911_();
    }

    /** The held harrowchain, if it has been thrown. */
    private static ItemStack held(AbstractClientPlayer holder) {
        // Checks the main hand before the off hand, and returns the first thrown harrowchain
        // found.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = holder.m_21120_(hand);
            if (stack.m_41720_() instanceof HarrowchainItem && HarrowchainItem.thrown(stack)) return stack;
        }
        return null;
    }

    /* ---- the drawing ----------------------------------------------------- */

    public static void draw(PoseStack pose, MultiBufferSource buffers, Vec3 eye,
            Vec3 grip, Vec3 head, int phase, Vec3 wrap, double girth, float age, int light) {
        double span = grip.m_82554_(head);
        // Under 0.3 blocks nothing is drawn, including the shackle or loops.
        if (span < 0.3) return;
        // Phases 4 and 1 hang slack; every other phase is drawn taut.
        double sag = switch (phase) {
            // Slack length is 5% over the span plus 0.3. A 10-block span hangs as 10.8 blocks in
            // phase 4 and 10.1 blocks in phase 1.
            case 4 -> Chains.sagFor(span, span * 1.05 + 0.3);
            case 1 -> Chains.sagFor(span, span * 1.01);
            default -> 0.0;
        };
        // The links, with a thin glowing ribbon along the same curve.
        Chains.links(pose, buffers, grip, head, sag, SCALE, light, 1f, 0);
        // The ribbon passes through grip, the quarter points of the same curve and the head, so it
        // follows the links.
        Shapes.ribbon(pose, buffers, List.of(grip, Chains.hang(grip, head, sag, 0.25),
                Chains.hang(grip, head, sag, 0.5), Chains.hang(grip, head, sag, 0.75), head),
                eye, 0.035f, WEFT_R, WEFT_G, WEFT_B, 0.28f);
        // Direction of the final 3% of the chain. The shackle's pitch is -90° plus this
        // direction's elevation: level gives -90°, straight up gives 0°.
        Vec3 dir = head.m_82546_(Chains.hang(grip, head, sag, 0.97));
        if (wrap != null) {
            // Three loops around the body, stacked, slightly tilted and turned
            // against each other.
            double r = Math.max(0.25, girth * 0.5 + 0.08);
            // Loops sit at -0.16, 0 and +0.16 around the middle. Their radii are r, r+0.02 and
            // r+0.04, their axes lean ±0.02 in x, and they are spun 40° apart.
            for (int k = -1; k <= 1; k++) {
                Chains.loop(pose, buffers, wrap.m_82520_(0, k * 0.16, 0), new Vec3(0.02 * k, 1, 0),
                        r + 0.02 * (k + 1), SCALE, age * 1.5f + k * 40f, light, 1f);
            }
        } else if (dir.m_82556_() > 1e-8) {
            // Otherwise a shackle at the head, pointed along the end of the chain.
            Props.draw("shackle", pose, buffers,
                    Chains.along(Props.at(head), dir).pitch(
                            -90f + (float) Math.toDegrees(Math.atan2(dir.f_82480_,
                                    Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_))))
                            .scale(0.9f).light(light));
        }
    }
}
