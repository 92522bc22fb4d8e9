package dev.evrevik.inkwright.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.spell.book.TurnedOver;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Client side of being turned over: turned entities are rendered rolled
 * upside down, and for the local player the camera is rolled, the look
 * changes are mirrored and the movement input is inverted.
 *
 * <p>Each turned entity blends in and out over {@link #TURN_TICKS} ticks.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class TurnedView {
    /**
     * One step per tick is 1/8 = 0.125, so a full roll in or out takes 8 ticks.
     */
    private static final int TURN_TICKS = 8;

    private TurnedView() {
    }

    /** entity id → {last, current} blend in [0, 1]. */
    private static final Map<Integer, float[]> TURN = new HashMap<>();
    /** Entities whose pose was pushed in {@link #before} and still needs popping. */
    private static final Set<LivingEntity> PUSHED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The local player's turned state as of the last tick, kept so a flip is handled once.
     */
    private static boolean playerTurned;
    // The local rotation as last seen, so the render tick can mirror the
    // change made since then.
    private static float lastYaw;
    private static float lastPitch;
    /**
     * False until a tick has recorded the rotation, and reset when the level goes away. Until
     * then, frame mirrors nothing.
     */
    private static boolean haveLast;

    /** The blend for the render pipeline's consumers: 0 standing, 1 rolled. */
    public static float turn(Entity entity, float partial) {
        float[] e = TURN.get(entity.m_19879_());
        if (e == null) {
            return 0.0f;
        }
        // Smoothstep, so the roll eases in and out rather than moving linearly.
        float t = Mth.m_14179_(partial, e[0], e[1]);
        // For example, t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Look and movement flip halfway through the roll, not at its start. After 4 ticks the blend
     * is 0.5, which is not mirrored; after 5 ticks it is 0.625, which is mirrored.
     */
    private static boolean mirrored(Entity entity) {
        float[] e = TURN.get(entity.m_19879_());
        return e != null && e[1] > 0.5f;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no level, every piece of tracked state is dropped so nothing carries over into
            // the next world.
            TURN.clear();
            haveLast = false;
            playerTurned = false;
            return;
        }
        float step = 1.0f / TURN_TICKS;
        Iterator<Map.Entry<Integer, float[]>> it = TURN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, float[]> en = it.next();
            Entity entity = mc.f_91073_.m_6815_(en.getKey());
            boolean on = entity instanceof LivingEntity living && TurnedOver.turned(living);
            float[] e = en.getValue();
            e[0] = e[1];
            e[1] = Mth.m_14036_(e[1] + (on ? step : -step), 0.0f, 1.0f);
            // An entry is dropped once its entity is gone, or once both blends have reached 0
            // while standing, so the last frame still interpolates down to 0.
            if (entity == null || (!on && e[0] <= 0.0f && e[1] <= 0.0f)) {
                it.remove();
            }
        }
        // Start tracking entities that have just turned over.
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof LivingEntity living && !TURN.containsKey(entity.m_19879_())
                    && TurnedOver.turned(living)) {
                // New entries start at {0, step}, so the first rendered frames already ease in
                // from 0.
                TURN.put(entity.m_19879_(), new float[]{0.0f, step});
            }
        }
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        boolean turned = TurnedOver.turned(player);
        if (turned != playerTurned) {
            playerTurned = turned;
            // The local player's state flipped: recompute its dimensions.
            player.m_6210_();
        }
        // Saved at the end of the tick, so the next render frame mirrors only the input change
        // made since then.
        lastYaw = player.m_146908_();
        lastPitch = player.m_146909_();
        haveLast = true;
    }

    /**
     * Mirrors the local player's look while turned over: the yaw and pitch
     * changes made since the last seen rotation are applied in reverse, with
     * the pitch kept within ±90.
     */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !haveLast) {
            return;
        }
        if (mirrored(player)) {
            // For example, if lastYaw is 10 and the yaw reads 13, then dRy is 3, the yaw becomes 7
            // and f_19859_ drops by 6. Moving f_19859_ by the same amount keeps the interpolated
            // turn from jumping.
            float dRy = player.m_146908_() - lastYaw;
            float dRx = player.m_146909_() - lastPitch;
            if (dRy != 0.0f) {
                player.m_146922_(lastYaw - dRy);
                player.f_19859_ -= 2.0f * dRy;
            }
            if (dRx != 0.0f) {
                // The mirrored pitch is clamped first. For example, lastPitch 80 with dRx -10
                // gives 90, not 90+. f_19860_ is then moved by the same amount as the pitch.
                float rx = Mth.m_14036_(lastPitch - dRx, -90.0f, 90.0f);
                player.f_19860_ += rx - player.m_146909_();
                player.m_146926_(rx);
            }
        }
        // Saved after mirroring, so the next frame does not undo this frame's change.
        lastYaw = player.m_146908_();
        lastPitch = player.m_146909_();
    }

    /** Rolls the local player's camera along with its turn. */
    @SubscribeEvent
    public static void view(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only when the camera follows the local player, not while it views another entity.
        if (mc.f_91074_ == null || event.getCamera().m_90592_() != mc.f_91074_) {
            return;
        }
        float turn = turn(mc.f_91074_, (float) event.getPartialTick());
        if (turn > 0.0f) {
            // The roll adds up to 180° at full turn.
            event.setRoll(event.getRoll() + 180.0f * turn);
        }
    }

    @SubscribeEvent
    public static void input(MovementInputUpdateEvent event) {
        if (!mirrored(event.getEntity())) {
            return;
        }
        // Upside down: left and right swap, in the sideways impulse and in the keys.
        Input input = event.getInput();
        input.f_108566_ = -input.f_108566_;
        boolean left = input.f_108570_;
        input.f_108570_ = input.f_108571_;
        input.f_108571_ = left;
    }

    /// The roll pivots about the middle of the body, around the axis it faces along.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        float partial = event.getPartialTick();
        float turn = turn(entity, partial);
        // Near-zero blends skip the push entirely, so no pose is left to pop.
        if (turn <= 0.001f) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        // Every push here must be matched by exactly one pop in after; PUSHED records which
        // entities were pushed.
        pose.m_85836_();
        float h = entity.m_20206_();
        float bodyYaw = Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
        float bodyYr = bodyYaw * 0.017453292F;
        pose.m_252880_(0.0f, h * 0.5f, 0.0f);
        pose.m_252781_(new Quaternionf()
                .rotationAxis(3.1415927F * turn, -Mth.m_14031_(bodyYr), 0.0f, Mth.m_14089_(bodyYr)));
        pose.m_252880_(0.0f, -h * 0.5f, 0.0f);
        PUSHED.add(entity);
    }

    @SubscribeEvent
    public static void after(RenderLivingEvent.Post<?, ?> event) {
        // Pops only what before pushed, which keeps the stack balanced when before returned early.
        if (PUSHED.remove(event.getEntity())) {
            event.getPoseStack().m_85849_();
        }
    }
}
