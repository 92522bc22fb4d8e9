package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.IntaglioEntity;
import dev.evrevik.inkwright.common.entity.ReredosEntity;
import dev.evrevik.inkwright.common.entity.TracedFigureEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Traced;
import dev.evrevik.inkwright.common.spell.TracedCasts;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The figures placed along the caster's facing - the reredos wall and the intaglio.
 */
public final class OrientedFigures {

    /** The reredos: zone bearing, ward verb, extend temper. */
    public static final Spell REREDOS = ModSpells.register("reredos",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the reredos's ten strokes
                    Stroke.polyline(-0.30f, -0.88f, -0.30f, 0.88f),
                    Stroke.polyline(-0.08f, -0.70f, -0.08f, 0.70f),
                    Stroke.polyline(-0.52f, -0.88f, -0.08f, -0.88f),
                    Stroke.polyline(-0.56f, 0.88f, 0.00f, 0.88f),
                    Stroke.polyline(0.90f, -0.50f, 0.04f, -0.26f),
                    Stroke.polyline(0.94f, 0.06f, 0.06f, 0.06f),
                    Stroke.polyline(0.82f, 0.58f, 0.06f, 0.34f),
                    Stroke.circle(-0.66f, 0.06f, 0.13f),
                    Stroke.polyline(-0.66f, -0.30f, 0.44f, -0.62f),
                    Stroke.arc(-0.19f, -0.42f, 0.52f, 195f, 150f)));

    /** How far ahead of the cast point, along the caster's facing, the reredos stands. */
    public static final double REREDOS_STAND = 2.5;

    /** The intaglio: zone bearing, unmake verb, delay temper. */
    public static final Spell INTAGLIO = ModSpells.register("intaglio",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    // the intaglio's twelve strokes
                    Stroke.polyline(-0.94f, 0.80f, 0.92f, 0.72f),
                    Stroke.arc(-0.04f, 0.76f, 0.98f, 205f, 130f),
                    Stroke.polyline(-0.34f, 0.76f, -0.36f, -0.10f),
                    Stroke.polyline(0.24f, 0.74f, 0.28f, -0.04f),
                    Stroke.polyline(-0.36f, -0.10f, 0.28f, -0.04f),
                    Stroke.polyline(-0.04f, -0.08f, 0.02f, -0.48f),
                    Stroke.polyline(0.86f, -0.86f, 0.44f, -0.38f),
                    Stroke.polyline(0.86f, -0.86f, 0.94f, -0.62f),
                    Stroke.polyline(-0.60f, -0.44f, -0.50f, -0.28f),
                    Stroke.arc(-0.72f, -0.62f, 0.09f, 0f, 300f),
                    Stroke.polyline(-0.18f, -0.56f, 0.00f, -0.44f),
                    Stroke.circle(0.58f, 0.34f, 0.10f)));

    /** The intaglio's radius. */
    public static final float INTAGLIO_RADIUS = 8f;
    /** How far along the traced look the intaglio's seat is searched for. */
    public static final double INTAGLIO_REACH = 12.0;
    /** The beat given to each intaglio, in ticks. */
    public static final int INTAGLIO_BEAT_TICKS = 40;
    /** How far the intaglio's centre is pushed from the struck point along the flat facing. */
    private static final double PLANE_BITE = 0.3;
    /** Multiplier on the reredos's hold time. */
    public static final int REREDOS_TERM = 3;
    /** Ticks handed to the reredos's effect scope. */
    private static final int REREDOS_RISE = 40;

    /** How long a cast reredos holds, in ticks, from the duration of its tempers. */
    public static int reredosHoldTicks() {
        // The value is rounded before it is multiplied, so the hold is always a multiple of
        // REREDOS_TERM. A temper duration of 1.0 gives round(100) * 3 = 300 ticks, and 0.333 gives
        // 33 * 3 = 99.
        return Math.round(100.0F * Casting.shapeOf(REREDOS.toDiagram(List.of()).tempers()).duration())
                * REREDOS_TERM;
    }

    private OrientedFigures() {}

    public static void install() {
        Traced.declare(INTAGLIO, INTAGLIO_RADIUS);
        SpellEffects.register(REREDOS, new Effects.Reredos());
        SpellEffects.register(INTAGLIO, new Effects.Intaglio());
        // These numbers repeat the wall's values by hand. 9 is twice the 4.5 half-width, 5 is the
        // wall height, and the hold is shown in whole seconds: 300 ticks / 20 = 15, truncated.
        // Keep them in step with Effects.Reredos.
        Reading.formatEffect("reredos", () -> new Object[] {
                Math.round(9.0F),
                Math.round(5.0F),
                reredosHoldTicks() / 20});
        // The reach of 12 and the diameter of 2 * 8 = 16 come from the constants. 200 repeats the
        // stroke cap passed to rasterise and shown in the cap message.
        Reading.formatEffect("intaglio", () -> new Object[] {
                Math.round(INTAGLIO_REACH),
                Math.round(2 * INTAGLIO_RADIUS),
                2,
                200});
    }

    /** The horizontal unit facing for a yaw, falling back to +Z when it has no length. */
    private static Vec3 flatLook(float yawDegrees) {
        float[] look = TracedFigureEntity.lookDirection(yawDegrees, 0);
        Vec3 out = new Vec3(look[0], 0.0, look[2]);
        return out.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : out.m_82541_();
    }

    /** The tint this working shows - the colour of its verb. */
    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    // --- the effects ----------------------------------------------------------------------------

    private static final class Effects {

        /** Stands the reredos ahead of the cast point along the caster's facing, turned to that facing. */
        private static final class Reredos implements SpellEffects.Effect {

            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                float facing = caster.m_146908_();
                Vec3 out = flatLook(facing);
                // The wall is measured from the cast point, whereas the shieldwall is measured
                // from the caster's position.
                Vec3 base = at.m_82549_(out.m_82490_(REREDOS_STAND));

                ReredosEntity wall = new ReredosEntity(ModEntities.REREDOS.get(), level);
                wall.m_7678_(base.f_82479_, base.f_82480_, base.f_82481_, facing, 0);
                wall.setFacing(facing);
                wall.setHalfWidth(4.5F);
                wall.setWallHeight(5.0F);
                // The hold is worked out again from the tempers on every cast.
                wall.setLifetime(reredosHoldTicks());
                wall.setTint(tint(REREDOS));
                wall.setOwner(caster.m_20148_());
                level.m_7967_(wall);

                // the burst at the wall's middle, keyed to its dimension, place and time
                Vec3 middle = base.m_82520_(0.0, 2.5, 0.0);
                try (var as = Sfx.as(REREDOS,
                        Sfx.standingKey(level.m_46472_(), middle, level.m_46467_()) | 1,
                        REREDOS_RISE)) {
                    // The burst's direction is taken from the wall, so it is read only after the
                    // wall's facing is set.
                    Sfx.shockwave(level, middle, wall.normal(), 4.5, tint(REREDOS));
                }
                level.m_5594_(null, BlockPos.m_274446_(base), SoundEvents.f_12376_,
                        SoundSource.PLAYERS, 1.1F, 0.7F);
            }
        }

        /** Lays the intaglio where the traced look strikes, unless a player stands in its footprint. */
        private static final class Intaglio implements SpellEffects.Effect {

            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                // The profile is consumed before any check, so a cast refused for an occupied
                // footprint still uses it up. With no profile, nothing is laid and no sound plays.
                TracedCasts.Profile profile = TracedCasts.consume(caster);
                if (profile == null) {
                    return;
                }

                // the struck point is traced from the profile's eye along its look
                float[] look = TracedFigureEntity.lookDirection(profile.yaw(), profile.pitch());
                Vec3 aim = new Vec3(look[0], look[1], look[2]);
                Vec3 far = profile.eye().m_82549_(aim.m_82490_(INTAGLIO_REACH));
                // The trace starts from the profile's stored eye and angles, not from where the
                // caster now looks. Fluids are ignored, so the trace passes through water.
                BlockHitResult hit = level.m_45547_(new ClipContext(profile.eye(), far,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                // On a miss the far end is used, so the intaglio can be laid in open air up to 12
                // blocks out.
                Vec3 struck = hit.m_6662_() == HitResult.Type.MISS ? far : hit.m_82450_();

                // refuse when any player stands inside the footprint
                Vec3 normal = flatLook(profile.yaw());
                // The centre is pushed 0.3 along the flat facing from the struck point. The
                // occupancy test and the figure both use this centre.
                Vec3 centre = struck.m_82549_(normal.m_82490_(PLANE_BITE));
                // Every player in the level is tested, the caster included, and the first one
                // found inside ends the cast.
                for (Player anyone : level.m_6907_()) {
                    var box = anyone.m_20191_();
                    if (IntaglioEntity.standsInside(normal.f_82479_, normal.f_82481_, centre.f_82479_,
                            centre.f_82480_, centre.f_82481_, INTAGLIO_RADIUS, box.f_82288_, box.f_82289_,
                            box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_)) {
                        // Only a server player gets the message, but the refusal sound plays
                        // either way.
                        if (caster instanceof ServerPlayer wright) {
                            wright.m_5661_(
                                    Component.m_237115_("message.inkwright.intaglio.occupied"), true);
                        }
                        level.m_5594_(null, BlockPos.m_274446_(centre),
                                SoundEvents.f_11993_, SoundSource.PLAYERS, 0.8F, 0.6F);
                        return;
                    }
                }

                // tell the caster when the footprint was capped
                IntaglioEntity.Raster raster = IntaglioEntity.rasterise(profile.strokes(), INTAGLIO_RADIUS,
                        200);
                // The raster is only asked whether the 200 cap was reached. The strokes themselves
                // go to install below.
                if (raster.capped() && caster instanceof ServerPlayer wright) {
                    wright.m_5661_(Component.m_237110_("message.inkwright.intaglio.cap",
                            200), true);
                }

                IntaglioEntity figure = new IntaglioEntity(ModEntities.INTAGLIO.get(), level);
                // Only the profile's yaw is kept; the pitch is set to zero.
                figure.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_, profile.yaw(), 0);
                figure.setBeat(INTAGLIO_BEAT_TICKS);
                figure.install(profile.strokes(), INTAGLIO_RADIUS,
                        90, tint(INTAGLIO));
                level.m_7967_(figure);
                level.m_5594_(null, BlockPos.m_274446_(centre), SoundEvents.f_12104_,
                        SoundSource.PLAYERS, 0.9F, 1.3F);
            }
        }
    }
}
