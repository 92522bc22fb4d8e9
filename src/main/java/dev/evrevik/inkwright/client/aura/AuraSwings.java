package dev.evrevik.inkwright.client.aura;

import dev.evrevik.inkwright.client.render.AuraBladeLayer;
import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraKind;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Swing slashes: when a player swings an aura blade or a coated weapon, a slash
 * effect plays at their shoulder. The local player's swings come from the attack
 * input; every other player's swings are detected from their swing state each
 * client tick.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class AuraSwings {
    private AuraSwings() {
    }

    /** Farthest distance from the camera at which other players' slashes play. */
    static final double REACH = 64.0;
    /** Slash height below the eyes. */
    static final double SHOULDERS = 0.3;
    /** Minimum ticks between detected swings of one player. */
    static final int CADENCE = 8;
    /** Per-swing roll (degrees), cycled so consecutive slashes differ. */
    static final double[] ROLLS = {0, 16, -12, 8, -20, 22, -6};

    /**
     * Per player id: {last swing time, swinging 1 or 0, tick of the last started swing}.
     */
    private static final Map<Integer, long[]> LAST = new HashMap<>();
    /**
     * Counts only unpaused ticks spent in a level; cadence is measured in these.
     */
    private static long tick;
    private static int turn;
    private static int drawn;

    /** The local player's main-hand attack: plays the slash unless aimed at a block. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack() || !event.shouldSwingHand() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91077_ == null
                || minecraft.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            return;
        }
        // The local player is never tracked in tick; its slashes come only from this input.
        swing(minecraft.f_91074_, InteractionHand.MAIN_HAND);
    }

    /** Other players: a swing is detected when their swing state starts anew. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // Leaving the level drops all tracking, so ids from the old level are never matched.
            LAST.clear();
            return;
        }
        // Nothing is tracked while the game is paused.
        if (minecraft.m_91104_()) {
            // The tick counter does not advance while paused.
            return;
        }
        tick += 1;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        Set<Integer> present = new HashSet<>();
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            if (player == minecraft.f_91074_) {
                continue;
            }
            int id = player.m_19879_();
            present.add(id);
            long[] last = LAST.get(id);
            if (last == null) {
                // A first sighting only records state, so a player first seen mid-swing plays
                // nothing. Long.MIN_VALUE / 2 makes tick − last[2] large and positive without
                // overflowing, so the first real swing always passes the cadence check.
                LAST.put(id, new long[]{player.f_20913_, player.f_20911_ ? 1 : 0, Long.MIN_VALUE / 2});
                continue;
            }
            // A new swing: swinging now but not before, or the swing time went back.
            boolean started = player.f_20911_ && (last[1] == 0 || player.f_20913_ < last[0]);
            // State is stored before any check, so it stays current even for swings that are
            // skipped.
            last[0] = player.f_20913_;
            last[1] = player.f_20911_ ? 1 : 0;
            if (!started) {
                continue;
            }
            // Swings closer together than CADENCE ticks are skipped.
            boolean cadence = tick - last[2] < CADENCE;
            // Set for every started swing, including those rejected just below. A player starting
            // a swing every 5 ticks keeps getting skipped after the first.
            last[2] = tick;
            if (cadence || player.m_6117_() || player.m_5833_() || player.m_20145_()
                    || player.m_20182_().m_82557_(camera) > 64.0 * 64.0 || atBlock(player)) {
                continue;
            }
            // A null swinging hand is played as the main hand.
            swing(player, player.f_20912_ == null ? InteractionHand.MAIN_HAND : player.f_20912_);
        }
        // Drops players who are no longer in the level.
        LAST.keySet().retainAll(present);
    }

    /** Whether the player is looking at a block within reach. */
    static boolean atBlock(AbstractClientPlayer player) {
        HitResult hit = player.m_19907_(player.getBlockReach(), 1.0f, false);
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    /** Plays this hand's slash, if it has one and the player is visible. */
    static void swing(AbstractClientPlayer player, InteractionHand hand) {
        String id = slashOf(player, hand);
        // Checked here as well, because the local player reaches this without the tick filters.
        if (id == null || player.m_20145_()) {
            return;
        }
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND
                ? player.m_5737_() : player.m_5737_().m_20828_();
        Vec3 at = player.m_20299_(1).m_82492_(0, SHOULDERS, 0);
        // Cycles 0, 16, −12 … −6, then back to 0 on the eighth slash.
        double roll = ROLLS[turn++ % ROLLS.length];
        float[] m = AuraVfx.facing(at, player.m_20252_(1), roll, arm == HumanoidArm.LEFT, 1);
        boolean played = AuraVfx.onceFollowing(id, m, partial -> {
            // Stop following once the player is removed.
            if (player.m_213877_()) {
                return null;
            }
            // Follow the player's eyes, lowered to the shoulder.
            return player.m_20299_(partial).m_82492_(0, SHOULDERS, 0);
        });
        // Only effects that actually started are counted.
        if (played) {
            drawn++;
        }
    }

    /** Which slash effect this hand plays, or null for none. */
    @Nullable
    static String slashOf(AbstractClientPlayer player, InteractionHand hand) {
        // A held aura blade takes precedence over any coating, and only in the main hand.
        if (hand == InteractionHand.MAIN_HAND && AuraBladeLayer.holdsBlade(player)) {
            return "aura_blade_slash";
        }
        ItemStack stack = player.m_21120_(hand);
        if (!Aura.isCoated(stack)) {
            return null;
        }
        AuraKind kind = AuraKind.of(stack);
        // A coated item of no known kind still gets the plain coat slash.
        if (kind == null) {
            return "aura_coat_slash";
        }
        return switch (kind) {
            case BLADE, STICK, TOOL -> "aura_coat_slash";
            case AXE -> "aura_coat_chop";
            case TRIDENT -> "aura_coat_thrust";
            case BOW, SHIELD -> null;
        };
    }

    /** Slashes drawn since the last reset. */
    public static int drawn() {
        return drawn;
    }

    /** Forgets who was swinging and resets the drawn count. */
    static void forget() {
        LAST.clear();
        drawn = 0;
    }
}
