package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Feedback for spells that move mass: screen shake and impact effects in the world, and a recoil shove for the
 * caster, scaled by the weight of what the spell moved.
 */
public final class Kickback {
    private Kickback() {}

    /** Tint for impact effects. */
    public static final int IMPACT_RED = 0xFFD8202C;

    /** Below this weight the caster is not shoved. */
    private static final float THRESHOLD = 0.35f;
    /** Horizontal recoil speed at full weight. */
    private static final double SHOVE = 0.42;

    /**
     * Moves an entity to a position, keeping its rotation and syncing a player's client, then drops its vertical
     * motion and resets its fall distance.
     */
    public static void put(Entity who, Vec3 where) {
        who.m_7678_(where.f_82479_, where.f_82480_, where.f_82481_, who.m_146908_(), who.m_146909_());
        // Without a connection, only the server-side position moves.
        if (who instanceof ServerPlayer player && player.f_8906_ != null) {
            player.f_8906_.m_9774_(where.f_82479_, where.f_82480_, where.f_82481_, player.m_146908_(),
                    player.m_146909_());
        }
        // Vertical motion is zeroed and horizontal motion kept. The fall-distance reset below
        // keeps a drop taken before the move from dealing damage after it.
        who.m_20334_(who.m_20184_().f_82479_, 0.0, who.m_20184_().f_82481_);
        who.f_19864_ = true;
        who.m_183634_();
    }

    /**
     * Pushes the caster against {@code direction} with a slight lift, scaled by how far {@code weight} exceeds the
     * threshold, along with a screen shake and a sound.
     */
    public static void shove(ServerLevel level, Player caster, Vec3 direction, float weight) {
        if (weight < THRESHOLD) return;
        // A zero direction cannot be normalised.
        if (direction.m_82556_() < 1.0E-6) return;
        // This maps THRESHOLD..1 onto 0..1: a weight of 0.675 gives 0.5. Weights above 1 push the
        // result past 1, but values from weightOf are capped at 1.
        float unit = (weight - THRESHOLD) / (1f - THRESHOLD);
        Vec3 hurl = direction.m_82541_().m_82490_(-SHOVE * unit);
        // At full weight this is a horizontal push of 0.42 against the direction, with a lift of
        // 0.14.
        caster.m_5997_(hurl.f_82479_, 0.14 * unit, hurl.f_82481_);
        caster.f_19864_ = true;
        if (caster instanceof ServerPlayer player && player.f_8906_ != null) {
            // Sends the new motion so the player's client applies the shove at once.
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        }
        // Shake values run linearly from 1.2, 14 and 6 at the threshold to 5.6, 26 and 12 at full
        // weight.
        Sfx.shake(level, caster.m_146892_(), 1.2f + 4.4f * unit, 14.0 + 12.0 * unit, 6 + Math.round(6f * unit));
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.16f + 0.24f * unit, 1.7f - 0.4f * unit);
    }

    /** The recoil weight of a diagram's verb, scaled by magnitude and capped at 1. */
    public static float weightOf(Diagram diagram, float magnitude) {
        Verb verb = diagram.verb();
        float heft;
        if (verb == ModGlyphs.VERB_UNMAKE.get()) {
            heft = 0.78f;
        } else if (verb == ModGlyphs.VERB_SEVER.get()) {
            heft = 0.62f;
        } else if (verb == ModGlyphs.VERB_KINDLE.get()) {
            heft = 0.55f;
        } else if (verb == ModGlyphs.VERB_MOVE.get()) {
            heft = 0.50f;
        } else if (verb == ModGlyphs.VERB_BIND.get()) {
            heft = 0.34f;
        } else {
            heft = 0.12f;
        }
        // Magnitude 1 gives the base heft, e.g. Unmake 0.78. Magnitude 2 gives 0.975, and
        // magnitude 3 caps at 1. Bind at magnitude 1 gives 0.34, just under the shove threshold;
        // at magnitude 2 it gives 0.425.
        return Math.min(1f, heft * (0.75f + 0.25f * magnitude));
    }

    /** Screen shake around a point, scaled by weight. */
    public static void rumble(ServerLevel level, Vec3 at, float weight, double carry) {
        // The weight is clamped inside, so callers may pass values above 1.
        Sfx.shake(level, at, 1.5f + 5.0f * Math.min(1f, weight), carry, 8 + Math.round(10f * Math.min(1f, weight)));
    }

    public static void thump(ServerLevel level, Vec3 at, float weight, double carry) {
        Sfx.shake(level, at, 1.5f + 5.0f * Math.min(1f, weight), carry, 8 + Math.round(10f * Math.min(1f, weight)));
        // Heavier weights also show an impact: a strike, or a crash at the top of the range.
        if (weight >= 0.5f) {
            Sfx.impact(level, at, weight >= 0.9f ? Screen.Impact.CRASH : Screen.Impact.STRIKE, carry, IMPACT_RED);
        }
    }
}
