package dev.evrevik.inkwright.common.spell.book;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Shared handling of a mob's "stilled" state, so that ending one working never frees a body
 * that another working still holds.
 */
final class Stillness {

    /** The entity tag stamped on a body a working has fixed. */
    static final String STILLED = "inkwright.stilled";

    private Stillness() {}

    /** Fixes the body: tagged and AI disabled at once. Mobs already without AI are left alone. */
    static void still(Mob mob) {
        // A mob whose AI is already off gets no tag, so release never turns its AI back on.
        if (mob.m_21525_()) return;
        mob.m_20049_(STILLED);
        mob.m_21557_(true);
    }

    /** True while some working still has its hands on this body. */
    static boolean held(Entity body) {
        Set<String> tags = body.m_19880_();
        // Any one of these four tags counts as a hold. A working that holds bodies under another
        // tag is not seen here, and release would free its body.
        return tags.contains("inkwright_long_measure") || tags.contains("inkwright_long_second")
                || tags.contains("inkwright.great_binding.held") || tags.contains("inkwright_great_held_breath");
    }

    /** Frees a stilled body, unless something else is still holding it. */
    static void release(Mob mob) {
        // Only bodies this class tagged are freed, and never while a hold tag remains.
        if (!mob.m_19880_().contains(STILLED) || held(mob)) return;
        mob.m_20137_(STILLED);
        mob.m_21557_(false);
    }

    /** On load, frees the body unless something still holds it. */
    static void releaseOnLoad(Mob mob) {
        // Like release, this requires the STILLED tag first.
        if (!mob.m_19880_().contains(STILLED) || held(mob)) return;
        mob.m_20137_(STILLED);
        mob.m_21557_(false);
    }
}
