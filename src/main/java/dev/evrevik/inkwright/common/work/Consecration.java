package dev.evrevik.inkwright.common.work;

import dev.evrevik.inkwright.common.block.AnchorStoneBlock;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.Ceremony;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The consecration of a {@link StandingWork} at an Anchor Stone: begun as a {@link Ceremony}, and on completion
 * handed to {@link StandingWorks#consecrate}.
 */
public final class Consecration {

    /** What every consecration weaves. */
    public static final float COST = 180f;
    /** 45 s. */
    public static final int TICKS = 900;

    private final BlockPos anchor;
    private final Law law;

    public Consecration(BlockPos anchor, Law law) {
        this.anchor = anchor.m_7949_();
        this.law = law;
    }

    public BlockPos anchor() { return anchor; }

    public Law law() { return law; }

    /** The Anchor Stone within two blocks beneath {@code at}, if any. */
    public static Optional<BlockPos> anchorUnder(ServerLevel level, Vec3 at) {
        // Scans the block containing at, then one and two below, nearest first. At y 64.3 that is
        // 64, 63 and 62, and the first Anchor Stone found wins.
        BlockPos base = BlockPos.m_274446_(at);
        for (int drop = 0; drop <= 2; drop++) {
            BlockPos check = base.m_6625_(drop);
            if (level.m_8055_(check).m_60734_() instanceof AnchorStoneBlock) {
                return Optional.of(check);
            }
        }
        return Optional.empty();
    }

    /**
     * Begin the consecrating ceremony at {@code anchor}: the initiation gate, the standing-works checks, the
     * pattern and its grade, ink, and the law the verb tells, then entry to the {@link Ceremony}. Any refusal
     * tells the wright why and returns false; true when the ceremony started. {@code implement} is the tool the
     * ceremony is performed with; {@code verb} picks the law.
     */
    public static boolean begin(ServerLevel level, ServerPlayer wright, BlockPos anchor,
                                ItemStack implement, Verb verb) {
        // Refusals run in a fixed order, so a wright with several problems hears only the first:
        // not initiated, anchor taken, registry full, pattern fault, ceremony held, no ink, then a
        // verb the grade cannot bear.
        if (!Initiation.isInitiated(wright)) {
            Initiation.sayRefusal(wright);
            return false;
        }
        StandingWorks works = StandingWorks.of(level);
        StandingWork existing = works.at(anchor);
        if (existing != null) {
            wright.m_5661_(Component.m_237110_("message.inkwright.work.already",
                    Component.m_237115_(existing.law().translationKey()), existing.wright()), false);
            return false;
        }
        if (works.isFull()) {
            wright.m_5661_(Component.m_237115_("message.inkwright.work.too_many"), false);
            return false;
        }
        String fault = WorkPattern.fault(level, anchor);
        if (fault != null) {
            wright.m_5661_(Component.m_237115_(fault), false);
            return false;
        }
        // Graded only after fault returned null, so the grade is read from a pattern with no
        // fault.
        WorkPattern.Grade grade = WorkPattern.gradeAt(level, anchor);
        if (Ceremony.isPerforming(wright)) {
            wright.m_5661_(Component.m_237115_("message.inkwright.ceremony.held"), false);
            return false;
        }
        int inkSlot = CastAttempt.findInk(wright);
        // A negative slot means no ink was found.
        if (inkSlot < 0) {
            wright.m_5661_(Component.m_237115_("message.inkwright.no_ink"), false);
            return false;
        }
        ItemStack ink = wright.m_150109_().m_8020_(inkSlot);
        Law law = Law.forVerb(verb, grade);
        if (law == null) {
            // the verb tells no law, or one the pattern's grade cannot bear
            wright.m_5661_(Component.m_237115_("message.inkwright.work.wrong_frame"), false);
            return false;
        }
        // The focus is the centre of the anchor's top face: an anchor at (10, 64, -3) focuses at
        // (10.5, 65.0, -2.5).
        Vec3 focus = new Vec3(anchor.m_123341_() + 0.5, anchor.m_123342_() + 1.0, anchor.m_123343_() + 0.5);
        boolean started = Ceremony.beginConsecration(level, wright,
                new Consecration(anchor, law), law.sign(), focus, implement, 1.0f, COST, TICKS, ink, verb.colour());
        if (started) {
            wright.m_5661_(Component.m_237110_("message.inkwright.work.begun",
                    Component.m_237115_(law.translationKey())), false);
        }
        return started;
    }

    /** Complete the consecration: the standing Work is consecrated at the anchor, or the wright is told it failed. */
    public static void finish(ServerLevel level, ServerPlayer wright, Consecration cons) {
        // The checks in begin ran when the ceremony started, TICKS earlier. Whether the Work
        // stands now rests only on consecrate's answer.
        if (!StandingWorks.of(level).consecrate(level, wright, cons.anchor(), cons.law())) {
            wright.m_5661_(Component.m_237115_("message.inkwright.work.failed"), false);
        }
    }
}
