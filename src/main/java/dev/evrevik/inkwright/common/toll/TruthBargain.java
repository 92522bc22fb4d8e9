package dev.evrevik.inkwright.common.toll;

import dev.evrevik.inkwright.common.entity.TruthEntity;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The prices a wright can pay to a listening truth in the Truth room to be
 * released from it.
 */
public final class TruthBargain {

    /** The voice must still be audible to be bargained with. */
    private static final double SPEAKING_DISTANCE = 32.0;

    private TruthBargain() {
    }

    public enum Price {
        /** All your flesh — every limb lost. */
        BODY,
        /** Your initiation — revoked, and the weft emptied. */
        CHANNEL,
        /** Your life. */
        DEATH
    }

    /** Whether an ownerless truth, or one meant for this wright, is within speaking distance. */
    private static boolean listening(ServerLevel level, ServerPlayer wright) {
        // The search area is a box grown by 32 on every side, so a truth near a corner can be
        // farther than 32 and still count.
        return !level.m_6443_(TruthEntity.class, wright.m_20191_().m_82400_(SPEAKING_DISTANCE),
                truth -> truth.owner() == null || truth.isFor(wright.m_20148_())).isEmpty();
    }

    /**
     * Pays the price and releases the wright from the Truth room. Returns false
     * outside the room, on a meditation visit, or when no truth is listening.
     */
    public static boolean pay(ServerPlayer wright, Price price) {
        // A null price, a level that is not a ServerLevel, or a meditation visit is refused before
        // anything is charged.
        if (price == null || !(wright.m_9236_() instanceof ServerLevel level)
                || !TruthSpace.isTruth(level) || TruthSpace.isMeditationVisit(wright)) {
            return false;
        }
        // A return already paid for releases without charging again.
        if (TruthSpace.hasPaidReturn(wright)) {
            TruthSpace.release(wright);
            return true;
        }
        if (!listening(level, wright)) {
            return false;
        }
        switch (price) {
            case BODY -> body(level, wright);
            case CHANNEL -> channel(level, wright);
            // Death neither marks the return paid nor calls release; the wright is killed instead.
            case DEATH -> {
                death(level, wright);
                return true;
            }
            // Any Price constant without its own case is refused.
            default -> {
                return false;
            }
        }
        // Marked before release so a later pay() releases without charging again.
        TruthSpace.markReturnPaid(wright);
        TruthSpace.release(wright);
        return true;
    }

    private static void body(ServerLevel level, ServerPlayer wright) {
        Limbs limbs = wright.getCapability(Limbs.LIMBS).orElse(null);
        if (limbs != null) {
            // Every Limb value is lost, not only those Toll takes one at a time.
            for (Limb limb : Limb.values()) {
                limbs.lose(limb);
            }
            InkwrightNetwork.syncLimbs(wright);
        }
        toll(level, wright, "message.inkwright.truth.paid.body");
    }

    private static void channel(ServerLevel level, ServerPlayer wright) {
        Initiation initiation = Initiation.of(wright);
        if (initiation != null) {
            initiation.revoke();
            InkwrightNetwork.syncInitiation(wright, false);
        }
        Weft pool = wright.getCapability(WeftCapability.WEFT).orElse(null);
        if (pool != null) {
            // Empties the current weft but keeps its maximum.
            pool.set(0f, pool.max());
            InkwrightNetwork.syncTo(wright, pool);
        }
        toll(level, wright, "message.inkwright.truth.paid.channel");
    }

    private static void death(ServerLevel level, ServerPlayer wright) {
        // The message and sound come first, while the wright is still alive at that position.
        toll(level, wright, "message.inkwright.truth.paid.death");
        wright.m_21153_(0f);
        wright.m_6667_(level.m_269111_().m_269341_());
    }

    private static void toll(ServerLevel level, ServerPlayer wright, String said) {
        wright.m_5661_(Component.m_237115_(said)
                .m_130940_(ChatFormatting.GRAY), false);
        level.m_5594_(null, BlockPos.m_274446_(wright.m_20182_()),
                SoundEvents.f_215762_,
                SoundSource.PLAYERS, 1f, 0.5f);
    }
}
