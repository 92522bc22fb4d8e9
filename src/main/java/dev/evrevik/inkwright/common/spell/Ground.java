package dev.evrevik.inkwright.common.spell;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Ocelot;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.hoglin.Hoglin;

/**
 * A mark left on the ground: a ground kind ({@link #BURN} through {@link #SALT}) or a creature's
 * print ({@link #BIPED_LEFT} onward). The kind is packed into a roll as whole turns of 360
 * degrees, with the remainder as the spin.
 */
public enum Ground {
    /**
     * Ordinals are packed into rolls, so reordering or inserting kinds changes what existing rolls
     * decode to. print() also relies on every print kind sitting after BIPED_LEFT.
     */
    BURN, INK, EMBER, CHAR,
    CRACK, SHATTER, FISSURE, FROST,
    WET, PARCHED, MUD, FALLOW,
    MOSS, BLOOD, SCRAPE, SALT,
    BIPED_LEFT, BIPED_RIGHT, QUADRUPED, BIRD, HOOF, PAW, BURNT_LEFT, BURNT_RIGHT;

    private static final Ground[] ALL = values();

    /** This kind packed as whole turns, in degrees. */
    public float turns() {
        // Example: CRACK has ordinal 4, giving 1440. A roll of 1440 + 90 = 1530 decodes to CRACK
        // with a spin of 90.
        return 360.0F * ordinal();
    }

    /** The kind packed in a roll, or {@link #BURN} if the roll is out of range. */
    public static Ground of(float roll) {
        // floor, not truncation, so a roll of -90 gives turn -1 and falls back to BURN instead of
        // reading as turn 0.
        int turn = (int) Math.floor(roll / 360.0F);
        return turn >= 0 && turn < ALL.length ? ALL[turn] : BURN;
    }

    /** The spin packed in a roll, folded into [0, 360). */
    public static float spinOf(float roll) {
        // Java's % keeps the sign of the roll, so -90 gives -90, which is shifted to 270.
        float spin = roll % 360.0F;
        return spin < 0.0F ? spin + 360.0F : spin;
    }

    /** Whether this is a creature's print rather than a ground kind. */
    public boolean print() {
        return ordinal() >= BIPED_LEFT.ordinal();
    }

    /**
     * The print a body leaves; {@code left} picks the foot for bipeds. Other animals without a
     * listed print leave paws when narrow and quadruped prints otherwise.
     */
    public static Ground printOf(Entity body, boolean left) {
        // The specific types are tested before the generic Animal case; otherwise they would fall
        // to the width rule below. Anything that is not an Animal and not listed here, Spider and
        // Ravager among them, leaves biped prints.
        if (body instanceof Chicken || body instanceof Parrot || body instanceof Bee) return BIRD;
        if (body instanceof AbstractHorse || body instanceof Cow
                || body instanceof Sheep
                || body instanceof Goat
                || body instanceof Pig
                || body instanceof Camel
                || body instanceof Hoglin) return HOOF;
        if (body instanceof Wolf || body instanceof Cat || body instanceof Fox
                || body instanceof Ocelot) return PAW;
        if (body instanceof PolarBear
                || body instanceof Ravager
                || body instanceof Sniffer
                || body instanceof Spider) return QUADRUPED;
        // The 0.7 threshold is compared against m_20205_.
        if (body instanceof Animal) return body.m_20205_() < 0.7F ? PAW : QUADRUPED;
        return left ? BIPED_LEFT : BIPED_RIGHT;
    }

    /**
     * Half the spacing of a print from the body's centre line, scaled by the body's width and
     * clamped to [0.07, 0.55].
     */
    public static float printHalf(Entity body, Ground print) {
        float width = body.m_20205_();
        float half = switch (print) {
            // Example: a biped with width 0.6 gives 0.02 + 0.156 = 0.176.
            case BIPED_LEFT, BIPED_RIGHT, BURNT_LEFT, BURNT_RIGHT -> 0.02F + 0.26F * width;
            case BIRD -> 0.03F + 0.30F * width;
            case HOOF -> 0.16F * width;
            default -> 0.22F * width;
        };
        // Example: a hoof with width 0.3 gives 0.048, raised to 0.07. A default print with width 3
        // gives 0.66, cut to 0.55.
        return Math.max(0.07F, Math.min(0.55F, half));
    }
}
