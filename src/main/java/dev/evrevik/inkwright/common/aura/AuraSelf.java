package dev.evrevik.inkwright.common.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/**
 * The aura of the wright themself.
 *
 * <p>Practice accumulates as a plain number; control is derived from it on a
 * saturating curve, {@code practice / (practice + SATURATION)}, and the rungs
 * of the ladder are thresholds on that control.
 *
 * <p>The charge drawn out of the self ({@link #selfCharge}) is spent by use
 * and also drains over time ({@link #tick}), more slowly as control rises.
 */
public class AuraSelf {

    // --------------------------------------------------------------
    // The rungs, and where they begin
    // --------------------------------------------------------------

    /** The practice at which control reads one half. */
    public static final float SATURATION = 90f;

    /**
     * Gates are on control, not practice. With SATURATION 90, self needs about 48.5 practice,
     * blade 110, limb 270, flight 810, sense 1035, armour 1410 and spear 2160.
     */
    public static final float SELF_THRESHOLD = 0.35f;

    public static final float AURA_LIMB_MASTERY = 0.75f;

    public static final int AURA_LIMB_BASE_TICKS = 2400;

    public static final int AURA_LIMB_PEAK_TICKS = 6000;

    public static final float AURA_BLADE_MASTERY = 0.55f;

    public static final float AURA_FLIGHT_MASTERY = 0.9f;

    public static final float AURA_SENSE_MASTERY = 0.92f;

    public static final float AURA_ARMOUR_MASTERY = 0.94f;

    public static final float AURA_SPEAR_MASTERY = 0.96f;

    public static final float BLADE_BASE = 4f;
    public static final float BLADE_GAIN = 4f;
    public static final double BLADE_REACH = 1.0d;
    public static final double BLADE_ATTACK_SPEED = -2.4d;
    public static final double FLIGHT_BASE_SPEED = 0.55d;
    public static final double FLIGHT_PEAK_SPEED = 1.05d;

    /**
     * Ceiling of selfCharge; load clamps to it.
     */
    public static final int FULL = 100;

    /** The drain's stride in ticks, at the self-coat gate and at full control. */
    public static final int DRAIN_INTERVAL_BASE = 12;
    public static final int DRAIN_INTERVAL_PEAK = 36;

    /** How far a full coat at full control amplifies. */
    public static final float AMPLIFY = 0.75f;

    /** The practice lessons. */
    public static final float PRACTICE_COAT = 6f;
    public static final float PRACTICE_THROW = 2f;
    public static final float PRACTICE_STRIKE = 1f;
    public static final float PRACTICE_SELF = 4f;
    public static final float PRACTICE_BLADE_BLOW = 1f;
    public static final float PRACTICE_BURST = 1f;

    /** Paid for every {@link #LESSON_TICKS} ticks spent coated. */
    public static final float PRACTICE_COATED = 1f;

    /** Paid for every {@link #LESSON_TICKS} ticks spent coated while riding. */
    public static final float PRACTICE_RIDING = 1f;

    public static final float PRACTICE_SPEAR_HIT = 2f;

    public static final int LESSON_TICKS = 200;
    public static final int BLOW_LESSON_TICKS = 90;
    public static final int BURST_COST = 10;
    public static final int BURST_COOLDOWN = 40;
    public static final int ARMOUR_POINTS_PER_DAMAGE = 5;
    public static final int SPEAR_COST = 20;
    public static final float SPEAR_DAMAGE_SCALE = 1.5f;
    public static final int SPEAR_PIERCE = 3;

    // --------------------------------------------------------------
    // State
    // --------------------------------------------------------------

    /** Practice earned toward mastery. */
    private float practice;

    /** Aura drawn out of the self. 0–100. */
    private int selfCharge;

    /** Ticks until a burst may be made again. */
    private int burstCooldown;

    /** Whether the wright has the blade drawn. */
    private boolean bladeDrawn;

    /** Whether the spear is out as an entity. */
    private transient boolean spearOut;

    /** The thrown spear's identity, for recovery. */
    @Nullable
    private transient UUID spearId;

    // Transient clocks: rebuilt by play, not saved.
    private transient int drainTimer;

    /** Ticks coated toward a practice point. */
    private transient int coatedLesson;

    /** Ticks coated while riding toward a practice point. */
    private transient int ridingLesson;

    /** Each rung this wright has been shown, as a bit per {@link Rung} ordinal. */
    private transient int announced;

    /** A rung of the ladder, reached when control meets its gate. */
    public enum Rung {
        /**
         * Keep the gates non-decreasing in declaration order. next() returns the first rung above
         * control, and untold() keys its bits on the ordinal. No more than 32 rungs fit the int.
         */
        STICK("stick", 0f),
        KINDS("kinds", 0f),
        SELF("self", SELF_THRESHOLD),
        BLADE("blade", AURA_BLADE_MASTERY),
        LIMB("limb", AURA_LIMB_MASTERY),
        FLIGHT("flight", AURA_FLIGHT_MASTERY),
        SENSE("sense", AURA_SENSE_MASTERY),
        ARMOUR("armour", AURA_ARMOUR_MASTERY),
        SPEAR("spear", AURA_SPEAR_MASTERY);

        private final String key;
        private final float gate;

        Rung(String key, float gate) {
            this.key = key;
            this.gate = gate;
        }

        public String key() { return key; }

        /** The control it is reached at. */
        public float gate() { return gate; }

        /** Practice points this rung is reached at, by inverting {@link #controlOf}. */
        public float practice() { return AuraSelf.practiceFor(gate); }

        /** The rung waiting above, or null at the top of the ladder. */
        @Nullable
        public static Rung next(float control) {
            for (Rung rung : values()) {
                // STICK and KINDS sit at gate 0, so at control 0 the next rung is SELF.
                if (rung.gate > control) return rung;
            }
            return null;
        }
    }

    /** Game time of the last blow lesson. */
    private transient long lastBlowLesson = -90L;

    /** Game time the spear was last thrown at. */
    private transient long thrownAt = Long.MIN_VALUE;

    // --------------------------------------------------------------
    // Reading the numbers
    // --------------------------------------------------------------

    /** Control over the aura, {@code 0..1}, derived from practice. */
    public float control() {
        return controlOf(practice);
    }

    public static float controlOf(float practice) {
        // Practice 90 reads 0.5 and 270 reads 0.75. Control approaches 1 but never reaches it.
        return practice / (practice + SATURATION);
    }

    /** The inverse of {@link #controlOf}: the practice that would read {@code control}. */
    public static float practiceFor(float control) {
        // Clamping to 0.999 keeps 1 - c off zero. Asking for full control yields 89,910 practice.
        float c = Math.max(0f, Math.min(0.999f, control));
        return SATURATION * c / (1f - c);
    }

    public float practice() {
        return practice;
    }

    /** May the wright coat themself. */
    public boolean maySelfCoat() {
        return control() >= SELF_THRESHOLD;
    }

    public boolean mayManifestLimb() {
        return control() >= AURA_LIMB_MASTERY;
    }

    /** How long a limb holds once formed, linear from base to peak above the limb gate. */
    public static int auraLimbTicksOf(float control) {
        // Control 0.875 gives c 0.5, so 2400 + 1800 = 4200 ticks. Below the limb gate the base
        // holds.
        float c = Math.min(1f, Math.max(0f, (control - AURA_LIMB_MASTERY) / (1f - AURA_LIMB_MASTERY)));
        return AURA_LIMB_BASE_TICKS
                + Math.round((AURA_LIMB_PEAK_TICKS - AURA_LIMB_BASE_TICKS) * c);
    }

    /** The drain's stride: twelve ticks at the self-coat gate, thirty-six at full control. */
    public static int drainIntervalOf(float control) {
        // Control 0.675 gives c 0.5, so a 24-tick stride. A full charge of 100 lasts about 1200
        // ticks at the gate and 3600 at full control, apart from spending.
        float c = Math.min(1f, Math.max(0f, (control - SELF_THRESHOLD) / (1f - SELF_THRESHOLD)));
        return DRAIN_INTERVAL_BASE
                + Math.round((DRAIN_INTERVAL_PEAK - DRAIN_INTERVAL_BASE) * c);
    }

    /** The sense reach in blocks: sixteen, widening to forty with control. */
    public static double senseReachOf(float control) {
        // Control 0.5 reaches 28 blocks.
        float c = Math.min(1f, Math.max(0f, control));
        return 16.0 + 24.0 * c;
    }

    /** May the wright raise a blade out of themself. */
    public boolean mayDrawBlade() {
        return control() >= AURA_BLADE_MASTERY;
    }

    public boolean mayFly() {
        return control() >= AURA_FLIGHT_MASTERY;
    }

    /** May the wright throw the blade as a spear. */
    public boolean mayThrowSpear() {
        return control() >= AURA_SPEAR_MASTERY;
    }

    /** Sensing needs both the coat and the sense gate. */
    public boolean senses() {
        return isCoated() && control() >= AURA_SENSE_MASTERY;
    }

    /** Same coat condition as senses, at the armour gate. */
    public boolean armoured() {
        return isCoated() && control() >= AURA_ARMOUR_MASTERY;
    }

    /** The armour stage for the current charge, or 0 when not armoured. */
    public int armourStage() {
        return armoured() ? armourStageOf(selfCharge) : 0;
    }

    public static int armourStageOf(int selfCharge) {
        if (selfCharge <= 0) return 0;
        // Compared in multiples of three so integer division never rounds. Charge 67 is stage 1,
        // 66 to 34 is stage 2, and 33 is stage 3.
        if (selfCharge * 3 > FULL * 2) return 1;       // above two thirds
        if (selfCharge * 3 > FULL) return 2;           // middle third
        return 3;                                      // last third
    }

    /** Blade damage: the base, plus a gain rising with control and with the charge left. */
    public static float bladeDamageOf(float control, float selfStrength) {
        float c = Math.max(0f, Math.min(1f, control));
        float s = Math.max(0f, Math.min(1f, selfStrength));
        // Ranges from 4 to 8, so the spear ranges from 6 to 12.
        return BLADE_BASE + BLADE_GAIN * c * s;
    }

    /** The share of a blow delivered for a given attack strength: 0.2 up to 1, quadratic. */
    public static float swingScaleOf(float attackStrength) {
        float s = Math.max(0f, Math.min(1f, attackStrength));
        // An attack strength of 0.5 delivers 0.4 of the blow, and 0 still delivers 0.2.
        return 0.2f + s * s * 0.8f;
    }

    /** Spear damage follows the blade's shape, scaled. */
    public static float spearDamageOf(float control, float selfStrength) {
        return bladeDamageOf(control, selfStrength) * SPEAR_DAMAGE_SCALE;
    }

    /** Flight speed (block/tick), rising from the base at the flight gate to the peak at full control. */
    public static double flightSpeedOf(float control) {
        float c = (control - AURA_FLIGHT_MASTERY)
                / (1f - AURA_FLIGHT_MASTERY);
        c = Math.min(1f, Math.max(0f, c));
        // Control 0.95 gives c 0.5, for 0.8 block/tick.
        return 0.55d + 0.5d * c;
    }

    // --------------------------------------------------------------
    // Learning
    // --------------------------------------------------------------

    public void learn(float amount) {
        // Non-positive and NaN amounts are ignored, so learning never lowers practice.
        if (amount > 0f) {
            practice += amount;
        }
    }

    /**
     * Learn from a blow, scaled by how much of {@link #BLOW_LESSON_TICKS}
     * has passed since the last one. Returns the practice actually taught.
     */
    public float learnFromBlow(float amount, long gameTime) {
        // 45 ticks since the last lesson teaches half the amount. A time earlier than the last
        // lesson teaches nothing. The clock resets on every blow, so quick blows keep one another
        // low.
        float share = Math.max(0f, Math.min(1f, (gameTime - lastBlowLesson) / (float) BLOW_LESSON_TICKS));
        lastBlowLesson = gameTime;
        float taught = amount * share;
        learn(taught);
        return taught;
    }

    public void setPractice(float practice) {
        this.practice = Math.max(0f, practice);
    }

    // --------------------------------------------------------------
    // The self-aura
    // --------------------------------------------------------------

    /** 0..100. Spent by use, and drained over time ({@link #tick}). */
    public int selfCharge() {
        return selfCharge;
    }

    public float selfStrength() {
        return selfCharge / (float) FULL;
    }

    public boolean isCoated() {
        return selfCharge > 0;
    }

    /** 1 when uncoated; otherwise rises with charge and control. */
    public float amplification() {
        if (!isCoated()) return 1f;
        // Full charge at control 0.9 gives 1 + 0.75 × 0.9 = 1.675.
        return 1f + AMPLIFY * selfStrength() * control();
    }

    /** {@link #amplification} for a player who may be null or have no aura. */
    public static float amplificationOf(@Nullable Player player) {
        if (player == null) return 1f;
        AuraSelf aura = of(player);
        return aura == null ? 1f : aura.amplification();
    }

    /** Is there a drawn blade with charge behind it. */
    public boolean hasBlade() {
        return bladeDrawn && selfCharge > 0;
    }

    /** Whether the spear is currently out as an entity. */
    public boolean hasSpearOut() {
        // At zero charge the spear reads as not out, even while the flag is set.
        return spearOut && selfCharge > 0;
    }

    /** The out spear's entity id — null when it is not out. */
    @Nullable
    public UUID spearId() {
        return hasSpearOut() ? spearId : null;
    }

    public void drawBlade() {
        if (selfCharge > 0) {
            // No blade while the spear is out.
            if (hasSpearOut()) return;
            bladeDrawn = true;
        }
    }

    public void sheathe() {
        bladeDrawn = false;
    }

    /** Throw: the blade leaves the hand as a spear entity, at {@link #SPEAR_COST}. */
    public void throwSpear(UUID spear, long gameTime) {
        bladeDrawn = false;
        spearOut = true;
        spearId = spear;
        thrownAt = gameTime;
        // This spend may empty the charge, after which hasSpearOut() reads false.
        spendSelf(SPEAR_COST);
    }

    /** Undo a throw: refund its cost and redraw the blade if charge remains. */
    public void unthrow() {
        spearOut = false;
        spearId = null;
        thrownAt = Long.MIN_VALUE;
        // The refund is capped at FULL. Clearing thrownAt stops threwAt from matching the throw's
        // tick.
        selfCharge = Math.min(FULL, selfCharge + SPEAR_COST);
        bladeDrawn = selfCharge > 0;
    }

    public boolean threwAt(long gameTime) {
        return thrownAt == gameTime;
    }

    /** The spear comes home; it becomes the drawn blade when the hand is empty. */
    public void catchSpear(boolean handEmpty) {
        spearOut = false;
        spearId = null;
        if (handEmpty && selfCharge > 0) {
            bladeDrawn = true;
        }
    }

    public void loseSpear() {
        spearOut = false;
        spearId = null;
    }

    /** Coat the self at full charge, resetting the clocks and the blade. */
    public void coatSelf() {
        selfCharge = FULL;
        // Resetting the drain clock starts the new coat on a fresh stride.
        drainTimer = 0;
        coatedLesson = 0;
        bladeDrawn = false;
        spearOut = false;
        spearId = null;
    }

    /** Spend charge; returns whether it ran out on this spend. */
    public boolean spendSelf(int points) {
        // True only on the spend that crosses to zero. Spending from an empty charge reports
        // false.
        if (points > 0 && selfCharge > 0) {
            selfCharge = Math.max(0, selfCharge - points);
            return selfCharge <= 0;
        }
        return false;
    }

    /** A burst, at {@link #BURST_COST} and {@link #BURST_COOLDOWN}. Returns true if fired. */
    public boolean tryBurst() {
        // A burst needs at least BURST_COST. A charge of exactly 10 fires and leaves 0.
        if (burstCooldown > 0 || selfCharge < BURST_COST) return false;
        spendSelf(BURST_COST);
        burstCooldown = BURST_COOLDOWN;
        return true;
    }

    public int burstCooldown() {
        return burstCooldown;
    }

    /**
     * Run the clocks: the burst cooldown, the lesson clocks, and the drain.
     * Returns whether the charge hit zero on this tick.
     */
    public boolean tick(boolean riding) {
        // The cooldown runs down even while uncoated.
        if (burstCooldown > 0) burstCooldown--;
        if (selfCharge <= 0) return false;

        if (++coatedLesson >= LESSON_TICKS) {
            coatedLesson = 0;
            learn(PRACTICE_COATED);
        }
        if (riding && ++ridingLesson >= LESSON_TICKS) {
            ridingLesson = 0;
            learn(PRACTICE_RIDING);
        }

        // The stride is re-read every tick, so control gained mid-count lengthens the current
        // wait.
        if (++drainTimer < drainIntervalOf(control())) return false;
        drainTimer = 0;
        selfCharge--;
        return selfCharge <= 0;
    }

    /** {@link #tick(boolean)} when not riding. */
    public boolean tick() {
        return tick(false);
    }

    // --------------------------------------------------------------
    // Announcements
    // --------------------------------------------------------------

    /** The rungs newly reached, each returned once. */
    public List<Rung> untold() {
        // The announced bits are not saved, so after a reload reached rungs are returned again.
        List<Rung> out = new ArrayList<>();
        float control = control();
        for (Rung rung : Rung.values()) {
            int bit = 1 << rung.ordinal();
            if ((announced & bit) != 0) continue;
            boolean reached = switch (rung) {
                case STICK -> practice > 0f;
                // KINDS is never reached here; only markKinds() sets its bit.
                case KINDS -> false;
                default -> control >= rung.gate();
            };
            if (reached) {
                announced |= bit;
                out.add(rung);
            }
        }
        return out;
    }

    /** Record that the kinds were taught — true only the first time. */
    public boolean markKinds() {
        int bit = 1 << Rung.KINDS.ordinal();
        boolean fresh = (announced & bit) == 0;
        announced |= bit;
        return fresh;
    }

    // --------------------------------------------------------------
    // Persistence
    // --------------------------------------------------------------

    /** Practice, charge, cooldown and the drawn blade; the clocks are not saved. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("Practice", practice);
        tag.m_128405_("SelfCharge", selfCharge);
        tag.m_128405_("BurstCooldown", burstCooldown);
        tag.m_128379_("Blade", bladeDrawn);
        return tag;
    }

    public void load(CompoundTag tag) {
        practice = tag.m_128457_("Practice");
        // Loaded values are clamped to their ranges. The spear state and the clocks restart empty.
        selfCharge = Mth.m_14045_(tag.m_128451_("SelfCharge"), 0, FULL);
        burstCooldown = Mth.m_14045_(tag.m_128451_("BurstCooldown"), 0, BURST_COOLDOWN);
        bladeDrawn = tag.m_128471_("Blade");
        spearOut = false;
        spearId = null;
    }

    /** Carries practice over; the charge and the blade do not. */
    public void copyFrom(AuraSelf other) {
        // Only practice carries across. The new self starts uncoated, with no blade or spear.
        practice = other.practice;
        selfCharge = 0;
        bladeDrawn = false;
        spearOut = false;
        spearId = null;
    }

    // --------------------------------------------------------------
    // Capability plumbing
    // --------------------------------------------------------------

    public static final Capability<AuraSelf> AURA = CapabilityManager.get(new CapabilityToken<>() {});

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(AuraSelf.class);
    }

    @Nullable
    public static AuraSelf of(Player player) {
        return player.getCapability(AURA).orElse(null);
    }

    /** Serializable provider holding one {@link AuraSelf}. */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final AuraSelf aura = new AuraSelf();
        /**
         * One handle for the provider's lifetime, always resolving to the same aura.
         */
        private final LazyOptional<AuraSelf> handle = LazyOptional.of(() -> aura);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            return AURA.orEmpty(capability, handle);
        }

        @Override
        public CompoundTag serializeNBT() {
            return aura.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            aura.load(tag);
        }
    }
}
