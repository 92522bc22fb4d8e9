/*
 * Registers two sigil-borne figures, standing_score and anamorph, and install wires them into the
 * traced-figure table, the effect table and the reading text. When either is placed, its effect
 * takes the caster's pending traced profile and finds a point along the profile's recorded look
 * with hangPoint. It then spawns the matching entity there, carrying the traced strokes, radius,
 * lifetime and verb colour, and plays a short scoped visual and a sound. The two effects differ in
 * entity type, reach, radius, lifetime, the anamorph's remembered eye, the visual and the sound.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.AnamorphEntity;
import dev.evrevik.inkwright.common.entity.StandingScoreEntity;
import dev.evrevik.inkwright.common.entity.TracedFigureEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Traced;
import dev.evrevik.inkwright.common.spell.TracedCasts;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The writings that stand alone — {@code STANDING_SCORE} and {@code ANAMORPH}. Each produces a
 * {@link TracedFigureEntity} that hangs along the caster's look, carrying the traced strokes.
 */
public final class TracedFigures {

    /**
     * Only static members are used, so there are no instances.
     */
    private TracedFigures() {}

    // ──────── standing score ────────
    public static final int STANDING_TERM = 12;
    /** How long a standing score lasts, in ticks. */
    public static final int SCORE_HOLD_TICKS = 1200;
    /** How long an anamorph lasts, in ticks. */
    public static final int ANAMORPH_HOLD_TICKS = 2400;
    /**
     * Used in Traced.declare, in the entity's install, in the placement shockwave and as the
     * reading's second value.
     */
    public static final float SCORE_RADIUS = 2.5f;
    /**
     * Used in Traced.declare, in the entity's install and in the reading, but not in the
     * anamorph's placement visual.
     */
    public static final float ANAMORPH_RADIUS = 1.5f;
    /** How far along the look a standing score may hang. */
    public static final double SCORE_REACH = 12.0;
    /** How far along the look an anamorph may hang. */
    public static final double ANAMORPH_REACH = 8.0;
    /** Lifetime of the placement effects, in ticks. */
    private static final int TRACED_SEEN = 40;
    /** Distance the figure is pulled back from the surface it hit. */
    private static final double PLANE_BACKOFF = 0.35;

    /** Standing Score — a bounded region sealed as a sigil. */
    public static final Spell STANDING_SCORE = ModSpells.register("standing_score",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(0.1f, -0.92f, 0.1f, 0.86f),
                    Stroke.polyline(0.1f, -0.92f, 0.66f, -0.48f),
                    Stroke.polyline(-0.34f, -0.5f, 0.42f, -0.5f),
                    Stroke.polyline(-0.22f, -0.14f, 0.34f, -0.14f),
                    Stroke.polyline(-0.1f, 0.44f, 0.26f, 0.44f),
                    Stroke.circle(-0.68f, 0.02f, 0.14f),
                    Stroke.polyline(-0.52f, 0.02f, -0.02f, 0.02f),
                    Stroke.arc(0.1f, 0.1f, 0.95f, 210f, 120f),
                    Stroke.polyline(-0.14f, 0.86f, 0.34f, 0.86f)));

    /** Anamorph — a writing that reads true only from where it was drawn. */
    public static final Spell ANAMORPH = ModSpells.register("anamorph",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.circle(-0.72f, 0.0f, 0.13f),
                    Stroke.polyline(-0.56f, -0.06f, 0.92f, -0.78f),
                    Stroke.polyline(-0.56f, -0.02f, 0.94f, -0.3f),
                    Stroke.polyline(-0.56f, 0.02f, 0.94f, 0.26f),
                    Stroke.polyline(-0.56f, 0.06f, 0.9f, 0.74f),
                    Stroke.polyline(0.66f, -0.62f, 0.72f, 0.6f),
                    Stroke.polyline(0.3f, -0.44f, 0.34f, 0.42f),
                    Stroke.polyline(0.4f, -0.26f, 0.58f, -0.34f),
                    Stroke.arc(0.48f, 0.02f, 0.1f, 300f, 140f),
                    Stroke.polyline(0.44f, 0.24f, 0.56f, 0.34f),
                    Stroke.polyline(-0.86f, 0.84f, 0.6f, 0.66f)));

    /**
     * Declares both figures as traced with their radii, installs their effects and registers
     * their readings.
     */
    public static void install() {
        // Marks each spell as traced with its radius. Both spells are created when the class
        // loads, so they already exist here.
        Traced.declare(STANDING_SCORE, SCORE_RADIUS);
        Traced.declare(ANAMORPH, ANAMORPH_RADIUS);
        // Each spell gets its own effect instance, which runs when it is placed.
        SpellEffects.register(STANDING_SCORE, new Effects.Score());
        SpellEffects.register(ANAMORPH, new Effects.Anamorph());
        // Reading values are reach 12 (a long, from rounding 12.0), radius 2.5, and 1200 / 20 =
        // 60, the hold in seconds at twenty ticks per second.
        Reading.formatEffect("standing_score", () -> new Object[]{
                Math.round(SCORE_REACH), SCORE_RADIUS, SCORE_HOLD_TICKS / 20
        });
        // Reading values are 8, 1.5, 2400 / 20 = 120 seconds, and the int 35 from Math.round on a
        // float.
        Reading.formatEffect("anamorph", () -> new Object[]{
                Math.round(ANAMORPH_REACH), ANAMORPH_RADIUS, ANAMORPH_HOLD_TICKS / 20, Math.round(35.0F)
        });
    }

    // ──────── helpers ────────

    /**
     * Where the cast's figure hangs: along the look up to {@code reach}, or up to the first block
     * it hits, then backed off toward the eye.
     */
    private static Vec3 hangPoint(ServerLevel level, Player caster, Vec3 eye, Vec3 look,
                                  double reach) {
        // The farthest candidate point is the eye moved by reach times the look vector, so with a
        // unit look it lies exactly reach blocks away.
        Vec3 far = eye.m_82549_(look.m_82490_(reach));
        // Casts a ray from the eye to that point against block collision shapes, ignoring fluids,
        // with the caster as the context entity.
        BlockHitResult hit = level.m_45547_(
                new ClipContext(eye, far,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, caster));
        // A miss keeps the full-reach point, while a hit stops at the hit location on the surface.
        Vec3 end = hit.m_6662_() == HitResult.Type.MISS ? far : hit.m_82450_();
        // Stepping back by PLANE_BACKOFF along the look keeps the figure off the surface. With a
        // unit look, a hit 5 blocks away gives a point 4.65 blocks from the eye, and a miss at
        // reach 12 gives 11.65.
        return end.m_82546_(look.m_82490_(PLANE_BACKOFF));
    }

    /** Effects for both figures. */
    private static final class Effects {

        /** {@link TracedFigures#STANDING_SCORE}. */
        private static final class Score implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                // Takes the caster's pending traced profile. With none, no entity is spawned and
                // no visual or sound plays.
                TracedCasts.Profile profile = TracedCasts.consume(caster);
                if (profile == null) return;
                // The direction is rebuilt from the profile's stored yaw and pitch, not the
                // caster's current view, so the figure hangs where the tracing was aimed.
                float[] look = TracedFigureEntity.lookDirection(profile.yaw(), profile.pitch());
                Vec3 aim = new Vec3(look[0], look[1], look[2]);
                // Hangs up to 12 blocks along the recorded look.
                Vec3 centre = hangPoint(level, caster, profile.eye(), aim, SCORE_REACH);

                // The entity gets its position, the profile's yaw and pitch, and its strokes,
                // radius, lifetime and verb colour before it is added to the level.
                StandingScoreEntity mark = new StandingScoreEntity(ModEntities.STANDING_SCORE.get(), level);
                mark.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_,
                        profile.yaw(), profile.pitch());
                mark.install(profile.strokes(), SCORE_RADIUS, SCORE_HOLD_TICKS,
                        STANDING_SCORE.verb().colour());
                level.m_7967_(mark);

                // Effects inside this block run under a scope for this spell that lasts
                // TRACED_SEEN (40) ticks. Its key comes from the dimension, centre and game time
                // with the lowest bit forced on, and try-with-resources closes the scope when the
                // block ends.
                try (Sfx.As as = Sfx.as(STANDING_SCORE,
                        Sfx.standingKey(level.m_46472_(), centre,
                                Long.valueOf(level.m_46467_())) | 1, TRACED_SEEN)) {
                    Sfx.shockwave(level, centre, aim, SCORE_RADIUS, STANDING_SCORE.verb().colour());
                }
                // Played with no excluded player at the block containing the centre, at volume 0.5
                // and pitch 1.4.
                level.m_5594_(null, BlockPos.m_274446_(centre),
                        SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5f, 1.4f);
            }

        }

        /** {@link TracedFigures#ANAMORPH}. */
        private static final class Anamorph implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                // Same profile handling as the score: with no pending profile, the placement does
                // nothing.
                TracedCasts.Profile profile = TracedCasts.consume(caster);
                if (profile == null) return;
                float[] look = TracedFigureEntity.lookDirection(profile.yaw(), profile.pitch());
                Vec3 aim = new Vec3(look[0], look[1], look[2]);
                // Anamorphs hang closer, up to 8 blocks along the recorded look.
                Vec3 centre = hangPoint(level, caster, profile.eye(), aim, ANAMORPH_REACH);

                AnamorphEntity writing = new AnamorphEntity(ModEntities.ANAMORPH.get(), level);
                writing.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_,
                        profile.yaw(), profile.pitch());
                // The entity keeps the eye it was drawn from.
                writing.setAuthorEye(profile.eye());
                // Installed after the author eye is set, with the anamorph radius, a 2400-tick
                // hold and the spell's verb colour.
                writing.install(profile.strokes(), ANAMORPH_RADIUS, ANAMORPH_HOLD_TICKS,
                        ANAMORPH.verb().colour());
                level.m_7967_(writing);

                // Uses the same scoped key scheme as the score, tying the arc to this spell for 40
                // ticks.
                try (Sfx.As as = Sfx.as(ANAMORPH,
                        Sfx.standingKey(level.m_46472_(), centre,
                                Long.valueOf(level.m_46467_())) | 1, TRACED_SEEN)) {
                    // Draws an arc from the recorded eye to the hanging point that lasts
                    // TRACED_SEEN ticks, using the silent voice.
                    Sfx.arc(level, profile.eye(), centre, ANAMORPH.verb().colour(),
                            TRACED_SEEN, Sfx.Voice.SILENT);
                }
                // Quieter and higher than the score's sound, at volume 0.4 and pitch 1.7.
                level.m_5594_(null, BlockPos.m_274446_(centre),
                        SoundEvents.f_144243_, SoundSource.PLAYERS, 0.4f, 1.7f);
            }
        }

    }
}
