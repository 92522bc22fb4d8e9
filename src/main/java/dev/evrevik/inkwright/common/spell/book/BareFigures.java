package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Visual effects of the close-range figures <b>Slice</b> and <b>Closing Hand</b>.
 *
 * <p><b>Slice</b> plays a slash just past the first target other than the caster, along the line
 * from the caster's eyes. <b>Closing Hand</b> rings up to {@link #CLOSE_MOST} living targets with
 * teeth.
 */
public final class BareFigures {

    private BareFigures() {}

    /** How far past the target's middle the slash is drawn. */
    private static final double SLICE_CARRY = 0.7;

    private static final double SLICE_REACH = 0.9;
    public static final float  SLICE_ROLL  = 55f;
    private static final double CLOSE_RING =  1;
    private static final int    CLOSE_TICKS = 16;
    private static final int    CLOSE_MOST =  4;

    public static void install() {
        SpellEffects.register(ModSpells.SLICE,        new Slice());
        SpellEffects.register(ModSpells.CLOSING_HAND, new ClosingHand());
    }

    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    /** The first target that is not the caster, or null if there is none. */
    private static Entity firstOther(List<Entity> targets, Player caster) {
        for (Entity target : targets) {
            // Compared by identity, so only the caster's own entity is skipped and the target may
            // be of any kind.
            if (target != caster) return target;
        }
        return null;
    }

    private static final class Slice implements SpellEffects.Effect {
        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            Entity first = firstOther(targets, caster);
            if (first == null) return;
            // The slash is aimed at half the target's height above its feet, not at its feet.
            Vec3 mid = first.m_20182_().m_82520_(0, first.m_20206_() * 0.5, 0);
            Vec3 along = mid.m_82546_(caster.m_146892_());
            // When the target's middle almost coincides with the caster's eyes, the line between
            // them has no usable direction to normalise, so no slash is drawn.
            if (along.m_82556_() < 1.0E-4) return;
            Vec3 way = along.m_82541_();
            Sfx.slash(level, mid.m_82549_(way.m_82490_(SLICE_CARRY)), way, SLICE_ROLL, SLICE_REACH, tint(ModSpells.SLICE));
        }
    }

    private static final class ClosingHand implements SpellEffects.Effect {
        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            int shut = 0;
            for (Entity target : targets) {
                // Non-living targets and the caster are skipped, and they do not count toward the
                // limit.
                if (!(target instanceof LivingEntity living) || living == caster) continue;
                Sfx.orbit(level, living, Orbit.Look.TEETH, CLOSE_RING, tint(ModSpells.CLOSING_HAND),
                        CLOSE_TICKS);
                // Counts only rings actually played, so a list of six living targets rings the
                // first four and stops.
                if (++shut >= CLOSE_MOST) return;
            }
        }
    }
}
