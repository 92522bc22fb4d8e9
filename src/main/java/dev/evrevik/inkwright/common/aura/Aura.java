package dev.evrevik.inkwright.common.aura;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Aura charge on a coated item. Coating an item charges it to {@link #FULL},
 * and each use spends some of that charge until it is gone.
 *
 * <p>This class holds the pure charge maths and the NBT it rides on, with no
 * Forge types.
 */
public final class Aura {

    /**
     * Holds only static helpers and constants, so it is never instantiated.
     */
    private Aura() {}

    /** Compound tag on the stack carrying the charge. */
    public static final String TAG = "inkwright:aura";
    private static final String CHARGE = "charge";

    /** A freshly coated item's charge. */
    public static final int FULL = 100;
    /** Charge spent by a throw and by a strike. */
    public static final int THROW_COST = 12;
    public static final int STRIKE_COST = 3;

    /** Fraction of a full reserve that a coat needs. */
    public static final float REQUIRED = 0.995F;

    public static int charge(ItemStack stack) {
        CompoundTag tag = stack.m_41737_(TAG);
        // A missing tag reads as 0, and a stored value outside 0..FULL is clamped on read, so
        // callers always see 0..100.
        return tag == null ? 0 : Math.max(0, Math.min(FULL, tag.m_128451_(CHARGE)));
    }

    public static boolean isCoated(ItemStack stack) {
        return charge(stack) > 0;
    }

    /** Charge as a 0..1 multiplier. */
    public static float strength(ItemStack stack) {
        return charge(stack) / (float) FULL;
    }

    public static void setCharge(ItemStack stack, int charge) {
        int clamped = Math.max(0, Math.min(FULL, charge));
        // A charge of zero or below removes the whole tag, so an uncoated stack carries no aura
        // tag at all.
        if (clamped <= 0) {
            stack.m_41749_(TAG);
        } else {
            stack.m_41698_(TAG).m_128405_(CHARGE, clamped);
        }
    }

    /** Drops the charge after a use. Returns true if it just faded out. */
    public static boolean spend(ItemStack stack, int amount) {
        // Negative amounts count as zero, so spending never adds charge. For example, charge 10
        // minus THROW_COST 12 gives -2, which removes the tag and returns true.
        int next = charge(stack) - Math.max(0, amount);
        setCharge(stack, next);
        return next <= 0;
    }
}
