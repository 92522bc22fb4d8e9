package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The server's hand on the casting circle's lifecycle: laying it down, charging,
 * shattering on a failure, and the flare of release, each shatter and release
 * paired with its effect at the circle.
 */
public final class CircleState {
    /** The ticks a shattered circle lingers before it is gone. */
    public static final int BREAK_TICKS = 24;
    /** The ticks a released circle flares, at most, before it is gone. */
    public static final int RELEASE_TICKS = 30;
    /** The effect played when a circle shatters. */
    public static final String CRACK = "circle_crack";
    /** The effect played when a circle is released. */
    public static final String FLARE = "circle_flare";

    private CircleState() {}

    /**
     * Set a freshly laid circle's element to the one its diagram resolves to,
     * or -1 if that cannot be resolved.
     */
    public static void lay(MagicCircleEntity circle, Diagram diagram, @Nullable Spell spell) {
        // An invalid diagram leaves the circle's element as it was.
        if (!diagram.isValid()) return;
        try {
            String element = FigureVfx.resolve(diagram, spell).element();
            // An element missing from ELEMENTS also comes out as -1, through indexOf.
            circle.setElement(FigureVfx.ELEMENTS.indexOf(element));
        } catch (RuntimeException unknownElement) {
            circle.setElement(-1);
        }
    }

    /** Open a casting, the circle charging from zero. */
    public static void begin(MagicCircleEntity circle) {
        circle.setCharge(0f);
        // State codes as this class uses them: 1 charging, 2 shattered, 3 released.
        circle.setCircleState(1);
    }

    /** Set the circle's charge to a fraction. */
    public static void charging(MagicCircleEntity circle, float fraction) {
        circle.setCharge(fraction);
    }

    /** Shatter the circle, once, playing the crack at it and ending it after {@link #BREAK_TICKS}. */
    public static void shatter(ServerLevel level, MagicCircleEntity circle, @Nullable Spell spell) {
        // A second shatter does nothing, so the crack plays only once and the lifetime is not
        // pushed back.
        if (circle.circleState() == 2) return;
        circle.setCircleState(2);
        circle.setLifetime(circle.getAge() + BREAK_TICKS);
        play(level, circle, spell, CRACK);
    }

    /** Release the circle at full charge, playing the flare and ending it within {@link #RELEASE_TICKS}. */
    public static void release(ServerLevel level, MagicCircleEntity circle, @Nullable Spell spell) {
        circle.setCharge(1f);
        circle.setCircleState(3);
        // The min means a release only ever shortens a lifetime, never extends one already due to
        // end sooner.
        circle.setLifetime(Math.min(circle.getLifetime(), circle.getAge() + RELEASE_TICKS));
        play(level, circle, spell, FLARE);
    }

    private static void play(ServerLevel level, MagicCircleEntity circle,
                             @Nullable Spell spell, String id) {
        // The effect reaches 0.48 of the circle's scale; a scale of 2 gives a rim of 0.96.
        float rim = circle.getScale() * 0.48f;
        // The try-with-resources scope ties the spell context to this one effect call.
        try (Sfx.As as = Sfx.as(spell)) {
            Sfx.vfx(level, id, circle.m_20182_(), new Vec3(0.0, 1.0, 0.0), rim);
        }
    }
}
