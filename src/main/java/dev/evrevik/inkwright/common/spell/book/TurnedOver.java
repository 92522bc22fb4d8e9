package dev.evrevik.inkwright.common.spell.book;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bodies whose gravity has been turned over: they stand on the ceiling, jump downward and have
 * their eye height flipped within their box.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class TurnedOver {

    private TurnedOver() {}

    /** Whether the body carries the turned-over gravity modifier and is affected by it. */
    public static boolean turned(LivingEntity living) {
        AttributeMap map = living.m_21204_();
        // A body without an attribute map cannot carry the modifier.
        if (map == null) return false;
        AttributeInstance gravity = map.m_22146_(ForgeMod.ENTITY_GRAVITY.get());
        // Presence of the TURNED_ID modifier alone marks the body. Whether gravity actually points
        // up is checked separately by pulledUp.
        return gravity != null && gravity.m_22111_(UltimateFiguresB.TURNED_ID) != null
                && !living.m_20068_()      // Not for bodies without gravity.
                && !living.m_5833_();      // Nor for spectators.
    }

    /** Whether the body's gravity currently points upward. */
    static boolean pulledUp(LivingEntity living) {
        AttributeInstance gravity = living.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
        // Only a negative final gravity value counts as up. A turned body whose total is still
        // positive is not pulled up.
        return gravity != null && gravity.m_22135_() < 0.0;
    }

    /** True if a solid collision shape touches the top of the entity's box. */
    public static boolean againstCeiling(Entity entity) {
        AABB box = entity.m_20191_();
        // The probe is inset 0.01 on x and z, so walls beside the body don't count. It spans from
        // just under the box top to 0.05 above it.
        AABB above = new AABB(box.f_82288_ + 0.01, box.f_82292_ - 0.0001, box.f_82290_ + 0.01,
                box.f_82291_ - 0.01, box.f_82292_ + 0.05, box.f_82293_ - 0.01);
        for (VoxelShape shape : entity.m_9236_().m_186434_(entity, above)) {
            // Any non-empty collision shape in the probe counts as ceiling.
            if (!shape.m_83281_()) return true;
        }
        return false;
    }

    /**
     * Whether this side moves the body: on the client only the local player, on the server
     * everything but players.
     */
    private static boolean movedHere(LivingEntity living) {
        // Each body is handled on exactly one side. Players move on their own client, and every
        // other body moves on the server.
        return living.m_9236_().f_46443_
                ? living instanceof Player player && player.m_7578_()
                : !(living instanceof Player);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // The ceiling as ground.
    // ──────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        if (!movedHere(living) || !turned(living) || !pulledUp(living)) return;

        if (againstCeiling(living)) {
            // Touching the ceiling counts as standing on ground for this tick.
            living.m_6853_(true);
            living.f_19789_ = 0.0F;
            return;
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity living = event.getEntity();
        // A turned body jumps away from the ceiling, i.e. downward.
        if (!turned(living) || !pulledUp(living)) return;
        Vec3 motion = living.m_20184_();
        // Taking the negative absolute value makes the jump point downward whatever sign the
        // vertical motion had.
        living.m_20334_(motion.f_82479_, -Math.abs(motion.f_82480_), motion.f_82481_);
    }

    // ──────────────────────────────────────────────────────────────────────────
    /** Flips the eye height within the box, so a turned body looks from its lower end. */
    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof LivingEntity living) || !turned(living)) return;
        // Never below a small positive floor.
        float height = event.getNewSize().f_20378_;
        // Worked: height 1.8 and eye 1.62 give 0.18. An eye at the full height would give 0, so it
        // is floored at 0.05.
        event.setNewEyeHeight(Math.max(0.05f, height - event.getNewEyeHeight()));
    }
}
