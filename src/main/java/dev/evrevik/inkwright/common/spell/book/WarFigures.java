/*
 * Registers seven spell figures from glyph strokes, binds each one to a server-side effect, and
 * runs two per-tick queues that spread some effects over time. The long lance, turning waste,
 * bastion and straight line spawn their entity and effects at once. Quillstorm and mortarfall
 * casts add a Volley to the shared volleys list, and a wheel cast adds a Wheel record to wheels.
 * On the END phase of each server tick, WarHooks walks volleys and then wheels, firing shots and
 * replacing each immutable record with an updated copy. An entry is removed once it is spent or
 * once its caster no longer passes stillCasting. install must run before any effect is bound, and
 * both lists are emptied when the server stops.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.WeftBastionEntity;
import dev.evrevik.inkwright.common.entity.WeftLanceEntity;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;
import dev.evrevik.inkwright.common.entity.WeftVortexEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Curve;
import dev.evrevik.inkwright.common.spell.Hands;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The war figures: quillstorm, the long lance, the turning waste, the bastion, the straight line, the mortarfall
 * and the wheel, together with the server-side clocks that fire queued volleys and turn the wheels.
 */
public final class WarFigures {
    /**
     * Private constructor, since the class holds only static figures, constants, helpers and the
     * shared queues.
     */
    private WarFigures() {}
    
    /** The quillstorm's figure. */
    public static final Spell QUILLSTORM = ModSpells.register("quillstorm", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_SPLIT), List.of(
        Stroke.polyline(-0.72f, -0.86f, -0.44f, 0.30f),
        Stroke.polyline(-0.28f, -0.90f, 0.0f, 0.42f),
        Stroke.polyline(0.16f, -0.86f, 0.44f, 0.30f),
        Stroke.polyline(0.60f, -0.74f, 0.82f, 0.14f),
        Stroke.arc(0.0f, 0.74f, 0.70f, 200.0f, 140.0f)));
    
    /** The long lance's figure. */
    public static final Spell LONG_LANCE = ModSpells.register("long_lance", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_AMPLIFY), List.of(
        Stroke.polyline(-0.92f, 0.42f, 0.78f, -0.34f),
        Stroke.polyline(0.44f, -0.52f, 0.92f, -0.26f, 0.52f, 0.02f),
        Stroke.polyline(-0.86f, 0.72f, -0.58f, 0.16f),
        Stroke.polyline(-0.58f, 0.82f, -0.30f, 0.26f)));
    
    /** The turning waste's figure. */
    public static final Spell TURNING_WASTE = ModSpells.register("turning_waste", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(
        ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND), List.of(
        Stroke.arc(0.0f, -0.62f, 0.28f, 0.0f, 300.0f),
        Stroke.arc(0.0f, -0.24f, 0.46f, 30.0f, 300.0f),
        Stroke.arc(0.0f, 0.20f, 0.66f, 60.0f, 300.0f),
        Stroke.arc(0.0f, 0.68f, 0.88f, 90.0f, 300.0f),
        Stroke.polyline(-0.94f, 0.92f, 0.94f, 0.92f),
        Stroke.polyline(0.0f, -0.96f, 0.0f, -0.56f)));
    
    /** The bastion's figure. */
    public static final Spell BASTION = ModSpells.register("bastion", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_AMPLIFY), List.of(
        Stroke.circle(0.0f, 0.0f, 0.26f),
        Stroke.arc(0.0f, 0.0f, 0.58f, -120.0f, 240.0f),
        Stroke.arc(0.0f, 0.0f, 0.86f, -100.0f, 200.0f),
        Stroke.polyline(0.0f, 0.30f, 0.0f, 0.94f)));
    
    /** The straight line's figure. */
    public static final Spell STRAIGHT_LINE = ModSpells.register("straight_line", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE, List.of(), List.of(
        Stroke.polyline(-0.94f, 0.0f, 0.94f, 0.0f),
        Stroke.polyline(-0.62f, -0.52f, -0.62f, 0.52f),
        Stroke.polyline(-0.16f, -0.34f, -0.16f, 0.34f),
        Stroke.polyline(0.30f, -0.18f, 0.30f, 0.18f)));
    
    /** The mortarfall's figure. */
    public static final Spell MORTARFALL = ModSpells.register("mortarfall", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_SEVER, List.of(), List.of(
        Stroke.arc(-0.40f, 0.30f, 0.62f, 200.0f, 110.0f),
        Stroke.arc(0.10f, 0.24f, 0.56f, 200.0f, 110.0f),
        Stroke.arc(0.58f, 0.34f, 0.44f, 200.0f, 110.0f),
        Stroke.polyline(-0.94f, 0.78f, 0.94f, 0.78f),
        Stroke.polyline(-0.90f, 0.66f, -0.62f, -0.06f)));
    
    /** The wheel's figure; its effect owns its verb. */
    public static final Spell WHEEL = ModSpells.register("wheel", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_SPLIT), List.of(
        Stroke.circle(0.0f, 0.0f, 0.24f),
        Stroke.polyline(0.0f, -0.34f, 0.0f, -0.92f),
        Stroke.polyline(0.29f, 0.19f, 0.80f, 0.52f),
        Stroke.polyline(-0.29f, 0.19f, -0.80f, 0.52f)));
    
    /**
     * A quillstorm volley fires QUILL_COUNT quills, QUILL_PER_BEAT at a time, every QUILL_BEAT
     * ticks. 14 / 2 gives 7 beats, so the last beat comes 6 × 4 = 24 ticks after the first.
     */
    private static final int QUILL_COUNT = 14;
    private static final int QUILL_PER_BEAT = 2, QUILL_BEAT = 4;
    /**
     * QUILL_HOMING goes to setHoming on every quill. The rail passes 0 instead and wheel blades
     * pass 0.85.
     */
    private static final float QUILL_DAMAGE = 2.0f, QUILL_HOMING = 0.62f;
    private static final double QUILL_SPEED = 1.5, QUILL_SPREAD = 0.22;
    /**
     * Each quill path reaches QUILL_ARC_REACH (11) along its jittered aim. Its two inner points
     * sit 0.34 × 11 = 3.74 and 0.72 × 11 = 7.92 along it, pushed sideways by QUILL_ARC_BOW (2.45)
     * and by 2.45 × 0.55 ≈ 1.35, so the bow shrinks toward the end.
     */
    private static final double QUILL_ARC_REACH = 11.0, QUILL_ARC_BOW = 2.45;
    private static final double QUILL_ARC_NEAR = 0.34, QUILL_ARC_FAR = 0.72;
    private static final double QUILL_ARC_CLOSE = 0.55;
    /**
     * In radians, about 137.5 degrees. quill() multiplies it by the quill's index to choose that
     * quill's bow direction.
     */
    private static final double QUILL_ARC_TURN = 2.39996;
    
    /**
     * Lifetime, damage, range and half-width for the lance, passed straight to the WeftLanceEntity
     * setters in LongLance.
     */
    private static final int LANCE_TICKS = 34;
    private static final float LANCE_DAMAGE = 2.6f;
    private static final double LANCE_RANGE = 26.0;
    private static final float LANCE_WIDTH = 0.42f;
    
    /**
     * WASTE_TICKS is the vortex's lifetime. WASTE_GROUND is the life given to Sfx.as for the
     * shockwave at the vortex's start point.
     */
    private static final int WASTE_TICKS = 130, WASTE_GROUND = 40;
    private static final float WASTE_RADIUS = 3.2f, WASTE_HEIGHT = 6.0f, WASTE_BITE = 2.4f;
    
    /**
     * BASTION_TICKS is the dome's lifetime and BASTION_WALL the Sfx.as life of its shockwave.
     * BASTION_RADIUS sizes both the dome and that shockwave.
     */
    private static final int BASTION_TICKS = 220, BASTION_WALL = 40;
    private static final float BASTION_RADIUS = 5.5f;
    
    /**
     * RAIL_PIERCE is passed to setPierce, while every shot made through loose or looseAlong gets
     * 0. RAIL_SCAR is the slash's Sfx.as life, and RAIL_REACH caps the block clip that sets the
     * slash length.
     */
    private static final float RAIL_DAMAGE = 11.0f;
    private static final int RAIL_PIERCE = 6;
    private static final double RAIL_SPEED = 3.4;
    private static final int RAIL_SCAR = 40;
    private static final double RAIL_REACH = 64.0;
    
    /**
     * A mortar volley drops 12 shells, one every MORTAR_BEAT (3) ticks, so the last falls 11 × 3 =
     * 33 ticks after the first. Each lands 0.35 to 1.0 of MORTAR_RANGE (4.9 to 14 blocks) ahead of
     * the mark, up to MORTAR_SPREAD (7) to either side, and starts MORTAR_HEIGHT (15) above its
     * ground.
     */
    private static final int MORTAR_COUNT = 12, MORTAR_BEAT = 3;
    private static final double MORTAR_SPREAD = 7.0, MORTAR_RANGE = 14.0, MORTAR_HEIGHT = 15.0;
    private static final float MORTAR_DAMAGE = 5.0f;
    private static final double MORTAR_SPEED = 1.1, MORTAR_MARK = 1.8;
    
    /**
     * A wheel holds WHEEL_COUNT blades for at most WHEEL_TICKS. Releases are at least
     * WHEEL_RELEASE_GAP ticks apart and the first may come on the cast tick, so with prey in range
     * all six can go within 5 × 7 = 35 ticks.
     */
    private static final int WHEEL_COUNT = 6, WHEEL_TICKS = 60;
    /**
     * WHEEL_ORBIT is the spoke radius around the hub and also the radius passed to Sfx.unstand.
     * WHEEL_WATCH is both the half-size of the search box and the distance bound used in
     * nearest().
     */
    private static final double WHEEL_ORBIT = 2.1, WHEEL_WATCH = 12.0;
    private static final int WHEEL_RELEASE_GAP = 7;
    private static final float WHEEL_DAMAGE = 4.5f;
    private static final double WHEEL_SPEED = 2.2;
    
    /** Registers the war figures' effects. */
    public static void install() {
        // Each figure gets its own new effect instance, and this method is the only place in the
        // class that makes these bindings.
        SpellEffects.register(QUILLSTORM, new Effects.Quillstorm());
        SpellEffects.register(LONG_LANCE, new Effects.LongLance());
        SpellEffects.register(TURNING_WASTE, new Effects.TurningWaste());
        SpellEffects.register(BASTION, new Effects.Bastion());
        SpellEffects.register(STRAIGHT_LINE, new Effects.StraightLine());
        SpellEffects.register(MORTARFALL, new Effects.Mortarfall());
        SpellEffects.register(WHEEL, new Effects.Wheel());
        
    }
    
    /**
     * A figure's colour comes from its verb glyph. QUILLSTORM, LONG_LANCE, MORTARFALL and WHEEL
     * all use VERB_SEVER, so they all get the colour that VERB_SEVER reports.
     */
    private static int tint(Spell spell) { return spell.verb().colour(); }
    
    /** A one-off effect key, minted with the low bit set. */
    private static int oneShot(ServerLevel level, Vec3 at) {
        // OR-ing with 1 sets the low bit of whatever Sfx.standingKey returns, so every key made
        // here is odd. The key is built from the dimension, the point and the level's current time
        // reading.
        return Sfx.standingKey(level.m_46472_(), at, level.m_46467_()) | 1;
    }
    
    private static boolean stillCasting(ServerPlayer wright, ServerLevel level) {
        // True only for a non-null player that passes m_6084_ and whose m_284548_ is this exact
        // level object, compared by reference. A caster who changes dimension therefore ends their
        // volleys and wheels on the next tick walk.
        return wright != null && wright.m_6084_() && wright.m_284548_() == level;
    }
    
    /** The caster's facing, flattened and safe against looking straight up or down. */
    private static Vec3 flat(Vec3 look) {
        Vec3 level = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Dropping y and renormalising gives a horizontal unit heading. Below a squared length of
        // 1e-6, which means looking almost straight up or down, it falls back to (0, 0, 1) so it
        // never normalises a near-zero vector.
        return level.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : level.m_82541_();
    }
    
    /**
     * Spawns one straight-flying shot owned by the caster at from, aimed along aim; it never
     * pierces. Callers choose the rest: mortar shells pass form 1 with no homing, and wheel blades
     * pass form 0 with homing 0.85.
     */
    private static void loose(ServerLevel level, ServerPlayer wright,
                              Vec3 from, Vec3 aim, int form, float damage, float homing, double speed,
                              int tint, Spell figure) {
        WeftShotEntity shot = new WeftShotEntity(ModEntities.WEFT_SHOT.get(), level, wright);
        shot.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        shot.setTint(tint);
        // The look is the path of the passed figure's id, so mortar shells and wheel blades each
        // carry their own figure's look.
        shot.setLook(figure.id().m_135815_());
        shot.setForm(form);
        shot.setShotDamage(damage);
        shot.setPierce(0);
        shot.setHoming(homing);
        shot.fire(aim, speed);
        level.m_7967_(shot);
    }
    
    /**
     * Works like loose, but the shot follows a Curve instead of a straight aim. Its look is always
     * QUILLSTORM's id path, which fits because quill() is its only caller.
     */
    private static void looseAlong(ServerLevel level, ServerPlayer wright, Vec3 from, Curve along,
                                   int form, float damage, float homing, double speed, int tint) {
        WeftShotEntity shot = new WeftShotEntity(ModEntities.WEFT_SHOT.get(), level, wright);
        shot.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        shot.setTint(tint);
        shot.setLook(QUILLSTORM.id().m_135815_());
        shot.setForm(form);
        shot.setShotDamage(damage);
        shot.setPierce(0);
        shot.setHoming(homing);
        shot.fireAlong(along, speed);
        level.m_7967_(shot);
    }
    
    /**
     * The effect classes hold no fields and read everything from their arguments. Mortarfall and
     * TurningWaste act through onPlace with the marked point; the rest act through onTargets and
     * never read the targets list.
     */
    private static final class Effects {
        /** The quillstorm: queues a volley of quills, fired two per beat along the caster's aim. */
        private static final class Quillstorm implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                // Every effect here acts only for a ServerPlayer caster. Any other Player makes
                // the cast do nothing.
                if (caster instanceof ServerPlayer wright) {
                    // The volley stores the dimension and the UUID rather than the player, so both
                    // are looked up again each tick. next is the cast time, so the first beat
                    // fires on the first walk that reaches it. mortar is false, so fireVolleys
                    // routes beats to quill().
                    volleys.add(new Volley(level.m_46472_(), wright.m_20148_(), wright.m_20182_(),
                        wright.m_20154_().m_82541_(), QUILL_COUNT, level.m_46467_(), false));
                    level.m_5594_(null, wright.m_20183_(), SoundEvents.f_144243_,
                        SoundSource.PLAYERS, 1.1f, 1.6f);
                }
            }
        }
        
        /** The mortarfall: queues a volley of shells dropped around the marked point. */
        private static final class Mortarfall implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (caster instanceof ServerPlayer wright) {
                    // The volley keeps the marked point and the facing flattened at cast time.
                    // lob() lays out every shell relative to those, so turning afterwards does not
                    // move where shells fall.
                    volleys.add(new Volley(level.m_46472_(), wright.m_20148_(), at,
                        flat(wright.m_20154_()), MORTAR_COUNT, level.m_46467_(), true));
                    // The sound plays at the marked block, not at the caster.
                    level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11738_,
                        SoundSource.PLAYERS, 1.4f, 1.3f);
                }
            }
        }
        
        /** The long lance: a beam sent out from the caster's eye. */
        private static final class LongLance implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (caster instanceof ServerPlayer wright) {
                    WeftLanceEntity lance = new WeftLanceEntity(ModEntities.WEFT_LANCE.get(), level);
                    // The lance takes the caster's x and z with m_20188_ as its height, and every
                    // beam setting is a fixed constant.
                    lance.m_6034_(wright.m_20185_(), wright.m_20188_(), wright.m_20189_());
                    lance.setOwner(wright);
                    lance.setFromHand(true);
                    lance.setTint(tint(LONG_LANCE));
                    lance.setBeamDamage(LANCE_DAMAGE);
                    lance.setRange(LANCE_RANGE);
                    lance.setHalfWidth(LANCE_WIDTH);
                    lance.setLifetime(LANCE_TICKS);
                    level.m_7967_(lance);
                    level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11739_,
                        SoundSource.PLAYERS, 1.3f, 0.8f);
                }
            }
        }
        
        /** The turning waste: a vortex set ahead of the marked point, heading along the caster's facing. */
        private static final class TurningWaste implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (caster instanceof ServerPlayer wright) {
                    Vec3 heading = flat(wright.m_20154_());
                    // The vortex starts 4 blocks past the mark along the flat facing. For example,
                    // facing +x with the mark at (10, 64, 0), it starts at (14, 64, 0) and is
                    // given that same heading.
                    Vec3 start = at.m_82549_(heading.m_82490_(4.0));
                    WeftVortexEntity vortex = new WeftVortexEntity(ModEntities.WEFT_VORTEX.get(), level);
                    vortex.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
                    vortex.setHeading(heading);
                    vortex.setTint(tint(TURNING_WASTE));
                    vortex.setVortexRadius(WASTE_RADIUS);
                    vortex.setVortexHeight(WASTE_HEIGHT);
                    vortex.setBite(WASTE_BITE);
                    vortex.setLifetime(WASTE_TICKS);
                    vortex.setOwner(wright.m_20148_());
                    level.m_7967_(vortex);
                    // The shockwave is keyed by oneShot at the start point with WASTE_GROUND as
                    // its life. try-with-resources closes the Sfx.As scope even if shockwave
                    // throws.
                    try (Sfx.As as = Sfx.as(TURNING_WASTE, oneShot(level, start), WASTE_GROUND)) {
                        Sfx.shockwave(level, start, 4.48f, tint(TURNING_WASTE));
                    }
                    Kickback.thump(level, start, 0.40f, 18.0);
                    level.m_5594_(null, BlockPos.m_274446_(start), SoundEvents.f_12558_,
                        SoundSource.PLAYERS, 1.6f, 0.6f);
                }
            }
        }
        
        /** The bastion: a warded dome at the caster's feet. */
        private static final class Bastion implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (caster instanceof ServerPlayer wright) {
                    WeftBastionEntity dome = new WeftBastionEntity(ModEntities.WEFT_BASTION.get(), level);
                    // The dome takes the caster's coordinates at cast time and records its owner
                    // only by UUID.
                    dome.m_6034_(wright.m_20185_(), wright.m_20186_(), wright.m_20189_());
                    dome.setTint(tint(BASTION));
                    dome.setDomeRadius(BASTION_RADIUS);
                    dome.setLifetime(BASTION_TICKS);
                    dome.setOwner(wright.m_20148_());
                    dome.setFollowOwner(false);
                    level.m_7967_(dome);
                    // The shockwave is keyed by oneShot at the caster's position, and its radius
                    // equals the dome's, BASTION_RADIUS.
                    try (Sfx.As as = Sfx.as(BASTION, oneShot(level, wright.m_20182_()), BASTION_WALL)) {
                        Sfx.shockwave(level, wright.m_20182_(), BASTION_RADIUS, tint(BASTION));
                    }
                    level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12326_,
                        SoundSource.PLAYERS, 1.2f, 0.9f);
                }
            }
        }
        
        /** The straight line: a piercing rail shot along the aim, with a slash drawn up to the first block hit. */
        private static final class StraightLine implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (caster instanceof ServerPlayer wright) {
                    // The aim is normalised so the muzzle offset is exactly 0.8 and RAIL_REACH is
                    // counted in blocks along it.
                    Vec3 aim = wright.m_20154_().m_82541_();
                    Vec3 muzzle = wright.m_146892_().m_82549_(aim.m_82490_(0.8));
                    WeftShotEntity rail = new WeftShotEntity(ModEntities.WEFT_SHOT.get(), level, wright);
                    rail.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
                    rail.setTint(tint(STRAIGHT_LINE));
                    // Form 2 is used only by this rail; quills and wheel blades use 0, and mortar
                    // shells use 1.
                    rail.setForm(2);
                    rail.setShotDamage(RAIL_DAMAGE);
                    rail.setPierce(RAIL_PIERCE);
                    rail.setHoming(0.0f);
                    rail.fire(aim, RAIL_SPEED);
                    rail.setLook(STRAIGHT_LINE.id().m_135815_());
                    // Hands.launch may return null. In that case the rail gets no drawFrom point
                    // and the slash below starts at the muzzle instead.
                    Vec3 held = Hands.launch(wright);
                    if (held != null) rail.drawFrom(held);
                    level.m_7967_(rail);
                    Kickback.shove(level, wright, aim, 0.85f);
                    // The clip runs from the muzzle out to RAIL_REACH along the aim. It tests
                    // block colliders only, ignores fluids and uses the caster as the context
                    // entity, so entities never shorten it.
                    BlockHitResult stop = level.m_45547_(new ClipContext(muzzle,
                        muzzle.m_82549_(aim.m_82490_(RAIL_REACH)), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, wright));
                    // A miss gives the full 64 blocks, and a hit gives the distance to the hit
                    // point but never less than 1. For example, a wall 9.3 blocks out gives 9.3,
                    // while a hit 0.4 blocks out gives 1.0.
                    double ruled = stop.m_6662_() == HitResult.Type.MISS ? RAIL_REACH
                        : Math.max(1.0, stop.m_82450_().m_82554_(muzzle));
                    // The slash runs from the hand point, or from the muzzle, to the point ruled
                    // blocks along the aim. When the hand point sits off the aim line, the slash
                    // slants to meet it.
                    Vec3 cutFrom = held != null ? held : muzzle;
                    Vec3 cutTo = muzzle.m_82549_(aim.m_82490_(ruled));
                    Vec3 cutAlong = cutTo.m_82546_(cutFrom);
                    // The length is held at a minimum of 1. A near-zero cutAlong falls back to the
                    // aim as the slash's direction, so no near-zero vector is normalised.
                    double cutLength = Math.max(1.0, cutAlong.m_82553_());
                    try (Sfx.As as = Sfx.as(STRAIGHT_LINE, oneShot(level, muzzle), RAIL_SCAR)) {
                        Sfx.slash(level, cutFrom, cutAlong.m_82556_() < 1.0e-6 ? aim : cutAlong.m_82541_(),
                            0.0f, cutLength, tint(STRAIGHT_LINE));
                    }
                    level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.PLAYERS, 1.5f, 1.8f);
                }
            }
        }
        
        /** The wheel: six blades circling where the caster stood, each flung at the nearest huntable creature in range. */
        private static final class Wheel implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (caster instanceof ServerPlayer wright) {
                    // until is the cast time + 60 and ready is the cast time, so a blade can go on
                    // the first walk. The hub stays anchored where the caster stood at cast time.
                    wheels.add(new WarFigures.Wheel(level.m_46472_(), wright.m_20148_(), wright.m_20182_(),
                        WHEEL_COUNT, level.m_46467_() + WHEEL_TICKS, level.m_46467_()));
                    level.m_5594_(null, wright.m_20183_(), SoundEvents.f_276532_,
                        SoundSource.PLAYERS, 1.0f, 1.4f);
                }
            }
            
            /**
             * The wheel is the only effect in this class that overrides ownsItsVerb.
             */
            @Override
            public boolean ownsItsVerb() { return true; }
        }
    }
    
    /** One mortar shell, dropped from above a random point ahead of the mark. */
    private static void lob(ServerLevel level, ServerPlayer wright, Vec3 at, Vec3 aim) {
        Vec3 side = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_);                // horizontal, square to the aim
        // along and across each use their own random draw in [0, 1). For example, draws of 0.5 and
        // 0.25 give along = 14 × (0.35 + 0.325) = 9.45 and across = (0.5 − 1) × 7 = −3.5. side has
        // unit length because aim is a flat unit vector.
        double along = MORTAR_RANGE * (0.35 + level.f_46441_.m_188500_() * 0.65);
        double across = (level.f_46441_.m_188500_() * 2.0 - 1.0) * MORTAR_SPREAD;
        Vec3 ground = at.m_82549_(aim.m_82490_(along)).m_82549_(side.m_82490_(across));
        // The column height comes from the MOTION_BLOCKING heightmap at the floored x and z. top
        // takes the higher of that height and the mark's own y, then adds 15.
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
            Mth.m_14107_(ground.f_82479_), Mth.m_14107_(ground.f_82481_));
        double top = Math.max(ground.f_82480_, surface) + MORTAR_HEIGHT;
        Vec3 from = new Vec3(ground.f_82479_, top, ground.f_82481_);
        // Shells fall straight down with form 1, no homing and MORTAR_SPEED.
        Vec3 artillery = new Vec3(0.0, -1.0, 0.0);
        loose(level, wright, from, artillery, 1, MORTAR_DAMAGE, 0.0f,
            MORTAR_SPEED, tint(MORTARFALL), MORTARFALL);
        // Mark the landing spot for as long as the shell takes to fall.
        Vec3 landing = new Vec3(ground.f_82479_, Math.max(ground.f_82480_, surface), ground.f_82481_);
        // landing.y is the same maximum that top was built on, so top − landing.y is always 15.
        // That gives fall = ceil(15 / 1.1) = ceil(13.64) = 14 as the life of the landing mark.
        int fall = Math.max(4, (int) Math.ceil((top - landing.f_82480_) / MORTAR_SPEED));
        int target = oneShot(level, landing);
        try (Sfx.As as = Sfx.as(MORTARFALL, target, fall)) {
            Sfx.shockwave(level, landing, MORTAR_MARK, tint(MORTARFALL));
        }
    }
    
    /** One queued volley, fired a beat at a time. */
    private record Volley(ResourceKey<Level> dimension, UUID wright, Vec3 at, Vec3 aim, int left, long next, boolean mortar) {}
    
    /**
     * Pending volleys are added by the cast effects and fired, replaced or removed by the tick
     * walk. Records are immutable, so progress is saved by swapping in a new record.
     */
    private static final List<Volley> volleys = new ArrayList<>();
    
    /** One wheel, turned until its clock runs out, its blades are spent or its caster stops casting. */
    private record Wheel(ResourceKey<Level> dimension, UUID wright, Vec3 at, int left, long until, long ready) {}
    
    /**
     * Live wheels are added by the wheel effect and replaced or removed only in turnWheels. left
     * counts the blades still on each wheel.
     */
    private static final List<Wheel> wheels = new ArrayList<>();
    
    /** The war figures' clocks, walked each tick. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class WarHooks {
        
        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // ServerTickEvent fires at both START and END, so keeping only END makes each queue
            // advance once per tick. Volleys are walked before wheels.
            if (event.phase != TickEvent.Phase.END) return;
            fireVolleys(event);
            turnWheels(event);
        }
        
        private static void fireVolleys(TickEvent.ServerTickEvent event) {
            if (volleys.isEmpty()) return;
            // Walking backwards lets remove(i) and set(i) run mid-loop without skipping or
            // shifting entries that are still unvisited.
            for (int i = volleys.size() - 1; i >= 0; i--) {
                Volley volley = volleys.get(i);
                ServerLevel level = event.getServer().m_129880_(volley.dimension);
                // The player is looked up by UUID only after the dimension resolves. A missing
                // level, a caster not found or failing stillCasting, or an empty volley drops the
                // entry without firing.
                ServerPlayer wright = level == null ? null : event.getServer().m_6846_().m_11259_(volley.wright);
                if (level == null || !stillCasting(wright, level) || volley.left <= 0) {
                    volleys.remove(i);                          // caster gone or volley spent
                    continue;
                }
                // A beat that is not yet due leaves the entry untouched until the level time
                // reaches next.
                if (level.m_46467_() < volley.next) continue;
                int fired = volley.mortar ? 1 : QUILL_PER_BEAT;
                // The shot < volley.left guard limits a last beat to what remains. The index
                // counts quills already fired; for example, with 6 left the beat fires indices 14
                // − 6 + 0 = 8 and 9.
                for (int shot = 0; shot < fired && shot < volley.left; shot++) {
                    if (volley.mortar) lob(level, wright, volley.at, volley.aim);
                    else quill(level, wright, volley.aim, QUILL_COUNT - volley.left + shot);
                }
                // Once left reaches zero or below, the entry is removed at once. Otherwise the
                // next beat is set 4 ticks (quills) or 3 ticks (mortars) from now, counted from
                // the current time rather than from the old next.
                int left = volley.left - fired;
                long next = level.m_46467_() + (volley.mortar ? MORTAR_BEAT : QUILL_BEAT);
                if (left <= 0) volleys.remove(i);
                else volleys.set(i, new Volley(volley.dimension, volley.wright, volley.at, volley.aim, left, next, volley.mortar));
            }
        }
        
        /** One quill, sent along a curved path from beside the caster's eye out along a jittered aim. */
        private static void quill(ServerLevel level, ServerPlayer wright, Vec3 aim, int index) {
            // The path leaves along the jittered aim, bows out to one side and ends on the jittered aim again.
            Vec3 side = aim.m_82537_(new Vec3(0.0, 1.0, 0.0));
            // When aim is vertical, the cross product with up vanishes and +x stands in as side.
            // side and up then form an orthonormal frame around the unit aim.
            if (side.m_82556_() < 1.0e-6) side = new Vec3(1.0, 0.0, 0.0);
            side = side.m_82541_();
            Vec3 up = side.m_82537_(aim).m_82541_();
            // across and rise are independent draws in [−0.22, 0.22) that tilt the aim into out.
            // The start point is offset by three times across sideways, twice rise upward and 0.7
            // along the aim from m_146892_.
            double across = (level.f_46441_.m_188500_() * 2.0 - 1.0) * QUILL_SPREAD;
            double rise = (level.f_46441_.m_188500_() * 2.0 - 1.0) * QUILL_SPREAD;
            Vec3 out = aim.m_82549_(side.m_82490_(across)).m_82549_(up.m_82490_(rise)).m_82541_();
            Vec3 from = wright.m_146892_().m_82549_(side.m_82490_(across * 3.0))
                .m_82549_(up.m_82490_(rise * 2.0)).m_82549_(aim.m_82490_(0.7));
            // The bow swings by the golden angle so consecutive quills bend different ways.
            double turn = index * QUILL_ARC_TURN;
            // swing is a unit vector in the side–up plane. For example, index 1 gives a turn of
            // about 2.40 rad, with cos ≈ −0.74 and sin ≈ 0.68, so that quill bends mostly toward
            // −side and upward.
            Vec3 swing = side.m_82490_(Math.cos(turn)).m_82549_(up.m_82490_(Math.sin(turn)));
            // The four Curve points are the start, two points at 3.74 and 7.92 along out pushed
            // along swing by 2.45 and about 1.35, and an unpushed end 11 blocks along out.
            Curve arc = new Curve(from,
                from.m_82549_(out.m_82490_(QUILL_ARC_REACH * QUILL_ARC_NEAR)).m_82549_(swing.m_82490_(QUILL_ARC_BOW)),
                from.m_82549_(out.m_82490_(QUILL_ARC_REACH * QUILL_ARC_FAR)).m_82549_(swing.m_82490_(QUILL_ARC_BOW * QUILL_ARC_CLOSE)),
                from.m_82549_(out.m_82490_(QUILL_ARC_REACH)));
            looseAlong(level, wright, from, arc, 0, QUILL_DAMAGE,
                QUILL_HOMING, QUILL_SPEED, tint(QUILLSTORM));
        }
        
        /** One wheel's turn: its spoke effects, its watch for the nearest prey, its loose when ready, its wind-down. */
        private static void turnWheels(TickEvent.ServerTickEvent event) {
            if (wheels.isEmpty()) return;
            for (int i = wheels.size() - 1; i >= 0; i--) {
                Wheel wheel = wheels.get(i);
                ServerLevel level = event.getServer().m_129880_(wheel.dimension);
                ServerPlayer wright = level == null ? null : event.getServer().m_6846_().m_11259_(wheel.wright);
                // A wheel ends when its level is missing, its caster fails stillCasting, no blades
                // are left or until is reached. Each remaining spoke is then unstood by its key,
                // but only when the level exists.
                if (level == null || !stillCasting(wright, level) || wheel.left <= 0 || level.m_46467_() >= wheel.until) {
                    if (level != null) for (int spoke = 0; spoke < wheel.left; spoke++) {
                        Sfx.unstand(level, wheel.at, WHEEL, wheelKey(wheel, spoke), WHEEL_ORBIT);
                    }
                    wheels.remove(i);
                    continue;
                }
                long now = level.m_46467_();
                Vec3 hub = wheel.at.m_82520_(0.0, 1.2, 0.0);
                // Spokes are redrawn only when the level time is even.
                if (now % 2 == 0L) {
                    double phase = (now % 40) / 40.0 * Math.PI * 2.0;  // one full turn every 40 ticks
                    // Sfx.standingLife receives the 2-tick redraw step along with now and until,
                    // and every spoke redrawn this tick uses that life.
                    int life = Sfx.standingLife(2, now, wheel.until);
                    for (int spoke = 0; spoke < wheel.left; spoke++) {
                        // Remaining spokes keep their original slots, 2π / 6 = 60 degrees apart,
                        // so spending blades leaves a gap rather than respacing them. For example,
                        // at now % 40 = 10 the phase is π/2, and spoke 1 sits at π/2 + π/3.
                        double angle = phase + spoke * (Math.PI * 2.0 / WHEEL_COUNT);
                        Vec3 seat = hub.m_82520_(Math.cos(angle) * WHEEL_ORBIT, 0.0, Math.sin(angle) * WHEEL_ORBIT);
                        // Each spoke is always drawn under its own wheelKey, which is the same key
                        // used later to unstand it.
                        try (Sfx.As as = Sfx.as(WHEEL, wheelKey(wheel, spoke), life)) {
                            Sfx.arc(level, hub, seat, tint(WHEEL));
                        }
                    }
                }
                // Once the wheel is ready it searches every tick. With no prey in range, ready
                // stays in the past and no blade is spent.
                if (now >= wheel.ready) {
                    LivingEntity mark = nearest(level, wright, hub);
                    if (mark != null) {
                        // The blade aims at the prey's mid-height and leaves from the spoke-0
                        // position for this tick's angle, whichever blade is removed.
                        Vec3 at = mark.m_20182_().m_82520_(0.0, mark.m_20206_() * 0.5, 0.0);
                        double angle = (now % 40) / 40.0 * Math.PI * 2.0;
                        Vec3 seat = hub.m_82520_(Math.cos(angle) * WHEEL_ORBIT, 0.0, Math.sin(angle) * WHEEL_ORBIT);
                        loose(level, wright, seat, at.m_82546_(seat).m_82541_(), 0,
                            WHEEL_DAMAGE, 0.85f, WHEEL_SPEED, tint(WHEEL), WHEEL);
                        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11687_,
                            SoundSource.PLAYERS, 0.7f, 1.9f);
                        // The highest-numbered spoke, left − 1, is unstood, which matches the
                        // drawing loop that only draws spokes below left. The new record has one
                        // fewer blade and sets ready 7 ticks out.
                        Sfx.unstand(level, wheel.at, WHEEL, wheelKey(wheel, wheel.left - 1), WHEEL_ORBIT);
                        wheels.set(i, new Wheel(wheel.dimension, wheel.wright, wheel.at, wheel.left - 1,
                            wheel.until, now + WHEEL_RELEASE_GAP));
                    }
                }
            }
        }
        
        /** The standing effect key of one wheel's spoke. */
        private static int wheelKey(Wheel wheel, int spoke) {
            // dimension, wright, at and until are copied unchanged into each replacement Wheel, so
            // every call for one spoke passes the same inputs.
            return Sfx.standingKey(wheel.dimension, wheel.wright, wheel.at, wheel.until, spoke);
        }
        
        /** The nearest huntable living thing within the wheel's watch. */
        private static LivingEntity nearest(ServerLevel level, ServerPlayer wright, Vec3 hub) {
            LivingEntity best = null;
            // The search box is a cube of half-size 12 around the hub, and starting the bound at
            // 12² = 144 trims it to a sphere. The strict < keeps the first of equally distant
            // candidates, and the result is null when nothing passes huntable for this caster.
            double closest = WHEEL_WATCH * WHEEL_WATCH;
            for (LivingEntity candidate : level.m_45976_(LivingEntity.class,
                    new AABB(hub, hub).m_82400_(WHEEL_WATCH))) {
                if (!WeftShotEntity.huntable(candidate, wright)) continue;
                double distance = candidate.m_20238_(hub);
                if (distance < closest) { closest = distance; best = candidate; }
            }
            return best;
        }
        
        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // The lists are static, so without clearing they would carry dimension keys and caster
            // UUIDs into the next server started in the same process.
            volleys.clear();
            wheels.clear();
        }
    }
}
