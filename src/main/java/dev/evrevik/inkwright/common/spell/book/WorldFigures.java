package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.CartoonEntity;
import dev.evrevik.inkwright.common.entity.IntaglioEntity;
import dev.evrevik.inkwright.common.entity.LeatEntity;
import dev.evrevik.inkwright.common.entity.OrreryEntity;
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
 * The world-figures: the {@code orrery} hung above the place it was
 * cast, the {@code cartoon} written upon the face the caster looked at,
 * and the {@code leat_by_hand} laid upon the ground the caster looked at.
 *
 * <p>The cartoon and the leat are traced: their effects consume the
 * strokes the caster drew and build their entity from them.
 */
public final class WorldFigures {

    // — the orrery ———————————————————————————————————————————————

    public static final Spell ORRERY = ModSpells.register("orrery",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.circle(-0.1F, 0.1F, 0.62F),
                    Stroke.arc(0.24F, 0.02F, 0.74F, 130F, 210F),
                    Stroke.arc(-0.36F, 0.22F, 0.38F, 300F, 190F),
                    Stroke.polyline(-0.10F, -0.94F, -0.10F, -0.56F),
                    Stroke.polyline(-0.62F, 0.66F, 0.52F, -0.40F),
                    Stroke.circle(-0.1F, 0.1F, 0.07F),
                    Stroke.polyline(-0.94F, 0.86F, -0.40F, 0.86F),
                    Stroke.polyline(0.30F, 0.80F, 0.92F, 0.62F),
                    Stroke.arc(0.66F, -0.66F, 0.20F, 190F, 160F)));

    /** How far above the placement point the instrument hangs. */
    public static final double ORRERY_RAISE = 2.5;

    // — the cartoon ——————————————————————————————————————————————

    public static final Spell CARTOON = ModSpells.register("cartoon",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND,
            List.of(ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.92F, -0.88F, -0.92F, 0.86F),
                    Stroke.polyline(-0.92F, 0.86F, 0.90F, 0.80F),
                    Stroke.polyline(-0.36F, -0.60F, -0.36F, 0.42F),
                    Stroke.polyline(-0.36F, -0.60F, 0.10F, -0.66F),
                    Stroke.polyline(0.10F, -0.66F, 0.14F, 0.36F),
                    Stroke.arc(-0.12F, -0.14F, 0.30F, 20F, 320F),
                    Stroke.polyline(-0.92F, -0.50F, -0.36F, -0.44F),
                    Stroke.polyline(-0.92F, 0.20F, -0.36F, 0.16F),
                    Stroke.polyline(0.48F, -0.36F, 0.72F, -0.42F),
                    Stroke.polyline(0.52F, 0.02F, 0.82F, 0.06F),
                    Stroke.polyline(0.46F, 0.38F, 0.66F, 0.50F),
                    Stroke.circle(0.64F, -0.78F, 0.10F),
                    Stroke.arc(-0.10F, 0.60F, 0.52F, 200F, 140F)));

    /** The radius the cartoon's traced figure is laid out at. */
    public static final float CARTOON_RADIUS = 6F;

    /** How far ahead of the caster's eye the cartoon looks for a face. */
    public static final double CARTOON_REACH = 12.0;

    /** Ticks per beat of a placed cartoon. */
    public static final int CARTOON_BEAT_TICKS = 40;

    /** How far past the struck face, along the flattened look, the
     *  cartoon's centre is set. */
    private static final double PLANE_BITE = 0.3;

    // — leat: the traced laying ———————————————————————————————

    public static final Spell LEAT_BY_HAND = ModSpells.register(
            "leat_by_hand",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(
                            -0.92F, 0.66F, -0.55F, 0.42F, -0.18F, 0.55F,
                            0.24F, 0.30F, 0.62F, 0.44F, 0.94F, 0.20F),
                    Stroke.polyline(-0.86F, 0.84F, -0.48F, 0.60F,
                            -0.12F, 0.72F, 0.28F, 0.46F),
                    Stroke.arc(0.58F, 0.62F, 0.14F, 300F, 140F),
                    Stroke.arc(0.10F, 0.74F, 0.12F, 320F, 120F),
                    Stroke.circle(-0.76F, -0.64F, 0.14F),
                    Stroke.polyline(-0.76F, -0.48F, -0.76F, -0.16F),
                    Stroke.polyline(-0.76F, -0.16F, -0.90F, 0.44F),
                    Stroke.polyline(0.30F, -0.90F, 0.10F, -0.32F),
                    Stroke.polyline(0.10F, -0.32F, 0.02F, -0.12F),
                    Stroke.polyline(0.44F, -0.78F, 0.24F, -0.22F),
                    Stroke.polyline(0.60F, -0.24F, 0.86F, -0.24F)));

    /** How far above the struck point the leat is placed. */
    private static final double LEAT_HOVER = 0.25;

    /** The radius the leat's traced figure is laid out at. */
    public static final float LEAT_RADIUS = 6F;

    /** How far ahead of the caster's eye the leat looks for ground: the
     *  reach of its bearing times the duration of its tempers. */
    public static double leatReach() {
        // Both factors come from the registered diagram, built from an empty list on each call, so
        // changing LEAT_BY_HAND's bearing or tempers changes how far away a leat can land and the
        // reach shown in its reading.
        return Casting.reachOf(LEAT_BY_HAND.toDiagram(java.util.List.of()).bearing())
                * Casting.shapeOf(LEAT_BY_HAND.toDiagram(java.util.List.of()).tempers()).duration();
    }

    // — binding ———————————————————————————————————————————————

    private WorldFigures() {
        // the effects are reached through install()
    }

    /**
     * Declares the traced figures to {@link Traced}, the effects to
     * {@link SpellEffects}, and the arguments of each effect's reading.
     */
    public static void install() {
        // Each traced spell is declared with the same radius that its effect later passes to
        // rasterise and install, so the declared size matches the figure that gets built.
        Traced.declare(CARTOON, CARTOON_RADIUS);
        Traced.declare(LEAT_BY_HAND, LEAT_RADIUS);
        SpellEffects.register(ORRERY, new Effects.Orrery());
        SpellEffects.register(CARTOON, new Effects.Cartoon());
        SpellEffects.register(LEAT_BY_HAND, new Effects.Leat());

        // arguments for each spell's effect description
        Reading.formatEffect("orrery",
                () -> new Object[] { 64,
                        60 * OrreryEntity.Ring.values().length / 20 });
        // The 120 must stay equal to the cell cap passed to rasterise and shown in the cap message
        // in Effects.Cartoon. The second value is the diameter, 6 * 2 = 12.
        Reading.formatEffect("cartoon",
                () -> new Object[] { Math.round(CARTOON_REACH),
                        Math.round(CARTOON_RADIUS * 2),
                        2, 120 });
        // The 200 must stay equal to the cell cap used in Effects.Leat. The reach is rounded, so a
        // reach of 11.6 shows as 12.
        Reading.formatEffect("leat_by_hand",
                () -> new Object[] { Math.round(leatReach()),
                        Math.round(LEAT_RADIUS * 2), 200 });
    }

    /**
     * The look for this yaw, flattened to the horizontal and normalised;
     * +z if nothing of it is left.
     */
    private static Vec3 flatLook(float yawDegrees) {
        // Pitch is passed as 0 so only the heading matters; the y part is dropped anyway.
        float[] look = TracedFigureEntity.lookDirection(yawDegrees, 0F);
        Vec3 out = new Vec3(look[0], 0.0, look[2]);
        // Below 1.0E-6 the vector is too short to normalise meaningfully, so a fixed +z stands in.
        return out.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : out.m_82541_();
    }

    /** The colour of the spell's verb. */
    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    /** Shows a translatable message on the caster's action bar, if the
     *  caster is a server player. */
    private static void say(Player caster, String key, Object... args) {
        if (caster instanceof ServerPlayer wright) {
            // The true argument sends the message to the action bar rather than the chat.
            wright.m_5661_(Component.m_237110_(key, args), true);
        }
    }

    /** The placement effects of the three figures. */
    private static final class Effects {

        /**
         * Hangs an orrery above the placement point, with a shockwave in
         * the spell's colour and a sound.
         */
        private static final class Orrery implements SpellEffects.Effect {

            @Override
            public void onPlace(ServerLevel level, Player caster,
                                Vec3 at) {
                // The entity, the shockwave and the sound all use the raised point, not the
                // placement point.
                Vec3 hang = at.m_82520_(0.0, ORRERY_RAISE, 0.0);
                OrreryEntity instrument = new OrreryEntity(
                        ModEntities.ORRERY.get(), level);
                instrument.m_7678_(hang.f_82479_, hang.f_82480_, hang.f_82481_, 0F, 0F);
                level.m_7967_(instrument);

                // Setting the lowest bit makes the key odd, so it is never zero, whatever the
                // dimension, position and game time give. The shockwave is emitted inside the
                // scope, which closes when the try block ends.
                try (Sfx.As as = Sfx.as(ORRERY,
                        Sfx.standingKey(level.m_46472_(), hang,
                                level.m_46467_()) | 1,
                        40)) {
                    Sfx.shockwave(level, hang, 1.6,
                            WorldFigures.tint(ORRERY));
                }
                level.m_5594_(null, BlockPos.m_274446_(hang),
                        SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9F, 0.8F);
            }
        }

        /**
         * Writes the traced figure onto the face the caster looked at, if
         * the plan finds enough donors for it and nobody stands in its slab.
         */
        private static final class Cartoon implements SpellEffects.Effect {

            @Override
            public void onPlace(ServerLevel level, Player caster,
                                Vec3 at) {
                // The traced strokes are used up here, before any check, so a miss or a refusal
                // below still spends them. A null profile ends the effect silently.
                var profile = TracedCasts.consume(caster);
                if (profile == null) {
                    return;
                }
                // The ray starts from the eye and look stored in the profile, not from the
                // caster's current pose.
                float[] look = TracedFigureEntity.lookDirection(profile.yaw(),
                        profile.pitch());
                Vec3 aim = new Vec3(look[0], look[1], look[2]);
                Vec3 far = profile.eye().m_82549_(aim.m_82490_(CARTOON_REACH));
                // Fluids are ignored and only collision shapes stop the ray, so it can hit a face
                // under water.
                BlockHitResult hit = level.m_45547_(new ClipContext(
                        profile.eye(), far,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        caster));
                if (hit.m_6662_() == HitResult.Type.MISS) {
                    // nothing in reach to write upon
                    WorldFigures.say(caster, "message.inkwright.cartoon.no_face");
                    level.m_5594_(null, BlockPos.m_274446_(profile.eye()),
                            SoundEvents.f_11993_, SoundSource.PLAYERS,
                            0.8F, 0.6F);
                    return;
                }

                // The push follows the flattened look, not the normal of the struck face. Looking
                // along +z and hitting z = 10.0 puts the centre at z = 10.3.
                Vec3 normal = flatLook(profile.yaw());
                Vec3 centre = hit.m_82450_().m_82549_(
                        normal.m_82490_(PLANE_BITE));

                // Reaching the cap only warns the caster; the cast goes on with the truncated
                // raster.
                IntaglioEntity.Raster raster =
                        IntaglioEntity.rasterise(profile.strokes(), CARTOON_RADIUS, 120);
                if (raster.capped()) {
                    WorldFigures.say(caster, "message.inkwright.cartoon.cap", 120);
                }
                CartoonEntity.Frame frame = CartoonEntity.frameOf(profile.yaw());
                CartoonEntity.Plan plan = CartoonEntity.plan(level, centre, frame,
                        raster.cells(), CARTOON_RADIUS);
                // A plan that needs nothing is refused with the same message as a miss.
                if (plan.needed() == 0) {
                    WorldFigures.say(caster, "message.inkwright.cartoon.no_face");
                    level.m_5594_(null, BlockPos.m_274446_(centre),
                            SoundEvents.f_11993_, SoundSource.PLAYERS,
                            0.8F, 0.6F);
                    return;
                }
                // There must be at least as many donors as cells needed. For example, 30 needed
                // with 25 donors is refused, and the message reports 30 and 25.
                if (plan.needed() > plan.donors().size()) {
                    WorldFigures.say(caster, "message.inkwright.cartoon.face",
                            plan.needed(), plan.donors().size());
                    level.m_5594_(null, BlockPos.m_274446_(centre),
                            SoundEvents.f_11993_, SoundSource.PLAYERS,
                            0.8F, 0.6F);
                    return;
                }

                // a figure is not written where any player stands in its slab
                Vec3 slab = centre.m_82546_(frame.normal().m_82490_(1.0));
                // Every player in the level is tested, the caster included, and one hit stops the
                // cast. The slab is tested one block back from the centre against the frame
                // normal. Only the normal's x and z are passed, so the test is horizontal.
                for (net.minecraft.world.entity.player.Player anyone
                        : level.m_6907_()) {
                    var box = anyone.m_20191_();
                    if (IntaglioEntity.standsInside(
                            frame.normal().f_82479_,
                            frame.normal().f_82481_,
                            slab.f_82479_, slab.f_82480_, slab.f_82481_, CARTOON_RADIUS,
                            box.f_82288_, box.f_82289_, box.f_82290_,
                            box.f_82291_, box.f_82292_, box.f_82293_)) {
                        WorldFigures.say(caster, "message.inkwright.cartoon.occupied");
                        level.m_5594_(null, BlockPos.m_274446_(centre),
                                SoundEvents.f_11993_, SoundSource.PLAYERS,
                                0.8F, 0.6F);
                        return;
                    }
                }

                // Position, beat, owner and figure are all set before the entity is added to the
                // level at the end.
                CartoonEntity figure = new CartoonEntity(
                        ModEntities.CARTOON.get(), level);
                figure.m_7678_(centre.f_82479_, centre.f_82480_,
                        centre.f_82481_, profile.yaw(), 0F);
                figure.setBeat(CARTOON_BEAT_TICKS);
                figure.setOwner(caster.m_20148_());
                figure.install(profile.strokes(), CARTOON_RADIUS,
                        92, WorldFigures.tint(CARTOON));
                level.m_7967_(figure);

                level.m_5594_(null, BlockPos.m_274446_(centre),
                        SoundEvents.f_12104_, SoundSource.PLAYERS, 0.9F, 1.1F);
            }
        }

        /**
         * Lays the traced figure, turned to the caster's yaw, as a leat on
         * the ground the caster looked at.
         */
        private static final class Leat implements SpellEffects.Effect {

            @Override
            public void onPlace(ServerLevel level, Player caster,
                                Vec3 at) {
                // As with the cartoon, the strokes are consumed before the ray is cast, so missing
                // the ground still spends them.
                var profile = TracedCasts.consume(caster);
                if (profile == null) {
                    return;
                }
                float[] look = TracedFigureEntity.lookDirection(profile.yaw(),
                        profile.pitch());
                Vec3 aim = new Vec3(look[0], look[1], look[2]);
                // The ray length is leatReach(), not a fixed constant like the cartoon's reach.
                Vec3 far = profile.eye().m_82549_(aim.m_82490_(leatReach()));
                BlockHitResult hit = level.m_45547_(new ClipContext(
                        profile.eye(), far,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        caster));
                if (hit.m_6662_() == HitResult.Type.MISS) {
                    // nothing in reach to lay it on
                    WorldFigures.say(caster, "message.inkwright.leat.no_ground");
                    level.m_5594_(null, BlockPos.m_274446_(profile.eye()),
                            SoundEvents.f_11993_, SoundSource.PLAYERS,
                            0.8F, 0.6F);
                    return;
                }

                Vec3 struck = hit.m_82450_();
                // The strokes are turned to the caster's yaw once, and the same turned list is
                // used for both the raster and the entity, so the two agree.
                List<Stroke> laid = LeatEntity.lay(profile.strokes(),
                        profile.yaw());
                IntaglioEntity.Raster raster =
                        IntaglioEntity.rasterise(laid, LEAT_RADIUS, 200);
                // The cap only warns the caster and the leat is still placed; 200 matches the
                // value shown in the reading.
                if (raster.capped()) {
                    WorldFigures.say(caster, "message.inkwright.leat.cap", 200);
                }
                LeatEntity channel = new LeatEntity(
                        ModEntities.LEAT.get(), level);
                // The yaw is 0 because the turn is already in the laid strokes. The leat is raised
                // LEAT_HOVER above the struck point.
                channel.m_7678_(struck.f_82479_, struck.f_82480_ + LEAT_HOVER, struck.f_82481_,
                        0F, 90F);
                channel.setOwner(caster.m_20148_());
                channel.install(laid, LEAT_RADIUS, 80, WorldFigures.tint(LEAT_BY_HAND));
                level.m_7967_(channel);

                level.m_5594_(null, BlockPos.m_274446_(struck),
                        SoundEvents.f_12104_, SoundSource.PLAYERS, 0.9F, 1.3F);
            }
        }
    }
}
