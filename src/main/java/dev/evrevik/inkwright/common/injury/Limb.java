package dev.evrevik.inkwright.common.injury;

import java.util.Locale;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

/**
 * The four limbs a wright carries: two arms and two legs.
 */
public enum Limb {
    /**
     * The order of these constants fixes each bit: LEFT_ARM is 1, RIGHT_ARM 2, LEFT_LEG 4 and
     * RIGHT_LEG 8, so allBits is 15. Reordering the constants or inserting one changes every mask.
     */
    LEFT_ARM,
    RIGHT_ARM,
    LEFT_LEG,
    RIGHT_LEG;

    /** This limb's bit in a limb mask. */
    public int bit() {
        return 1 << ordinal();
    }

    /** A mask with every limb set. */
    public static int allBits() {
        int all = 0;
        for (Limb limb : values()) all |= limb.bit();
        return all;
    }

    public boolean isArm() {
        return this == LEFT_ARM || this == RIGHT_ARM;
    }

    public boolean isLeg() {
        return this == LEFT_LEG || this == RIGHT_LEG;
    }

    /** The lang key for this limb's everyday name. */
    public String translationKey() {
        // For example, LEFT_ARM gives "limb.inkwright.left_arm". Locale.ROOT keeps the key the
        // same under every default locale.
        return "limb.inkwright." + name().toLowerCase(Locale.ROOT);
    }

    /** The lang key for this limb's proper name. */
    public String properKey() {
        return translationKey() + ".proper";
    }

    public static Limb of(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? LEFT_ARM : RIGHT_ARM;
    }

    /** The arm opposite the player's main arm. */
    public static Limb offArm(Player player) {
        return of(player.m_5737_().m_20828_());
    }
}
