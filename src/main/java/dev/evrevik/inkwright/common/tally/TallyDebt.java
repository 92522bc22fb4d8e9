package dev.evrevik.inkwright.common.tally;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * One wright's line on one board: what they have drawn there, what they have put
 * back, and since when the current debt has stood.
 */
public final class TallyDebt {
    private static final String TAG_NAME = "Name";
    private static final String TAG_WHO = "Who";
    private static final String TAG_DRAWN = "Drawn";
    private static final String TAG_RETURNED = "Returned";
    private static final String TAG_SINCE = "Since";
    private static final String TAG_SUMMON = "NextSummon";

    private final UUID who;
    private String name;
    /** Total Weft drawn on this board, lifetime. */
    private float drawn;
    /** Total of that Weft put back, lifetime. */
    private float returned;
    /** Game tick the current debt began, or 0 while it stands square. */
    private long since;
    /** Earliest tick the next collection may run. 0 = right now. */
    private long nextCollection;

    public TallyDebt(UUID who, String name) {
        this.who = who;
        this.name = name;
    }

    public UUID who() {
        return who;
    }

    /** The drawer's name, as last seen. */
    public String name() {
        return name;
    }

    public void rename(String now) {
        this.name = now;
    }

    public float drawn() {
        return drawn;
    }

    public float returned() {
        return returned;
    }

    /** What they owe. Never negative. */
    public float owed() {
        // The clamp keeps over-returned totals from reading as credit in hand.
        return Math.max(0.0f, drawn - returned);
    }

    public long since() {
        return since;
    }

    public long nextCollection() {
        return nextCollection;
    }

    public void setNextCollection(long tick) {
        this.nextCollection = tick;
    }

    /** Scores a draw. Non-positive scores nothing at all. */
    public void score(float weft, long now) {
        if (weft <= 0.0f) {
            return;
        }
        // The season clock starts only when a square line goes into debt. Further draws on an open
        // debt keep the original start.
        if (owed() <= 0.0f) {
            since = now;
        }
        drawn += weft;
    }

    /**
     * Credits a repayment, up to what is owed. Returns the amount credited.
     */
    public float credit(float weft, long now) {
        // The repayment is clamped to between 0 and what is owed, so returned never passes drawn
        // through this method.
        float credited = Mth.m_14036_(weft, 0.0f, owed());
        if (credited <= 0.0f) {
            return 0.0f;
        }
        returned += credited;
        // Squaring the line resets both ticks, so the next debt starts a fresh season and is
        // collectable at once when it stands.
        if (owed() <= 0.0f) {
            since = 0L;
            nextCollection = 0L;
        }
        return credited;
    }

    /** Has this balance been standing long enough, and far enough, to be called? */
    public boolean standing(float threshold, long season, long now) {
        // A since of 0 marks a square line, which is never called, whatever the other terms say.
        return since != 0L && owed() >= threshold && now - since >= season;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(TAG_WHO, who);
        tag.m_128359_(TAG_NAME, name);
        tag.m_128350_(TAG_DRAWN, drawn);
        tag.m_128350_(TAG_RETURNED, returned);
        tag.m_128356_(TAG_SINCE, since);
        tag.m_128356_(TAG_SUMMON, nextCollection);
        return tag;
    }

    @Nullable
    public static TallyDebt load(CompoundTag tag) {
        // A line with no owner cannot be matched to a wright, so it is discarded and null is
        // returned.
        if (!tag.m_128403_(TAG_WHO)) {
            return null;
        }
        TallyDebt debt = new TallyDebt(tag.m_128342_(TAG_WHO), tag.m_128461_(TAG_NAME));
        debt.drawn = tag.m_128457_(TAG_DRAWN);
        debt.returned = tag.m_128457_(TAG_RETURNED);
        debt.since = tag.m_128454_(TAG_SINCE);
        debt.nextCollection = tag.m_128454_(TAG_SUMMON);
        return debt;
    }
}
