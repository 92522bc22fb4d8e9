package dev.evrevik.inkwright.common.injury;

import dev.evrevik.inkwright.common.block.DrawingCradleBlock;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/** A player's lost and wrought limbs, with the timed marks laid on them, kept as a capability. */
public class Limbs {

    /**
     * These keys are what load() reads back, so renaming one leaves lists saved under the old name
     * unread.
     */
    private static final String TAG_LOST = "Lost";
    private static final String TAG_WROUGHT = "Wrought";

    /** The limbs currently lost. */
    private final Set<Limb> lost = EnumSet.noneOf(Limb.class);

    /** Limbs replaced in metal; a wrought limb cannot be lost again. */
    private final Set<Limb> wrought = EnumSet.noneOf(Limb.class);

    /** Regeneration progress in ticks. */
    private int regenTicks;
    /** The game time until which the fresh wound lasts. */
    private long freshUntil;
    /** The game time until which every limb in {@link #regrowMask} reads as regrowing. */
    private long regrowUntil;
    /** The limbs currently regrowing, as a bitmask. */
    private int regrowMask;
    /** The game time until which the aura lasts; zero once cleared. */
    private long auraUntil;
    /** The limbs marked by the aura, as a bitmask. */
    private int auraMask;

    /** Whether {@code limb} is currently lost. */
    public boolean has(Limb limb) {
        return lost.contains(limb);
    }

    /** Whether any limb is lost. */
    public boolean any() {
        return !lost.isEmpty();
    }

    /** How many limbs are lost. */
    public int count() {
        return lost.size();
    }

    /** How many arms are lost. */
    public int countArms() {
        int arms = 0;
        for (Limb l : lost) if (l.isArm()) arms++;
        return arms;
    }

    /** How many lost legs. */
    public int countLegs() {
        int legs = 0;
        for (Limb l : lost) if (l.isLeg()) legs++;
        return legs;
    }

    /** Whether {@code limb} has been replaced in metal. */
    public boolean isWrought(Limb limb) {
        return wrought.contains(limb);
    }

    /** How many arms have been wrought in metal. */
    public int countWroughtArms() {
        int arms = 0;
        for (Limb l : wrought) if (l.isArm()) arms++;
        return arms;
    }

    /** How many legs have been wrought in metal. */
    public int countWroughtLegs() {
        int legs = 0;
        for (Limb l : wrought) if (l.isLeg()) legs++;
        return legs;
    }

    /** Mark {@code limb} as lost. Returns whether this was news (false if already lost, or wrought). */
    public boolean lose(Limb limb) {
        // Once wrought, a limb can never be lost again, so lose() returns false for it even if it
        // is not in the lost set.
        if (wrought.contains(limb)) return false;
        return lost.add(limb);
    }

    /**
     * Replace a lost limb with a wrought one. Returns whether it had been lost.
     */
    public boolean fit(Limb limb) {
        // Only a lost limb can be fitted. Fitting moves it from lost to wrought, so the two sets
        // never share a limb through this path.
        if (!lost.remove(limb)) return false;
        wrought.add(limb);
        auraMask &= ~limb.bit();                 // a wrought limb is no longer under the aura
        return true;
    }

    /** Heal a lost limb back into place. Returns whether it had been lost. */
    public boolean restore(Limb limb) {
        if (!lost.remove(limb)) return false;
        auraMask &= ~limb.bit();   // a restored limb is no longer under the aura
        return true;
    }

    /** Restore the first lost limb in declaration order. Returns it, or null if none was lost. */
    @Nullable
    public Limb restoreOne() {
        // Limb.values() sets the order, so with several lost limbs the same one is always restored
        // first.
        for (Limb limb : Limb.values()) {
            if (lost.remove(limb)) { auraMask &= ~limb.bit(); return limb; }
        }
        return null;
    }

    /** The lost-limb bitmask. */
    public int mask() {
        int m = 0;
        for (Limb l : lost) m |= l.bit();
        return m;
    }

    /** The wrought-limb bitmask. */
    public int wroughtMask() {
        int m = 0;
        for (Limb l : wrought) m |= l.bit();
        return m;
    }

    /** Mark a fresh wound lasting until the game time {@code until}. */
    public void markFresh(long until) {
        this.freshUntil = until;
    }

    /** The game time until which the fresh wound lasts. */
    public long freshUntil() {
        return freshUntil;
    }

    /**
     * Mark {@code limb} as regrowing until {@code until}. Several limbs may regrow at once, so the mask
     * accumulates; a mask whose time has already run out is cleared before the limb is added.
     */
    public void markRegrowing(Limb limb, long until, long now) {
        // The new until replaces the old one for every limb in the mask. For example, if A is
        // marked at 100 until 260 and B at 150 until 200, both read as regrowing only until 200.
        if (now >= regrowUntil) regrowMask = 0;
        regrowMask |= limb.bit();
        regrowUntil = until;
    }

    /** The limbs marked as regrowing. */
    public int regrowMask() {
        return regrowMask;
    }

    /** The game time the regrowth ends. */
    public long regrowUntil() {
        return regrowUntil;
    }

    /** Mark {@code limb} as under the aura until {@code until}; an expired mask is cleared first. */
    public void markAura(Limb limb, long until, long now) {
        // Marks share a single end time, as with regrowth. After clearAura() auraUntil is zero, so
        // the next mark always starts from an empty mask.
        if (now >= auraUntil) auraMask = 0;
        auraMask |= limb.bit();
        auraUntil = until;
    }

    /** The limbs marked by the aura, regardless of whether it has expired. */
    public int auraMask() {
        return auraMask;
    }

    /** The game time the aura ends, zero once cleared. */
    public long auraUntil() {
        return auraUntil;
    }

    /** The limbs under the aura at {@code now}, or zero once it has expired. */
    public int auraNow(long now) {
        // At now == auraUntil the aura has already ended.
        return now >= auraUntil ? 0 : auraMask;
    }

    /** Whether {@code limb} is under the aura at {@code now}. */
    public boolean auraActive(Limb limb, long now) {
        return (auraNow(now) & limb.bit()) != 0;
    }

    /** How many arms are under the aura at {@code now}. */
    public int auraArmsNow(long now) {
        return countBits(auraNow(now), true);
    }

    /** How many legs are under the aura at {@code now}. */
    public int auraLegsNow(long now) {
        // This counts every aura-marked limb whose isArm() is false.
        return countBits(auraNow(now), false);
    }

    /** Counts the arms (or, when {@code arms} is false, the other limbs) set in {@code mask}. */
    private static int countBits(int mask, boolean arms) {
        int n = 0;
        for (Limb limb : Limb.values())
            if ((mask & limb.bit()) != 0 && limb.isArm() == arms) n++;
        return n;
    }

    /**
     * Clear the aura.
     */
    public void clearAura() {
        auraMask = 0;
        auraUntil = 0L;
    }

    /**
     * Accumulate regeneration progress while {@code held}; progress resets when it is not. Once
     * {@code required} ticks have been reached, progress resets again.
     *
     * @return whether the required ticks were reached.
     */
    public boolean noteRegeneration(boolean held, int ticks, int required) {
        // Any tick without holding throws away all progress, so the ticks must be continuous.
        if (!held) {
            regenTicks = 0;
            return false;
        }
        regenTicks += ticks;
        // Any surplus is dropped rather than carried over. With required 100 and 30 per call, the
        // fourth call reaches 120, returns true and resets to 0, not 20. If required is zero or
        // less, every held call returns true.
        if (regenTicks >= required) {
            regenTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * Only the lost and wrought sets are written. regenTicks and the fresh, regrow and aura marks
     * are not saved and are not changed by load().
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(TAG_LOST, names(lost));
        tag.m_128365_(TAG_WROUGHT, names(wrought));
        return tag;
    }

    private static ListTag names(Set<Limb> limbs) {
        ListTag list = new ListTag();
        for (Limb l : limbs) list.add(StringTag.m_129297_(l.name()));
        return list;
    }

    /** Restore from a {@link #save()} tag. */
    public void load(CompoundTag tag) {
        read(tag, TAG_LOST, lost);
        read(tag, TAG_WROUGHT, wrought);
    }

    /**
     * Each set is cleared before reading, so a missing or empty list loads as no limbs rather than
     * keeping old entries.
     */
    private static void read(CompoundTag tag, String key, Set<Limb> into) {
        into.clear();
        ListTag list = tag.m_128437_(key, 8);   // 8: string tag type
        for (int i = 0; i < list.size(); i++) {
            // Names are upper-cased before matching, so lower-case saves still load. A name that
            // matches no Limb is skipped without error.
            String name = list.m_128778_(i).toUpperCase(Locale.ROOT);
            for (Limb l : Limb.values()) {
                if (l.name().equals(name)) into.add(l);
            }
        }
    }

    /** Copy the lost and wrought limbs from another instance. */
    public void copyFrom(Limbs other) {
        lost.clear();
        lost.addAll(other.lost);
        wrought.clear();
        wrought.addAll(other.wrought);
        // The timed marks are not carried over.
    }

    // ── capability plumbing ────────────────────────────────────────────────

    public static final Capability<Limbs> LIMBS = CapabilityManager.get(new CapabilityToken<>() {});

    /** Extra drawing waste per lost arm. */
    private static final float ONE_HANDED_WASTE = 0.25f;
    /** Extra drawing waste per wrought arm. */
    public static final float WROUGHT_ARM_WASTE = 0.1f;
    /** Per-arm waste for a player missing one arm while near a drawing cradle. */
    private static final float CRADLED_WASTE = 0.125f;

    /**
     * The player's drawing waste factor: 1 plus {@link #WROUGHT_ARM_WASTE} per wrought arm, plus
     * {@link #ONE_HANDED_WASTE} per lost arm, halved for a player missing exactly one arm near a
     * Drawing Cradle.
     */
    public static float drawingWaste(Player player) {
        // A player without the capability counts as having no lost or wrought arms, which gives
        // the neutral factor 1.
        Limbs limbs = player.getCapability(LIMBS).orElse(null);
        // Arms under the aura do not count as lost here.
        int arms = limbs == null ? 0 : limbs.countArms() - limbs.auraArmsNow(player.m_9236_().m_46467_());
        int wrought = limbs == null ? 0 : limbs.countWroughtArms();
        // Worked values: one wrought arm and no lost arm gives 1.1. Two lost arms give 1.5. One
        // lost arm near a cradle gives 1.125, and adding one wrought arm makes it 1.225.
        if (arms == 0 && wrought == 0) return 1.0f;
        float waste = 1.0f + WROUGHT_ARM_WASTE * wrought;
        if (arms == 0) return waste;
        float lost = ONE_HANDED_WASTE;
        // The cradle halves the penalty only when exactly one arm is lost. With two lost arms the
        // cradle has no effect.
        if (arms == 1 && DrawingCradleBlock.near(player)) lost *= 0.5f;
        return waste + lost * arms;
    }

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(Limbs.class);
    }

    /**
     * Each provider owns a single Limbs instance. The capability handle and NBT save/load all use
     * that same instance.
     */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {

        private final Limbs limbs = new Limbs();
        private final LazyOptional<Limbs> handle = LazyOptional.of(() -> limbs);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            // Any other capability gets an empty optional, so this provider answers only for
            // LIMBS.
            return capability == LIMBS ? handle.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return limbs.save();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            limbs.load(tag);
        }
    }
}
