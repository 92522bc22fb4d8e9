package dev.evrevik.inkwright.common.spell.ultimate;

import dev.evrevik.inkwright.common.spell.Kickback;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Moving a single entity for the ultimates: carrying it to a spot, finding a spot to
 * stand on, and telling the caster what happened.
 */
public final class Passage {

    private Passage() {}

    /**
     * Carry {@code who} to {@code at} in {@code to}, facing {@code yaw}. In the same
     * dimension players go through {@link Kickback} and other entities are moved in
     * place; across dimensions the entity is teleported. Returns the entity as it is
     * after the carry, or null if the teleport failed.
     */
    public static Entity carry(Entity who, ServerLevel to, Vec3 at, float yaw) {
        // Same level object: move in place with no dimension change.
        if (who.m_9236_() == to) {
            // Rotation is set first, for both branches below.
            who.m_146922_(yaw);
            who.m_5616_(yaw);
            if (who instanceof LivingEntity living) {
                living.m_5618_(yaw);
            }
            if (who instanceof ServerPlayer) {
                // Players go through Kickback with the position only.
                Kickback.put(who, at);
            } else {
                // Other entities: move, stop, and mark for syncing.
                who.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                who.m_20256_(Vec3.f_82478_);
                who.f_19864_ = true;
                who.m_183634_(); // reset fall distance
            }
            return who;
        }
        // Different dimension: teleport, or give up if that fails.
        if (!who.m_264318_(to, at.f_82479_, at.f_82480_, at.f_82481_, Set.of(), yaw, who.m_146909_())) {
            return null;
        }
        who.m_183634_(); // reset fall distance
        if (who instanceof ServerPlayer) {
            return who; // same object, new dimension
        }
        // Other entities may arrive as a new object; look it up by UUID.
        Entity there = to.m_8791_(who.m_20148_());
        if (there != null) {
            there.m_183634_(); // reset fall distance on the arriving copy
        }
        // If the lookup misses, the old object is returned instead of null, so callers still treat
        // the carry as done.
        return there != null ? there : who;
    }

    /** True for entity types tagged as bosses. */
    public static boolean boss(Entity body) {
        return body.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    /**
     * A spot to stand near {@code near}: searching the column from two above to four
     * below for a feet cell with headroom over a solid floor, else {@code near} itself.
     */
    public static Vec3 standable(ServerLevel level, Vec3 near) {
        BlockPos base = BlockPos.m_274446_(near);
        // Scans seven cells from the top down, so the highest match wins and a spot up to two
        // above beats one below.
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos feet = base.m_7918_(0, dy, 0);
            if (open(level, feet) && open(level, feet.m_7494_()) && !open(level, feet.m_7495_())) {
                // Keeps x and z of near; y snaps to the whole-number base of the feet block.
                return new Vec3(near.f_82479_, feet.m_123342_(), near.f_82481_);
            }
        }
        // If no cell fits, near is returned unchanged, even if it is inside blocks or above a
        // drop.
        return near;
    }

    /** Nothing solid at {@code pos}. */
    private static boolean open(ServerLevel level, BlockPos pos) {
        return !level.m_8055_(pos).m_280555_();
    }

    /** A translated message on the action bar. */
    public static void say(Player who, String key, Object... args) {
        if (who instanceof ServerPlayer told) {
            // Only server players are told; anyone else gets nothing.
            told.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /** A translated message in chat. */
    public static void tell(Player who, String key, Object... args) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, args), false);
        }
    }
}
