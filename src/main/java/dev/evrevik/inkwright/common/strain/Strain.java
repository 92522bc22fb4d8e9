package dev.evrevik.inkwright.common.strain;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

/**
 * Per-player strain: a value in [0, 1] that rises with overdrawn casting, slowly settles back
 * to zero, and is read as a ladder of rungs.
 */
public class Strain {
    private static final String TAG_VALUE = "Strain";
    private static final String TAG_TAKEN = "Taken";
    private static final String TAG_UNDOING = "Undoing";
    private static final String TAG_HOLD = "Hold";

    /** Ticks the value holds at the top rung before it starts to settle, ~5 s. */
    private static final int UNDOING_HOLD_TICKS = 100;

    /** The thresholds at which each rung of the ladder begins. */
    private static final float[] RUNGS = {0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};

    /** Value gained by an overdraw of a full share. */
    private static final float PER_FULL_OVERDRAW = 0.2f;

    /** Value settled per tick: a full ladder clears in 6000 ticks. */
    private static final float DECAY_PER_TICK = 0.00016666666f;

    /** Max health taken by each undoing: one heart. */
    public static final int UNDOING_HEALTH_COST = 2;

    /** Undoing takes no health once max health would drop below this. */
    public static final float MINIMUM_MAX_HEALTH = 6.0f;

    private float value;
    private int taken;
    private boolean undoing;
    private int hold;

    public float value() {
        return value;
    }

    public int rung() {
        return rungAt(value);
    }

    /**
     * Thresholds ascend, so the last one reached wins: 0.45 gives rung 2, and 1.0 gives rung 5.
     */
    private static int rungAt(float value) {
        int rung = 0;
        for (int i = 1; i < RUNGS.length; i++) {
            if (value >= RUNGS[i]) {
                rung = i;
            }
        }
        return rung;
    }

    /** Max health points taken so far by undoings. */
    public int taken() {
        return taken;
    }

    /**
     * Adds strain for an overdraw.
     *
     * @param share the overdrawn share, clamped to [0, 1]
     * @return the rung just entered, or -1 if none
     */
    public int draw(float share) {
        int before = rung();
        // A full share adds 0.2, one rung's width. From 0.35, a share of 0.5 reaches 0.45 and
        // returns 2.
        value = Mth.m_14036_(value + PER_FULL_OVERDRAW * Mth.m_14036_(share, 0.0f, 1.0f), 0.0f, 1.0f);
        // Every draw that reaches the top renews the full hold, so repeated overdraws there keep
        // the value pinned.
        if (value >= RUNGS[5]) {
            hold = UNDOING_HOLD_TICKS;
        }
        int after = rung();
        return after > before ? after : -1;
    }

    /** The rung [draw] would enter for the same share, without changing the value. */
    public int wouldDraw(float share) {
        int before = rung();
        // Has to match the formula in draw, or the rupture check in StrainEvents would disagree
        // with the rung that draw enters.
        int after = rungAt(Mth.m_14036_(value
                + PER_FULL_OVERDRAW * Mth.m_14036_(share, 0.0f, 1.0f), 0.0f, 1.0f));
        return after > before ? after : -1;
    }

    /**
     * Settles one tick of strain.
     *
     * @return whether a rung was left behind
     */
    public boolean settle() {
        if (value <= 0.0f) {
            return false;
        }
        // The hold counts down before any decay. With a hold of 100, a value of 1.0 reaches 0.8
        // after 100 + 1200 ticks.
        if (hold > 0) {
            hold--;
            return false;
        }
        int before = rung();
        value = Math.max(0.0f, value - DECAY_PER_TICK);
        // Only dropping below 0.8 re-arms the undoing; a dip from 1.0 to 0.9 does not.
        if (value < RUNGS[4]) {
            undoing = false;
        }
        return rung() < before;
    }

    /**
     * Undoing fires at most once per visit to the top rung; to claim it again, the value has to
     * drop below the fourth rung and climb back.
     */
    public boolean claimUndoing() {
        if (value < RUNGS[5] || undoing) {
            return false;
        }
        undoing = true;
        return true;
    }

    public void take(int healthPoints) {
        taken += healthPoints;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_(TAG_VALUE, value);
        tag.m_128405_(TAG_TAKEN, taken);
        tag.m_128379_(TAG_UNDOING, undoing);
        tag.m_128405_(TAG_HOLD, hold);
        return tag;
    }

    public void load(CompoundTag tag) {
        value = tag.m_128457_(TAG_VALUE);
        taken = tag.m_128451_(TAG_TAKEN);
        undoing = tag.m_128471_(TAG_UNDOING);
        hold = tag.m_128451_(TAG_HOLD);
    }

    /**
     * Carries taken too, so the health penalty survives the copy.
     */
    public void copyFrom(Strain other) {
        value = other.value;
        taken = other.taken;
        undoing = other.undoing;
        hold = other.hold;
    }

    public static final Capability<Strain> STRAIN = CapabilityManager.get(new CapabilityToken<>() {});

    /**
     * A player without the capability reads as zero strain, rung 0.
     */
    public static float valueOf(Player player) {
        return player.getCapability(STRAIN).map(Strain::value).orElse(0.0f);
    }

    public static int rungOf(Player player) {
        return player.getCapability(STRAIN).map(Strain::rung).orElse(0);
    }
}
