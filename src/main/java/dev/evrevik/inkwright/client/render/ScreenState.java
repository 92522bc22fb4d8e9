package dev.evrevik.inkwright.client.render;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * The screen effects currently showing, with a fade level for each. Effects
 * fade in while they stand and fade out after they are gone, timed by the
 * level's game clock plus the partial tick.
 *
 * <p>Client-only state, fed from {@link #update(Minecraft, float)} once per
 * frame; the renderers read the result. Impact screens are not tracked here.</p>
 */
public final class ScreenState {

    /** One screen effect tracked across frames. */
    public static final class Entry {
        private Screen.Grade grade;
        private Sfx.Effect fx;
        private float level;
        private float stood;
        private boolean present;

        public Screen.Grade grade() { return grade; }
        public Sfx.Effect fx() { return fx; }
        /** Fade level, 0 to 1. */
        public float level() { return level; }
        /** Ticks the effect has stood, counting on while it fades out. */
        public float stood() { return stood; }
    }

    /**
     * A standing effect is keyed by figure, standing and grade, so a re-sent effect with the same
     * three continues its entry and fade. A non-standing one is keyed by its Live object, so each
     * instance fades on its own.
     */
    private record Key(String figure, int standing, Object plain) {}

    /**
     * Insertion order is kept, which gives live() its stable order.
     */
    private static final Map<Key, Entry> ENTRIES = new LinkedHashMap<>();

    /** The clock as of the last update, fractional, for frame deltas. */
    private static double lastClock = Double.NaN;

    private ScreenState() {}

    public static void update(Minecraft mc, float pt) {
        if (mc.f_91073_ == null) {
            forgetAll();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        double clock = now + pt;
        // The first update after a reset moves nothing. Later steps are clamped to 0..10 ticks, so
        // a clock that runs backwards freezes the fades, and a 40-tick hitch advances them by only
        // 10 ticks.
        float dt = Double.isNaN(lastClock) ? 0f
                : (float) Math.max(0, Math.min(10, clock - lastClock));
        lastClock = clock;
        // With no f_91074_, no actor id can match, so every screen bound to an actor is skipped.
        int me = mc.f_91074_ != null ? mc.f_91074_.m_19879_() : Integer.MIN_VALUE;

        // Every entry is cleared here and re-marked below. Whatever is not seen this frame starts
        // fading out.
        for (Entry entry : ENTRIES.values()) entry.present = false;
        for (ClientEffects.Live live : ClientEffects.active(now)) {
            Sfx.Effect fx = live.effect();
            if (fx.kind() != Sfx.Kind.SCREEN) continue;
            Screen.Grade grade = Screen.Grade.of(fx);
            // impacts are not tracked as lasting screens
            if (grade == null || grade == Screen.Grade.IMPACT) continue;
            // personal screens, and screens bound to an actor, show only for that actor
            if ((grade.personal || fx.actor() >= 0) && fx.actor() != me) continue;
            Key key = fx.standing() != 0
                    ? new Key(fx.figure(), fx.standing(), grade)
                    : new Key(fx.figure(), 0, live);
            Entry entry = ENTRIES.computeIfAbsent(key, k -> new Entry());
            entry.grade = grade;
            entry.fx = fx;
            entry.stood = live.stood(now, pt);
            entry.present = true;
        }

        Iterator<Entry> it = ENTRIES.values().iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (entry.present) {
                // A fadeIn or fadeOut of 0 counts as 1 tick. For example, with fadeIn 20 and dt 1,
                // the level rises 0.05 per tick and is full after 20 ticks.
                entry.level = Math.min(1f, entry.level + dt / Math.max(1, entry.grade.fadeIn));
            } else {
                // While it fades out, the live effect no longer refreshes stood, so it is advanced
                // here. Once removed, a returning effect starts again at level 0.
                entry.stood += dt;
                entry.level -= dt / Math.max(1, entry.grade.fadeOut);
                if (entry.level <= 0f) it.remove();
            }
        }
    }

    /** The screens a pass draws or shades with, in stable order, empty when nothing remains. */
    public static List<Entry> live() {
        if (ENTRIES.isEmpty()) return Collections.emptyList();
        List<Entry> out = new ArrayList<>(ENTRIES.size());
        for (Entry entry : ENTRIES.values()) {
            if (entry.level > 0f) out.add(entry);
        }
        return out;
    }

    /** Whether any region-wide screen shows this frame, leaving out cloud, clearing, glare and the ink sky. */
    public static boolean anyRegion() {
        for (Entry entry : ENTRIES.values()) {
            Screen.Grade grade = entry.grade;
            if (entry.level <= 0f) continue;
            if (grade.personal) continue;
            if (grade == Screen.Grade.CLOUD || grade == Screen.Grade.CLEARING
                    || grade == Screen.Grade.GLARE || grade == Screen.Grade.INKSKY) continue;
            return true;
        }
        return false;
    }

    public static void forgetAll() {
        ENTRIES.clear();
        lastClock = Double.NaN;
    }
}
