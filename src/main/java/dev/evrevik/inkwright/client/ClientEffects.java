package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.client.render.look.Ghosts;
import dev.evrevik.inkwright.client.render.look.Shield;
import dev.evrevik.inkwright.client.render.react.WorldReact;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

/**
 * Client store of the spell effects currently in the world.
 * Each entry carries the effect plus the client-clock tick it was
 * born and the tick its producer last sent it.
 *
 * <p>Two tiers. <b>Timed</b> effects ({@code standing == 0}) expire
 * by age and are capped. <b>Standing</b> effects are refreshed in
 * place by re-sends, withdrawn by a re-send with no ticks, and
 * expire once their producer falls silent.
 */
public final class ClientEffects {

    /** Cap on timed effects. */
    private static final int LIMIT = 256;
    /** Cap on standing effects. */
    private static final int STANDING_LIMIT = 2048;

    private ClientEffects() {}

    /** A live effect plus when it was born and when its producer last called. */
    public record Live(Sfx.Effect effect, long born, long last) {

        /** Growth over the effect's {@code ticks}, clamped to 1. */
        public float age(long now, float partialTick) {
            int life = Math.max(1, effect.ticks());
            return Math.min(1f, (now - born + partialTick) / life);
        }

        /** Ticks since birth, unclamped. */
        public float stood(long now, float partialTick) {
            return Math.max(0f, now - born + partialTick);
        }

        /** Ticks since the producer last spoke. */
        public float sinceLast(long now, float partialTick) {
            return now - last + partialTick;
        }
    }

    private static final List<Live> LIVE =
            new CopyOnWriteArrayList<>();

    /** A packet arrived: refresh, revive, or birth. */
    public static void accept(final Sfx.Effect effect) {
        // Shakes never enter the store and are handled even without a level.
        if (effect.kind() == Sfx.Kind.SHAKE) {
            ClientShake.felt(effect);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // After this, every non-shake packet, including withdrawals, is marked in WorldReact and,
        // unless SCREEN, passed to Shield.
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        WorldReact.mark(effect);
        if (effect.kind() == Sfx.Kind.GHOST && effect.ticks() > 0) {
            Ghosts.want(effect);
        }
        if (effect.kind() != Sfx.Kind.SCREEN) {
            Shield.accept(effect, now);
        }
        // Timed effects are always appended after eviction, so the list order is birth order
        // within that tier.
        if (effect.standing() == 0) {
            evict(false, LIMIT);
            LIVE.add(new Live(effect, now, now));
            return;
        }
        // A standing effect with no ticks withdraws every matching entry.
        if (effect.ticks() <= 0) {
            // Withdrawal ignores kind, so it removes every standing entry with the same id and
            // figure. A refresh below also requires the same kind.
            LIVE.removeIf(e -> sameStanding(e.effect(), effect));
            Ghosts.forget(effect.figure(), effect.standing());
            return;
        }
        for (int i = 0; i < LIVE.size(); i++) {
            Live old = LIVE.get(i);
            if (old.effect().kind() == effect.kind() && sameStanding(old.effect(), effect)) {
                // If the producer was silent longer than the effect's ticks, the old entry counts
                // as lapsed and the animation restarts. With ticks 20, last 100 and now 130, born
                // becomes 130.
                long born = now - old.last() > old.effect().ticks() ? now : old.born();
                LIVE.set(i, new Live(effect, born, now));
                return;
            }
        }
        // Eviction runs only for a genuinely new standing entry, never on a refresh.
        evict(true, STANDING_LIMIT);
        LIVE.add(new Live(effect, now, now));
    }

    private static boolean sameStanding(final Sfx.Effect a, final Sfx.Effect b) {
        // Standing 0 never matches, so timed effects are never refreshed or withdrawn.
        return a.standing() != 0
                && a.standing() == b.standing()
                && Objects.equals(a.figure(), b.figure());
    }

    /** Frees room in one tier: the oldest timed entry, or the longest-silent standing one. */
    private static void evict(final boolean standing, final int limit) {
        int current = 0;
        for (Live live : LIVE) if ((live.effect().standing() != 0) == standing) current++;
        // Loops while at or over the cap, leaving room for exactly one addition.
        while (current >= limit) {
            Live victim = null;
            for (Live live : LIVE) {
                if (((live.effect().standing() != 0) != standing)) continue;
                // Timed entries are appended in birth order, so the first one found is the oldest.
                if (!standing) { victim = live; break; }
                if (victim == null || live.last() < victim.last()) victim = live;
            }
            // Stops if nothing can be removed, so the loop cannot spin forever.
            if (victim == null || !LIVE.remove(victim)) return;
            current--;
        }
    }

    /** Live effects, swept of the expired. */
    public static List<Live> active(long now) {
        // Timed entries have last == born, so ticks is their lifetime. Standing ones lapse ticks
        // after their last re-send.
        LIVE.removeIf(l -> now - l.last() > l.effect().ticks());
        return LIVE;
    }

    public static void forgetAll() {
        LIVE.clear();
        Ghosts.forgetAll();
        Shield.forgetAll();
        EffekMarks.endHeld();
    }
}
