package dev.evrevik.inkwright.common.weft;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * The mage pool: how much Weft a player holds right now.
 *
 * <p>Plain arithmetic, so the reserve is testable without a server - the capability object delegates here
 * (see {@code WeftCapability}).  While infinite, {@link #canAfford} is always true and {@link #spend} spends nothing.
 *
 * <p>Regeneration is slow and passive.  The rate is driven by the tick event ({@code WeftEvents}), which supplies the
 * ground-side input: a fallow chunk refills at half speed.
 */
public class Weft {

    /** The default pool size. */
    public static final float DEFAULT_MAX = 100f;

    /** Regeneration per server tick on open ground with no strain. */
    public static final float REGEN_PER_TICK = 0.02f;

    /** On fully fallow ground regeneration is halved. */
    private static final float FALLOW_PENALTY = 0.5f;

    /** At full strain regeneration is halved. */
    private static final float STRAIN_PENALTY = 0.5f;

    private float current = DEFAULT_MAX;
    private float max = DEFAULT_MAX;
    private boolean infinite;

    public float current() {
        return current;
    }

    public float max() {
        return max;
    }

    public boolean isInfinite() {
        return infinite;
    }

    /** Turning infinite on also fills the reserve. */
    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
        if (infinite) current = max;    // leaving infinite mode finds a full reserve
    }

    /** Infinite Weft answers every cost. */
    public boolean canAfford(float cost) {
        return infinite || current >= cost;
    }

    /** Spend down.  Infinite Weft spends nothing. */
    public void spend(float cost) {
        if (infinite) return;
        // A negative cost raises the reserve, but never past max.
        current = Mth.m_14036_(current - cost, 0f, max);
    }

    /**
     * One tick of regeneration.  The ground fraction (1.0 open - 0.0 fallow) and the strain (0.0 - 1.0) pull the rate down.
     * Returns whether the reading changed - false only when the reserve was already full.
     */
    public boolean regenerate(float groundFraction, float strain) {
        if (current >= max) return false;
        current = Math.min(max, current + rate(groundFraction, strain));
        return true;
    }

    /**
     * The refill rate per tick.  The ground and strain penalties compose multiplicatively off the base rate.
     */
    public static float rate(float groundFraction, float strain) {
        // With groundFraction 0 and strain 1 the rate is 0.02 * 0.5 * 0.5 = 0.005 per tick; open
        // ground and no strain give 0.02, so an empty pool of 100 fills in 5000 ticks.
        float ground = 1f - FALLOW_PENALTY * (1f - Mth.m_14036_(groundFraction, 0f, 1f));
        float sound = 1f - STRAIN_PENALTY * Mth.m_14036_(strain, 0f, 1f);
        return REGEN_PER_TICK * ground * sound;
    }

    /** Assign the reading.  {@code current} is clamped to the new maximum. */
    public void set(float current, float max) {
        this.max = max;
        // max is assigned first so the clamp uses the new maximum.
        this.current = Mth.m_14036_(current, 0f, max);
    }

    /** Carry the whole reading, including the infinite flag, into this one. */
    public void copyFrom(Weft other) {
        set(other.current, other.max);
        // Assigned directly rather than through setInfinite, which would refill the reserve and
        // lose the copied current.
        this.infinite = other.infinite;
    }

    // ---- persistence ---------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("Current", current);
        tag.m_128350_("Max", max);
        tag.m_128379_("Infinite", infinite);
        return tag;
    }

    public void load(CompoundTag tag) {
        // A missing Current reads as 0 and a missing Infinite as false; only Max has a default.
        float loadedMax = tag.m_128441_("Max") ? tag.m_128457_("Max") : DEFAULT_MAX;
        set(tag.m_128457_("Current"), loadedMax);
        this.infinite = tag.m_128471_("Infinite");
    }
}
