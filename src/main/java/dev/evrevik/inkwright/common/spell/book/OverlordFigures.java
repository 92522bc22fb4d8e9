package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.BodyShell;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Six spells for the overlord figures, with the state and server hooks that
 * keep them running.
 */
public final class OverlordFigures {

    private OverlordFigures() {}

    /** Registers each figure's effect. */
    public static void install() {
        // Calling install first initialises the class, so the six spells are registered by their
        // field initialisers before their effects are bound here.
        SpellEffects.register(LONG_CRY, new Effects.LongCry());
        SpellEffects.register(UNQUENCHED, new Effects.Unquenched());
        SpellEffects.register(LONG_SECOND, new Effects.LongSecond());
        SpellEffects.register(PALISADE, new Effects.Palisade());
        SpellEffects.register(BLANK_PAGE, new Effects.BlankPage());
        SpellEffects.register(LEVY, new Effects.Levy());
    }

    // ---------------------------------------------------------------------- The Long Cry
    /** Scatter every mob within sixteen blocks of the caster. */
    public static final Spell LONG_CRY =
            ModSpells.register("long_cry",
                    ModGlyphs.BEARING_ZONE,
                    ModGlyphs.VERB_MOVE,
                    List.of(ModGlyphs.TEMPER_EXTEND),
                    List.of(Stroke.circle(-0.72f, 0f, 0.18f),
                            Stroke.arc(-0.72f, 0f, 0.4f, -70f, 140f),
                            Stroke.arc(-0.72f, 0f, 0.68f, -70f, 140f),
                            Stroke.arc(-0.72f, 0f, 0.96f, -70f, 140f)));

    private static final double CRY_RADIUS = 16.0;
    /** VFX id for the rings drawn around the caster. */
    private static final String LONG_CRY_RINGS = "long_cry_rings";
    /** Ten seconds of running. */
    private static final int CRY_TICKS = 200;
    /** How far each routed mob is sent to run. */
    private static final double CRY_DISTANCE = 14.0;
    /** Navigation speed for the run. */
    private static final double CRY_PACE = 1.35;

    /** Each routed mob, with the caster it runs from and when it stops running. */
    private record Routed(UUID from, long until) {}

    private static final Map<UUID, Routed> routed = new HashMap<>();

    // ------------------------------------------------------------------------ Unquenched
    /** Sets the nearest touched thing alight; when it dies, the fire jumps on. */
    public static final Spell UNQUENCHED =
            ModSpells.register("unquenched",
                    ModGlyphs.BEARING_TOUCH,
                    ModGlyphs.VERB_KINDLE,
                    List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND),
                    List.of(Stroke.arc(0f, 0.15f, 0.7f, 20f, 140f),
                            Stroke.polyline(-0.62f, 0.25f, -0.45f, -0.2f, -0.28f, 0.25f),
                            Stroke.polyline(-0.22f, 0.25f, 0f, -0.45f, 0.22f, 0.25f),
                            Stroke.polyline(0.28f, 0.25f, 0.45f, -0.2f, 0.62f, 0.25f),
                            Stroke.polyline(-0.16f, -0.55f, 0f, -0.92f, 0.16f, -0.55f)));

    /** Ten seconds of burning. */
    private static final int UNQUENCHED_TICKS = 200;
    /** Ticks between bites. */
    private static final int UNQUENCHED_INTERVAL = 20;
    /** The first bite, and how much each following bite adds to it. */
    private static final float UNQUENCHED_BITE = 0.9f;
    private static final float UNQUENCHED_RISE = 0.12f;
    /** The most a single bite can do. */
    private static final float UNQUENCHED_CEILING = 1.8f;

    /** How far the fire looks for a new host when its host dies. */
    private static final double UNQUENCHED_JUMP = 8.0;

    private static final double UNQUENCHED_FLAME = 1.1;
    private static final double UNQUENCHED_FLAME_RISE = 0.14;

    private static final int UNQUENCHED_FLAME_TICKS = 18;

    /** A burning host: who lit it, when it goes out, when it next bites, and how many bites so far. */
    private record Flame(UUID lit, long until, long nextBite, int bites) {}

    private static final Map<UUID, Flame> burning = new HashMap<>();

    // ----------------------------------------------------------------------- The Long Second
    /**
     * Hold every non-player body in the zone exactly where it stands for five
     * seconds, banking the damage it takes until it is let go.
     */
    public static final Spell LONG_SECOND =
            ModSpells.register("long_second",
                    ModGlyphs.BEARING_ZONE,
                    ModGlyphs.VERB_BIND,
                    List.of(ModGlyphs.TEMPER_AMPLIFY),
                    List.of(Stroke.polyline(-0.7f, -0.85f, 0.7f, -0.85f),
                            Stroke.polyline(-0.7f, 0.85f, 0.7f, 0.85f),
                            Stroke.polyline(-0.62f, -0.8f, -0.08f, -0.06f),
                            Stroke.polyline(0.62f, -0.8f, 0.08f, -0.06f),
                            Stroke.polyline(-0.62f, 0.8f, -0.08f, 0.06f),
                            Stroke.polyline(0.62f, 0.8f, 0.08f, 0.06f),
                            Stroke.circle(0f, 0f, 0.11f)));

    private static final double SECOND_RADIUS = 7.0;
    /** Five seconds held. */
    private static final int SECOND_TICKS = 100;

    /** Blows kept separately per held body; later ones fold into the last. */
    private static final int SECOND_LEDGER = 64;

    /** Ticks between re-declaring the hold's standing visuals. */
    private static final int SECOND_PULSE = 16;

    /** Ticks between redrawing the shell on a held body. */
    private static final int SECOND_MARK = 20;

    /** Tag on a held body, so one loaded from disk can be let go. */
    static final String SECOND_TAG = "inkwright_long_second";

    /** One cast of the Long Second: where, by whom, until when, and what it has banked. */
    private static final class Second {
        private final ResourceKey<Level> dimension;
        private final Vec3 at;
        private final UUID caster;
        private final long until;
        private int blows;
        private float owed;

        private Second(ResourceKey<Level> dimension, Vec3 at, UUID caster, long until) {
            this.dimension = dimension;
            this.at = at;
            this.caster = caster;
            this.until = until;
        }
    }

    private static final List<Second> seconds = new ArrayList<>();

    // ------------------------------------------------------------------------------- Palisade
    /** A short wall raised across the caster's line of sight for thirty seconds. */
    public static final Spell PALISADE =
            ModSpells.register("palisade",
                    ModGlyphs.BEARING_RAY,
                    ModGlyphs.VERB_WARD,
                    List.of(ModGlyphs.TEMPER_EXTEND),
                    List.of(Stroke.polyline(-0.9f, 0.78f, 0.9f, 0.78f),
                            Stroke.polyline(-0.58f, 0.72f, -0.58f, -0.32f, -0.44f, -0.56f),
                            Stroke.polyline(0.02f, 0.72f, 0.02f, -0.62f, 0.16f, -0.88f),
                            Stroke.polyline(0.62f, 0.72f, 0.62f, -0.12f, 0.76f, -0.36f)));

    /** How far ahead the wall is raised. */
    private static final double PALISADE_REACH = 9.0;

    /** Columns on each side of the centre: five across. */
    private static final int PALISADE_HALF_WIDTH = 2;

    private static final int PALISADE_HEIGHT = 3;

    /** Thirty seconds. */
    private static final int PALISADE_TICKS = 600;

    /** A raised wall: its blocks, and when it comes down. */
    private record Wall(ResourceKey<Level> dimension, List<BlockPos> blocks, long until) {}

    private static final List<Wall> walls = new ArrayList<>();

    // ----------------------------------------------------------------------- The Blank Page
    /**
     * Turn invisible, and make the mobs near you forget you as a target, for
     * twenty seconds or until you strike or are struck.
     */
    public static final Spell BLANK_PAGE =
            ModSpells.register("blank_page",
                    ModGlyphs.BEARING_SELF,
                    ModGlyphs.VERB_WARD,
                    List.of(ModGlyphs.TEMPER_EXTEND),
                    List.of(Stroke.circle(0f, 0f, 0.94f),
                            Stroke.circle(0f, 0f, 0.56f)));

    /** Twenty seconds. */
    private static final int BLANK_TICKS = 400;

    private static final double BLANK_REACH = 24.0;

    /** Each unread caster, and when the page is read again. */
    private static final Map<UUID, Long> unread = new HashMap<>();

    // -------------------------------------------------------------------------- The Overlord's Levy
    /** Raise skeletons to fight for you. */
    public static final Spell LEVY =
            ModSpells.register("levy",
                    ModGlyphs.BEARING_SELF,
                    ModGlyphs.VERB_MEND,
                    List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND),
                    List.of(Stroke.circle(-0.62f, -0.42f, 0.2f),
                            Stroke.circle(0f, -0.6f, 0.2f),
                            Stroke.circle(0.62f, -0.42f, 0.2f),
                            Stroke.polyline(-0.62f, -0.22f, -0.62f, 0.62f),
                            Stroke.polyline(0f, -0.4f, 0f, 0.8f),
                            Stroke.polyline(0.62f, -0.22f, 0.62f, 0.62f)));

    /** Three skeletons. */
    private static final int LEVY_COUNT = 3;

    /** Twenty five seconds on their feet. */
    private static final int LEVY_TICKS = 500;

    /** How long the rising effect stands. */
    private static final int LEVY_RISE = 40;
    private static final double LEVY_SPREAD = 2.2;

    /** Ticks between re-declaring the binding outline. */
    private static final long LEVY_BEAT = 20L;

    private static final double LEVY_WATCH = 16.0;

    /** Tag on a raised skeleton, so one loaded without a tracked levy can be dropped. */
    private static final String LEVY_TAG = "inkwright_levy";
    private static final Map<UUID, Long> levied = new HashMap<>();

    // -------------------------------------------------------------------------------- effects
    private static final class Effects {

        /** Scatter every mob in range, and report how many ran. */
        private static final class LongCry implements SpellEffects.Effect {

            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                long now = level.m_46467_();
                Vec3 from = wright.m_20182_();
                int put = 0;

                // The box is a cube of side 32 around the caster. The filter trims it to the 16
                // block sphere by comparing squared distances against 256.
                for (Mob mob : level.m_6443_(
                        Mob.class,
                        new AABB(from, from).m_82400_(CRY_RADIUS),
                        m -> m.m_20238_(from) <= CRY_RADIUS * CRY_RADIUS)) {
                    // put replaces an earlier routing, so a second cry re-routes the mob from the
                    // newest caster and restarts its ten seconds.
                    routed.put(mob.m_20148_(), new Routed(wright.m_20148_(), now + CRY_TICKS));
                    mob.m_6710_(null);
                    mob.m_7292_(new MobEffectInstance(
                            MobEffects.f_19596_,
                            CRY_TICKS, 1, false, false, true));
                    mob.m_7292_(new MobEffectInstance(
                            MobEffects.f_19613_,
                            CRY_TICKS, 0, false, true, true));
                    sendRunning(level, mob, from);
                    put++;
                }

                Sfx.burst(level, from.m_82520_(0, 1.2, 0), CRY_RADIUS, 0xFFE8D9C0);
                level.m_5594_(null, wright.m_20183_(),
                        SoundEvents.f_215769_,
                        SoundSource.PLAYERS, 2.2f, 1.5f);
                Sfx.vfx(level, LONG_CRY_RINGS,
                        from.m_82520_(0, 1.2, 0), wright.m_20154_());
                Vec3 mouth = wright.m_146892_().m_82492_(0, 0.15, 0);
                Sfx.arc(level, mouth, mouth.m_82549_(wright.m_20154_().m_82490_(CRY_RADIUS)),
                        0xFFE8D9C0, 44, Sfx.Voice.SILENT);

                if (put > 0) {
                    wright.m_5661_(Component.m_237110_(
                            "message.inkwright.long_cry.scattered", put), true);
                }
            }
        }

        /** Light the living target nearest the caster's eyes. */
        private static final class Unquenched implements SpellEffects.Effect {

            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }

                LivingEntity host = null;
                double closest = Double.MAX_VALUE;
                for (Entity target : targets) {
                    // The caster is never chosen, but other players can be.
                    if (target instanceof LivingEntity living && living != wright) {
                        // Nearness is the squared distance to the caster's eye point.
                        double gap = living.m_20238_(wright.m_146892_());
                        if (gap < closest) {
                            closest = gap;
                            host = living;
                        }
                    }
                }

                if (host == null) {
                    wright.m_5661_(Component.m_264568_(
                            "message.inkwright.unquenched.nothing",
                            "Nothing under your hand to light."), true);
                    return;
                }

                light(level, host, wright.m_20148_(), UNQUENCHED_TICKS);

                wright.m_5661_(Component.m_237110_(
                        "message.inkwright.unquenched.lit", host.m_5446_()), true);
            }
        }

        /** Open a Long Second at the placed spot and hold what is inside it. */
        private static final class LongSecond implements SpellEffects.Effect {

            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                Second second = new Second(level.m_46472_(), at, wright.m_20148_(),
                        level.m_46467_() + SECOND_TICKS);
                // Added before the sweep, so the tick hook keeps this second too. The count sweep
                // returns includes caught projectiles as well as bodies.
                seconds.add(second);
                open(level, second);
                int held = sweep(level, second);
                wright.m_5661_(Component.m_237110_(
                        "message.inkwright.long_second.held", held), true);
            }
        }

        /** Raise a wall ahead of the caster. */
        private static final class Palisade implements SpellEffects.Effect {

            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                raise(level, wright);
                Sfx.fracture(level, wright.m_20182_(), 2.0, 0xFF9B7A4A);
            }
        }

        /** Go unread for twenty seconds. */
        private static final class BlankPage implements SpellEffects.Effect {

            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                // put restarts the twenty seconds if the caster is already unread.
                unread.put(wright.m_20148_(), level.m_46467_() + BLANK_TICKS);
                wright.m_7292_(new MobEffectInstance(
                        MobEffects.f_19609_,
                        BLANK_TICKS, 0, false, false, true));
                // Mobs already targeting the caster drop it now, and keepUnread repeats this every
                // tick until the page ends.
                forget(level, wright);
                Sfx.burst(level, wright.m_20182_().m_82520_(0, 1.0, 0), 0.9, 0xFFF4F0E6);
                level.m_5594_(null, wright.m_20183_(),
                        SoundEvents.f_11713_,
                        SoundSource.PLAYERS, 0.6f, 0.6f);
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.blank_page.unread"), false);
            }
        }

        /** Three raised dead, for twenty five seconds. */
        private static final class Levy implements SpellEffects.Effect {

            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (!(caster instanceof ServerPlayer wright)) {
                    return;
                }
                int raised = raiseLevy(level, wright);
                if (raised > 0) {
                    wright.m_5661_(Component.m_237110_(
                            "message.inkwright.levy.raised", raised), true);
                } else {
                    wright.m_5661_(
                            Component.m_237115_("message.inkwright.levy.no_room"), true);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------ long cry
    /** Send a mob running directly away from a point, across flat ground. */
    private static void sendRunning(ServerLevel level, Mob mob, Vec3 from) {
        Vec3 away = mob.m_20182_().m_82546_(from);
        if (away.m_82556_() < 1.0e-4) {
            // Standing on the point: pick a random direction.
            away = new Vec3(mob.m_217043_().m_188500_() - 0.5, 0, mob.m_217043_().m_188500_() - 0.5);
        }
        // The direction is flattened to x and z, so a mob above or below the point still runs
        // along the ground. If nothing horizontal is left, the mob is not sent.
        away = new Vec3(away.f_82479_, 0, away.f_82481_);
        if (away.m_82556_() < 1.0e-4) {
            return;
        }
        // Example: a mob 5 blocks east of the point is sent toward a spot 14 further east, 19 from
        // the point.
        Vec3 to = mob.m_20182_().m_82549_(away.m_82541_().m_82490_(CRY_DISTANCE));
        // The height comes from the heightmap at the target column, with x and z cast to int.
        mob.m_21573_().m_26519_(to.f_82479_, level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) to.f_82479_, (int) to.f_82481_), to.f_82481_, CRY_PACE);
    }

    // --------------------------------------------------------------------------- unquenched
    /** Set a host alight for the given ticks and start tracking its bites. */
    private static void light(ServerLevel level, LivingEntity host, UUID lit, int ticks) {
        long now = level.m_46467_();

        // put replaces any flame already on this host, so lighting it again restarts both the
        // timer and the bite count.
        burning.put(host.m_20148_(), new Flame(lit, now + ticks, now + UNQUENCHED_INTERVAL, 0));
        host.m_7311_(ticks);

        try (Sfx.As as = Sfx.as(UNQUENCHED)) {
            Sfx.shell(level, host, BodyShell.Mode.BURN,
                    tint(UNQUENCHED), ticks);
        }
        burn(level, host, 0);
    }

    /** The flame a host burns with: larger with every bite it has taken. */
    private static double flameSize(int step) {
        // Step 0 is 1.1, and each bite adds 0.14. The ninth bite, step 9, draws 2.36.
        return UNQUENCHED_FLAME + UNQUENCHED_FLAME_RISE * step;
    }

    private static void burn(ServerLevel level, LivingEntity host, int step) {
        try (Sfx.As as = Sfx.as(UNQUENCHED)) {
            Sfx.flame(level, host.m_20182_().m_82520_(0, host.m_20206_() * 0.55, 0),
                    flameSize(step), tint(UNQUENCHED), UNQUENCHED_FLAME_TICKS, Sfx.Voice.SPEAK);
        }
    }

    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    /**
     * When a burning host dies, hand its remaining time to the nearest living
     * non-player that is not already burning.
     */
    private static void jump(ServerLevel level, LivingEntity dead, Flame flame) {
        long now = level.m_46467_();
        int left = (int) (flame.until() - now);
        // With 20 ticks or fewer left, the next host would go out before its first bite. Example:
        // a 200 tick flame whose host dies 150 ticks in gives the next host 50 ticks, and it bites
        // twice, at 20 and 40.
        if (left <= UNQUENCHED_INTERVAL) {
            return; // not enough of it left to hand on
        }

        LivingEntity next = null;
        double closest = Double.MAX_VALUE;
        for (LivingEntity found : level.m_45976_(LivingEntity.class,
                dead.m_20191_().m_82400_(UNQUENCHED_JUMP))) {
            // Players are never chosen here, though the first light may fall on one. A host
            // already burning is skipped, so its own timer is not overwritten.
            if (found == dead || found instanceof Player || !found.m_6084_() || burning.containsKey(found.m_20148_())) {
                continue;
            }
            double gap = found.m_20238_(dead.m_20182_());
            if (gap < closest) {
                closest = gap;
                next = found;
            }
        }
        if (next == null) {
            return;
        }

        // light restarts the bites at 0.9 and the flame size at step 0 on the new host, and keeps
        // the original lighter's id.
        light(level, next, flame.lit(), left);

        try (Sfx.As as = Sfx.as(UNQUENCHED)) {
            Sfx.flame(level, dead.m_20182_().m_82520_(0, 0.6, 0), 0.9, tint(UNQUENCHED),
                    UNQUENCHED_FLAME_TICKS - 6);
        }
    }

    // ------------------------------------------------------------------------ the long second
    private static int secondTint() {
        return LONG_SECOND.verb().colour();
    }

    private static void open(ServerLevel level, Second second) {
        int colour = secondTint();
        MagicCircleEntity mark = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        mark.m_7678_(second.at.f_82479_, second.at.f_82480_ + 0.05, second.at.f_82481_, 0f, 0f);
        mark.setDiagram(LONG_SECOND.toDiagram(List.of()));
        mark.setSpellId(LONG_SECOND.id().toString());
        mark.setScale(6.65f);
        mark.setColorARGB(colour);
        mark.setLifetime(SECOND_TICKS);
        mark.setSpin(0f);
        level.m_7967_(mark);

        Sfx.shockwave(level, second.at, SECOND_RADIUS, colour);
        Sfx.haze(level, second.at.m_82520_(0, 1.8, 0), SECOND_RADIUS * 0.8, colour, SECOND_TICKS);
        int key = secondKey(second);
        int life = Sfx.standingLife(SECOND_PULSE, level.m_46467_(), second.until);
        try (Sfx.As as = Sfx.as(LONG_SECOND, key, life)) {
            Sfx.screen(level, second.at, Screen.Grade.STILL,
                    SECOND_RADIUS, colour, life);
        }
        Sfx.shake(level, second.at, 2.0f, SECOND_RADIUS * 2, 6);
        level.m_5594_(null, BlockPos.m_274446_(second.at),
                SoundEvents.f_11700_,
                SoundSource.PLAYERS, 1.6f, 0.5f);
        level.m_5594_(null, BlockPos.m_274446_(second.at),
                SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    /** Re-declare the standing visuals of a hold that is still going. */
    private static void pulse(ServerLevel level, Second second) {
        int key = secondKey(second);
        int life = Sfx.standingLife(SECOND_PULSE, level.m_46467_(), second.until);
        try (Sfx.As as = Sfx.as(LONG_SECOND, key, life)) {
            Sfx.shockwave(level, second.at, SECOND_RADIUS, secondTint());
            Sfx.screen(level, second.at, Screen.Grade.STILL,
                    SECOND_RADIUS, secondTint(), life);
        }
    }

    private static void close(ServerLevel level, Second second) {
        int colour = secondTint();
        Sfx.unstand(level, second.at, LONG_SECOND, secondKey(second), SECOND_RADIUS);
        try (Sfx.As as = Sfx.as(LONG_SECOND)) {
            Sfx.shockwave(level, second.at, SECOND_RADIUS, colour);
            Sfx.fracture(level, second.at, SECOND_RADIUS * 0.7, colour);
            Sfx.shake(level, second.at, 5.0f, SECOND_RADIUS * 3, 10);
            Sfx.impact(level, second.at, Screen.Impact.SNAP,
                    SECOND_RADIUS * 3, colour);
        }
        level.m_5594_(null, BlockPos.m_274446_(second.at),
                SoundEvents.f_11700_,
                SoundSource.PLAYERS, 1.6f, 1.9f);

        Player wright = level.m_46003_(second.caster);
        // The paid message appears only if something was banked, and owed is rounded to a whole
        // number.
        if (wright != null && second.blows > 0) {
            wright.m_5661_(Component.m_237110_(
                    "message.inkwright.long_second.paid", second.blows,
                    Math.round(second.owed)), true);
        }
    }

    /** Stop what is inside, and collect every projectile already in the air. */
    private static int sweep(ServerLevel level, Second second) {
        AABB box = new AABB(second.at, second.at).m_82400_(SECOND_RADIUS);
        double reach = SECOND_RADIUS * SECOND_RADIUS;
        int took = 0;

        for (Entity found : level.m_6249_((Entity) null, box,
                e -> e.m_20238_(second.at) <= reach)) {
            if (found instanceof Player) {
                continue; // players are never held
            }
            if (found instanceof LivingEntity living) {
                // A body already held by another second stays with that one and is not counted
                // again.
                if (!stopped.containsKey(living.m_20148_())) {
                    take(level, living, second);
                    took++;
                }
            } else if (found instanceof Projectile shot) {
                if (!arrested.containsKey(shot.m_20148_())) {
                    // Motion and gravity are saved before being zeroed and switched off, so the
                    // end of the hold can restore them.
                    arrested.put(shot.m_20148_(), new Arrested(
                            second.until, shot.m_20182_(), shot.m_20184_(), !shot.m_20068_()));
                    shot.m_20242_(true);
                    shot.m_20256_(Vec3.f_82478_);
                    took++;
                }
            }
        }
        return took;
    }

    private static void take(ServerLevel level, LivingEntity living, Second second) {
        Stopped held = new Stopped(second, living);
        stopped.put(living.m_20148_(), held);
        // marked starts at now, so the first redraw comes twenty ticks after the shell drawn
        // below.
        held.marked = level.m_46467_();
        // The tag lets onJoin let go of a body whose hold was lost with the maps.
        living.m_20049_(SECOND_TAG);
        // pin must come after Stopped has captured the pose and gravity.
        pin(living, held);
        wrap(level, living, held);
    }

    /** Let go of a body and give it back its gravity. */
    private static void letGo(LivingEntity living, Stopped held) {
        living.m_20137_(SECOND_TAG);
        living.m_20242_(!held.hadGravity);
        if (living instanceof Mob mob) {
            Stillness.release(mob);
        }
    }

    private static int secondKey(Second second) {
        return Sfx.standingKey(second.dimension, second.at, second.caster, second.until);
    }

    /** A standing key per held body inside a second, so each gets its own shell. */
    private static int wrapKey(Stopped held, UUID body) {
        return Sfx.standingKey(secondKey(held.second), body);
    }

    /** Lift the shell off one held body; the second keeps holding the rest. */
    private static void unwrap(ServerLevel level, Stopped held, UUID body) {
        Sfx.unstand(level, held.at, LONG_SECOND, wrapKey(held, body), SECOND_RADIUS);
    }

    /** Draw the haze and shell around a held body, tied to its second. */
    private static void wrap(ServerLevel level, LivingEntity living, Stopped held) {
        int key = wrapKey(held, living.m_20148_());
        int life = Sfx.standingLife(SECOND_MARK, level.m_46467_(), held.second.until);
        try (Sfx.As as = Sfx.as(LONG_SECOND, key, life)) {
            Sfx.haze(level, living.m_20182_().m_82520_(0, living.m_20206_() * 0.55, 0),
                    living.m_20205_() + 0.6, secondTint(), SECOND_MARK + 6);
            Sfx.shell(level, living,
                    BodyShell.Mode.GRID, secondTint(), SECOND_MARK + 6);
        }
    }

    /** Pin a body where it was taken, facing as it faced. */
    private static void pin(LivingEntity living, Stopped held) {
        living.m_20256_(Vec3.f_82478_);
        living.f_19812_ = false;
        living.m_20242_(true);
        living.f_19789_ = 0f;
        // Reset to the taken spot every tick with motion zeroed, so any movement between ticks is
        // undone.
        living.m_6034_(held.at.f_82479_, held.at.f_82480_, held.at.f_82481_);
        living.m_146922_(held.yRot);
        living.m_146926_(held.xRot);
        living.f_19859_ = held.yRot;
        living.f_19860_ = held.xRot;
        // Body and head are held too, not just the facing.
        living.f_20883_ = held.yBodyRot;
        living.f_20884_ = held.yBodyRot;
        living.f_20885_ = held.yHeadRot;
        living.f_20886_ = held.yHeadRot;
        living.f_19802_ = 0;
        if (living instanceof Mob mob) {
            Stillness.still(mob);
        }
    }

    /** Draw a blow being banked, and tell the caster the running total. */
    private static void banked(ServerLevel level, LivingEntity victim, Stopped held, Vec3 from, float amount) {
        int colour = secondTint();
        Vec3 chest = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.6, 0);
        // From the blow's source, or from behind when it has none.
        Vec3 facing = from == null ? victim.m_20154_().m_82490_(-1) : chest.m_82546_(from);
        facing = facing.m_82556_() < 1.0e-6 ? Sfx.UP : facing.m_82541_();
        try (Sfx.As as = Sfx.as(LONG_SECOND)) {
            // Size is 0.5 plus 0.08 per point of damage, capped at 2.1 from 20 damage on.
            Sfx.fracture(level, chest, facing, 0.5 + Math.min(1.6, amount * 0.08), colour);
            // The slash angle turns 47 degrees per banked entry, modulo 180: 47, 94, 141, then 8.
            // With a full ledger it stays at 128.
            Sfx.slash(level, chest, facing, (held.owed.size() * 47) % 180, 1.7, colour);
        }
        level.m_5594_(null, victim.m_20183_(),
                SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.7f, 1.7f);

        Player wright = level.m_46003_(held.second.caster);
        if (wright != null) {
            wright.m_5661_(Component.m_237110_("message.inkwright.long_second.owed",
                    held.second.blows, Math.round(held.second.owed)), true);
        }
    }

    // --------------------------------------------------------------------------- palisade
    /** Raise the wall where the caster is looking, and remember it so it can be taken down. */
    private static void raise(ServerLevel level, ServerPlayer wright) {
        Vec3 centre = Casting.rayEnd(level, wright, PALISADE_REACH);
        Vec3 look = wright.m_20154_();

        // The wall is across the way you are facing, not along it.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves no horizontal part. Falling back to (0,0,1) spreads
        // the columns along x.
        flat = flat.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
        // across is flat turned a quarter turn about the vertical. Facing (1,0,0) gives (0,0,1),
        // so the five columns spread along z at offsets -2 to 2 from the centre.
        Vec3 across = new Vec3(-flat.f_82481_, 0, flat.f_82479_);

        List<BlockPos> placed = new ArrayList<>();
        for (int i = -PALISADE_HALF_WIDTH; i <= PALISADE_HALF_WIDTH; i++) {
            Vec3 column = centre.m_82549_(across.m_82490_(i));

            // Each column finds its own footing, so the wall follows uneven ground.
            BlockPos foot = footing(level, BlockPos.m_274446_(column));
            if (foot == null) {
                continue;
            }

            // Up to three blocks are stacked from the footing. An occupied spot is skipped, and
            // the spots above it are still tried.
            for (int h = 0; h < PALISADE_HEIGHT; h++) {
                BlockPos pos = foot.m_6630_(h);
                BlockState state = level.m_8055_(pos);
                // Only fill replaceable spots that hold no block entity.
                if (!state.m_247087_() || state.m_155947_()) {
                    continue;
                }
                level.m_46597_(pos, Blocks.f_50453_.m_49966_());
                // Only blocks actually placed are recorded, so dismantle never removes a block the
                // wall did not set.
                placed.add(pos);
            }
        }

        // With nothing placed, no wall is tracked and no sound plays. A partial wall is still
        // kept.
        if (placed.isEmpty()) {
            wright.m_5661_(
                    Component.m_237115_("message.inkwright.palisade.no_ground"), true);
            return;
        }

        walls.add(new Wall(level.m_46472_(), placed, level.m_46467_() + PALISADE_TICKS));
        level.m_5594_(null, BlockPos.m_274446_(centre),
                SoundEvents.f_11711_,
                SoundSource.PLAYERS, 1.4f, 0.7f);
        wright.m_5661_(Component.m_237110_(
                "message.inkwright.palisade.raised", placed.size()), true);
    }

    /**
     * The spot a column can stand on: searched from the aimed block down by up
     * to three, then up by up to three.
     */
    private static BlockPos footing(ServerLevel level, BlockPos aimed) {
        // Searching down first means ground at or below the aim wins over a ledge above it. Seven
        // heights are tried in all.
        for (int drop = 0; drop <= 3; drop++) {
            BlockPos pos = aimed.m_6625_(drop);
            if (level.m_8055_(pos).m_247087_()
                    && !level.m_8055_(pos.m_7495_()).m_247087_()) {
                return pos; // open space over something solid
            }
        }
        for (int rise = 1; rise <= 3; rise++) {
            BlockPos pos = aimed.m_6630_(rise);
            if (level.m_8055_(pos).m_247087_()
                    && !level.m_8055_(pos.m_7495_()).m_247087_()) {
                return pos;
            }
        }
        return null;
    }

    /** Take the wall down: only the placed blocks that are still the wall's block. */
    private static void dismantle(ServerLevel level, Wall wall) {
        for (BlockPos pos : wall.blocks()) {
            // A placed block that has since been replaced by something else is left alone.
            if (level.m_8055_(pos).m_60713_(Blocks.f_50453_)) {
                level.m_7471_(pos, false);
                Sfx.vfx(level, "bone_dust",
                        Vec3.m_82512_(pos),
                        new Vec3(0, 1, 0), 1.0f);
            }
        }
    }

    // -------------------------------------------------------------------------- the blank page
    /** Make every nearby mob that targets the caster drop the target. */
    private static void forget(ServerLevel level, ServerPlayer wright) {
        // The search box is a cube reaching 24 blocks each way, not a sphere.
        for (Mob mob : level.m_45976_(Mob.class, wright.m_20191_().m_82400_(BLANK_REACH))) {
            if (mob.m_5448_() == wright) {
                mob.m_6710_(null);
            }
        }
    }

    /** The page is read again: lift the invisibility and tell the caster. */
    private static void reveal(ServerLevel level, Player wright) {
        // Removing first means reveal acts once, even when onHurt calls it for both victim and
        // striker, or keepUnread calls it in the same tick.
        if (unread.remove(wright.m_20148_()) == null) {
            return;
        }
        wright.m_21195_(MobEffects.f_19609_);
        if (wright instanceof ServerPlayer seen) {
            seen.m_5661_(
                    Component.m_237115_("message.inkwright.blank_page.read"), false);
        }
        level.m_5594_(null, wright.m_20183_(),
                SoundEvents.f_11713_,
                SoundSource.PLAYERS, 0.7f, 1.3f);
    }

    // --------------------------------------------------------------------------------- levy
    /** Raise three skeletons on a ring around you, facing as you face. */
    private static int raiseLevy(ServerLevel level, ServerPlayer wright) {
        int raised = 0;
        for (int i = 0; i < LEVY_COUNT; i++) {
            // The angles are yaw + 40, 160 and 280 degrees. With yaw 0, the first lands at x -
            // 1.41, z + 1.69, 2.2 from the caster.
            double angle = Math.toRadians(wright.m_146908_() + 120.0 * i + 40.0);
            double x = wright.m_20185_() - Math.sin(angle) * LEVY_SPREAD;
            double z = wright.m_20189_() + Math.cos(angle) * LEVY_SPREAD;
            // Searched from the caster's own height at that spot. A skeleton with no stand is
            // skipped, so fewer than three may rise.
            BlockPos stand = standing(level, BlockPos.m_274561_(x, wright.m_20186_(), z));
            if (stand == null) {
                continue;
            }

            Skeleton body = EntityType.f_20524_.m_20615_(level);
            if (body == null) {
                continue;
            }
            body.m_7678_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, wright.m_146908_(), 0f);
            body.m_6518_(level, level.m_6436_(stand),
                    MobSpawnType.MOB_SUMMONED, null, null);
            body.m_21530_();
            body.m_20049_(LEVY_TAG);
            // until is 500 ticks after now, and keepStanding lays the skeleton down then.
            levied.put(body.m_20148_(), level.m_46467_() + LEVY_TICKS);
            level.m_7967_(body);

            Outline.onBody(level, LEVY, body, Outline.Style.BOUND, LEVY_TICKS);
            try (Sfx.As as = Sfx.as(LEVY, Sfx.standingKey(body.m_20148_()) | 1, LEVY_RISE)) {
                Sfx.fracture(level, body.m_20182_(), LEVY_SPREAD * 0.5, LEVY.verb().colour());
            }
            raised++;
        }

        if (raised > 0) {
            level.m_5594_(null, wright.m_20183_(),
                    SoundEvents.f_12404_,
                    SoundSource.PLAYERS, 1.2f, 0.6f);
        }
        return raised;
    }

    /** Two clear blocks over solid ground, searching from two above down to three below. */
    private static BlockPos standing(ServerLevel level, BlockPos near) {
        // Searching top down, the highest fit among six heights wins. The spot and the one above
        // it must be replaceable, and the one below must not be.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos pos = near.m_6630_(dy);
            if (level.m_8055_(pos).m_247087_()
                    && level.m_8055_(pos.m_7494_()).m_247087_()
                    && !level.m_8055_(pos.m_7495_()).m_247087_()) {
                return pos;
            }
        }
        return null;
    }

    /** Lay a raised body down, audibly. */
    private static void dismiss(ServerLevel level, Entity body) {
        level.m_5594_(null, body.m_20183_(),
                SoundEvents.f_12404_,
                SoundSource.NEUTRAL, 0.8f, 1.2f);
        body.m_146870_();
    }

    // ------------------------------------------------------------------------- events and ticks
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class OverlordHooks {

        private OverlordHooks() {}

        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // Only the END phase, so each step runs once per server tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }

            // Each level runs all five steps in turn, and walls are handled once after every
            // level.
            for (ServerLevel level : event.getServer().m_129785_()) {
                keepRunning(level);
                keepBurning(level);
                holdTheSecond(level);
                keepUnread(level);
                keepStanding(level);
            }

            takeDownWalls(event);
        }

        /** Keep each routed mob running away from whoever routed it, until the cry expires. */
        private static void keepRunning(ServerLevel level) {
            if (routed.isEmpty()) {
                return;
            }
            long now = level.m_46467_();
            Iterator<Map.Entry<UUID, Routed>> running = routed.entrySet().iterator();
            while (running.hasNext()) {
                Map.Entry<UUID, Routed> entry = running.next();
                // Expiry uses this level's clock, so the first level visited after the expiry time
                // drops the entry.
                if (now >= entry.getValue().until()) {
                    running.remove();
                    continue;
                }
                Entity found = level.m_8791_(entry.getKey());
                if (!(found instanceof Mob mob)) {
                    if (found == null) {
                        continue; // not in this level
                    }
                    // Found but not a Mob, so it stops being tracked.
                    running.remove();
                    continue;
                }
                Entity from = level.m_8791_(entry.getValue().from());
                // Only a target equal to the routing caster is dropped; the mob may still turn on
                // others.
                if (mob.m_5448_() != null && mob.m_5448_() == from) {
                    mob.m_6710_(null);
                }
                // Once its path is done, send it farther away.
                if (mob.m_21573_().m_26571_() && from != null) {
                    // With from null, meaning the caster is not in this level, a mob whose path is
                    // done simply stays where it is.
                    sendRunning(level, mob, from.m_20182_());
                }
            }
        }

        /** Keep each host burning, and bite once per interval with growing strength. */
        private static void keepBurning(ServerLevel level) {
            if (burning.isEmpty()) {
                return;
            }
            long now = level.m_46467_();
            Map<UUID, Flame> rewritten = new HashMap<>();
            List<Runnable> bites = new ArrayList<>();
            Iterator<Map.Entry<UUID, Flame>> alight = burning.entrySet().iterator();
            while (alight.hasNext()) {
                Map.Entry<UUID, Flame> entry = alight.next();
                Flame flame = entry.getValue();
                Entity found = level.m_8791_(entry.getKey());

                // Expiry is checked before the lookup result, so a flame whose host is in another
                // level or unloaded is still dropped once its time is up.
                if (now >= flame.until()) {
                    alight.remove();
                    if (found != null) {
                        found.m_20095_();
                    }
                    continue;
                }
                if (!(found instanceof LivingEntity host)) {
                    continue;
                }
                // A host that fails this check is dropped without a jump. Only onDeath hands the
                // fire on.
                if (!host.m_6084_()) {
                    alight.remove();
                    host.m_20095_();
                    continue;
                }

                // Renewed with 40 every tick while the flame lasts, the same call light makes with
                // the full time. It is cleared when the flame expires or the host fails the check
                // above.
                host.m_7311_(40);

                if (now < flame.nextBite()) {
                    continue;
                }
                // Bite k, counting from 0, is min(1.8, 0.9 + 0.12k): 0.9, 1.02, up to 1.74 at k =
                // 7, then 1.8 from k = 8 on. A 200 tick flame bites at ticks 20 to 180, nine bites
                // totalling 12.36.
                float bite = Math.min(UNQUENCHED_CEILING,
                        UNQUENCHED_BITE + UNQUENCHED_RISE * flame.bites());
                int step = flame.bites() + 1;
                bites.add(() -> {
                    host.m_6469_(host.m_269291_().m_269387_(), bite);
                    burn(level, host, step);
                });
                rewritten.put(entry.getKey(),
                        new Flame(flame.lit(), flame.until(), now + UNQUENCHED_INTERVAL, flame.bites() + 1));
            }
            // Updated flames are collected and written back after the loop, rather than put while
            // the iterator is open. The bites land after that, so a death they cause can change
            // the map safely.
            burning.putAll(rewritten);
            bites.forEach(Runnable::run);
        }

        /** A burning thing that dies passes its burning on, if anything else is close enough to take it. */
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            LivingEntity dead = event.getEntity();
            if (!(dead.m_9236_() instanceof ServerLevel level)) {
                return;
            }
            // Removed before jump, so jump's already-burning check does not see the dead host's
            // own entry.
            Flame flame = burning.remove(dead.m_20148_());
            if (flame != null) {
                jump(level, dead, flame);
            }
            // A raised thing that falls is no longer tracked.
            levied.remove(dead.m_20148_());
        }

        // ------------------------------------------------------------------- long second

        /**
         * Sweep and pulse each open second in this level and close the expired ones;
         * keep held bodies pinned and caught projectiles in place, and release what
         * is due.
         */
        private static void holdTheSecond(ServerLevel level) {
            long now = level.m_46467_();

            Iterator<Second> standing = seconds.iterator();
            while (standing.hasNext()) {
                Second second = standing.next();
                // Each second is handled only by its own dimension's level, against that level's
                // clock.
                if (!second.dimension.equals(level.m_46472_())) {
                    continue;
                }
                if (now >= second.until) {
                    // close runs before the held bodies below are released, so the caster's paid
                    // message comes in the same tick as the damage, just ahead of it.
                    close(level, second);
                    standing.remove();
                    continue;
                }
                // Sweeping every tick also holds whatever enters the zone later, until this
                // second's end.
                sweep(level, second);
                // The pulse keys on the absolute tick, so the first one can fall anywhere in the
                // first sixteen ticks after open.
                if (now % SECOND_PULSE == 0) {
                    pulse(level, second);
                }
            }

            if (!stopped.isEmpty()) {
                Iterator<Map.Entry<UUID, Stopped>> frozen = stopped.entrySet().iterator();
                List<Map.Entry<UUID, Stopped>> due = new ArrayList<>();
                while (frozen.hasNext()) {
                    Map.Entry<UUID, Stopped> entry = frozen.next();
                    Stopped held = entry.getValue();
                    Entity found = level.m_8791_(entry.getKey());

                    if (found == null) {
                        // Not in this level this tick; dropped once its second has run out.
                        if (now >= held.second.until) {
                            frozen.remove();
                        }
                        continue;
                    }

                    if (now >= held.second.until || !found.m_6084_()) {
                        // Released after the loop, so the map is not changed while paying out.
                        due.add(Map.entry(entry.getKey(), held));
                        frozen.remove();
                        // Only a body let go before the end, one that failed the check above, has
                        // its own shell lifted here. At the end of the second the shells run out
                        // on the life wrap bounded by the second's end.
                        if (now < held.second.until) {
                            unwrap(level, held, entry.getKey());
                        }
                        continue;
                    }

                    if (found instanceof LivingEntity living) {
                        pin(living, held);
                        if (now - held.marked >= SECOND_MARK) {
                            held.marked = now;
                            wrap(level, living, held);
                        }
                    } else {
                        // Not a living body any more: drop the hold.
                        frozen.remove();
                        unwrap(level, held, entry.getKey());
                    }
                }
                for (Map.Entry<UUID, Stopped> entry : due) {
                    release(level, entry.getKey(), entry.getValue());
                }
            }

            if (arrested.isEmpty()) {
                return;
            }

            Iterator<Map.Entry<UUID, Arrested>> shots = arrested.entrySet().iterator();
            while (shots.hasNext()) {
                Map.Entry<UUID, Arrested> entry = shots.next();
                Arrested caught = entry.getValue();
                Entity found = level.m_8791_(entry.getKey());

                if (found == null) {
                    if (now >= caught.until()) {
                        shots.remove();
                    }
                    continue;
                }
                // Until the end, the shot is put back at its caught spot every tick with no
                // motion.
                if (now < caught.until() && found.m_6084_()) {
                    found.m_20256_(Vec3.f_82478_);
                    found.m_6034_(caught.at().f_82479_, caught.at().f_82480_, caught.at().f_82481_);
                    continue;
                }

                // The hold is over: give back gravity and motion.
                found.m_20242_(!caught.hadGravity());
                found.m_20256_(caught.motion());
                found.f_19812_ = true;
                shots.remove();
            }
        }

        /** Let a body go, and cash what it took while it could not move. */
        private static void release(ServerLevel level, UUID who, Stopped held) {
            Entity found = level.m_8791_(who);
            if (found instanceof LivingEntity living) {
                letGo(living, held);
                if (held.owed.isEmpty()) {
                    return; // it was not struck while it stood there
                }

                int colour = secondTint();
                Vec3 chest = living.m_20182_().m_82520_(0, living.m_20206_() * 0.6, 0);
                // At most eight blows are drawn.
                int drawn = Math.min(held.owed.size(), 8);
                try (Sfx.As as = Sfx.as(LONG_SECOND)) {
                    for (int i = 0; i < drawn; i++) {
                        Vec3 from = held.owed.get(i).from();
                        // Blows with no origin, or coming from the chest itself, draw nothing but
                        // still count toward the eight.
                        if (from == null) {
                            continue;
                        }
                        Vec3 facing = chest.m_82546_(from);
                        if (facing.m_82556_() < 1.0e-6) {
                            continue;
                        }
                        Sfx.arc(level, from, chest, colour);
                        // Each drawn blow's slash turns 41 degrees more, from 0 up to 287 for the
                        // eighth.
                        Sfx.slash(level, chest, facing.m_82541_(), i * 41f, 2.0, colour);
                    }
                    // Example: a total of 20 gives 3.4. The cap of 5 is reached at a total of
                    // about 33.3.
                    Sfx.fracture(level, chest, 1.0 + Math.min(4.0, held.total * 0.12), colour);
                    Sfx.shake(level, chest, 3.0f, SECOND_RADIUS * 2, 8);
                    Sfx.impact(level, chest, Screen.Impact.STRIKE,
                            SECOND_RADIUS * 2, colour);
                }
                level.m_5594_(null, living.m_20183_(),
                        SoundEvents.f_144243_,
                        SoundSource.PLAYERS, 1.4f, 0.6f);

                // Paid as real damage; marked so onHurt does not bank it again.
                paying.add(who);
                try {
                    for (Blow blow : held.owed) {
                        // Once the body fails this check, the rest of the ledger is dropped and
                        // not paid.
                        if (!living.m_6084_()) {
                            return;
                        }
                        living.f_19802_ = 0;
                        living.m_6469_(blow.source(), blow.amount());
                    }
                } finally {
                    paying.remove(who);
                }
            }
        }

        // ------------------------------------------------------------ while it is held

        /**
         * Bank blows against held bodies instead of letting them land, and end a
         * blank page when its caster strikes or is struck.
         */
        @SubscribeEvent
        public static void onHurt(LivingHurtEvent event) {
            LivingEntity victim = event.getEntity();
            if (!(victim.m_9236_() instanceof ServerLevel level)) {
                return;
            }

            Stopped held = stopped.get(victim.m_20148_());
            // A blow is banked only when the body is held, is not being paid out, and its source
            // lacks the tag checked here. A tagged source lands at once, even on a held body.
            if (held != null && !paying.contains(victim.m_20148_())
                    && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
                Vec3 from = event.getSource().m_7270_();
                held.hold(event.getSource(), event.getAmount(), from);
                // Cancelling stops the blow landing now. hold has already recorded it, and release
                // deals it later with the same source and amount.
                event.setCanceled(true);

                banked(level, victim, held, from, event.getAmount());
                return;
            }

            // Players are never held, so a struck unread player always reaches this check. A held
            // mob's blows are banked and return early, so an unread player striking it is not
            // revealed.
            if (victim instanceof Player hidden && unread.containsKey(hidden.m_20148_())) {
                reveal(level, hidden);
            }
            if (event.getSource().m_7639_() instanceof Player striker
                    && unread.containsKey(striker.m_20148_())) {
                reveal(level, striker);
            }
        }

        // ----------------------------------------------------------------- the palisade

        /** Take the wall down whole when its time is up. */
        private static void takeDownWalls(TickEvent.ServerTickEvent event) {
            if (walls.isEmpty()) {
                return;
            }
            // This runs once per server tick, not once per level, and uses each wall's own level
            // and clock.
            Iterator<Wall> standing = walls.iterator();
            while (standing.hasNext()) {
                Wall wall = standing.next();
                ServerLevel level = event.getServer().m_129880_(wall.dimension());
                // If the wall's level is gone, the wall is dropped without being taken down.
                if (level == null) {
                    standing.remove();
                    continue;
                }
                if (level.m_46467_() < wall.until()) {
                    continue;
                }
                dismantle(level, wall);
                standing.remove();
            }
        }

        // ------------------------------------------------------------------- blank page

        /** End each page on time, and until then keep nearby mobs from targeting its caster. */
        private static void keepUnread(ServerLevel level) {
            if (unread.isEmpty()) {
                return;
            }
            long now = level.m_46467_();
            // Iterates a copy because reveal removes from unread inside the loop.
            for (UUID who : List.copyOf(unread.keySet())) {
                Long until = unread.get(who);
                Player wright = level.m_46003_(who);
                if (until == null) {
                    continue;
                }
                if (wright == null) {
                    // A caster not in this level is only dropped once expired. The effect itself
                    // was given for the same 400 ticks.
                    if (now >= until) {
                        unread.remove(who);
                    }
                    continue;
                }
                if (now >= until) {
                    reveal(level, wright);
                } else if (wright instanceof ServerPlayer seen) {
                    forget(level, seen);
                }
            }
        }

        /** Keep each raised skeleton on a target, and lay it down when its time ends or it dies. */
        private static void keepStanding(ServerLevel level) {
            if (levied.isEmpty()) {
                return;
            }
            long now = level.m_46467_();
            // Iterates a copy because entries are removed inside the loop.
            for (UUID who : List.copyOf(levied.keySet())) {
                Long until = levied.get(who);
                if (until == null) {
                    continue;
                }
                Entity found = level.m_8791_(who);
                if (!(found instanceof Mob body)) {
                    // A tracked id found as something other than a Mob is discarded once expired.
                    // Not found means it is in another level, and it is left.
                    if (found != null && now >= until) {
                        levied.remove(who);
                        found.m_146870_();
                    }
                    continue;
                }
                if (now >= until || !body.m_6084_()) {
                    levied.remove(who);
                    // Only a skeleton that passes this check is dismissed with a sound; otherwise
                    // it is just untracked.
                    if (body.m_6084_()) {
                        dismiss(level, body);
                    }
                    continue;
                }

                // Raised skeletons do not burn.
                body.m_20095_();
                // Re-declare the binding outline.
                if (now % LEVY_BEAT == 0L) {
                    // Re-declared every 20 ticks with only the ticks left, so the outline ends
                    // with the levy.
                    Outline.onBody(level, LEVY, body, Outline.Style.BOUND, (int) (until - now));
                }

                // Never players or other raised ones.
                LivingEntity aimed = body.m_5448_();
                // A target that is a player or another raised skeleton is dropped, and a new one
                // is chosen below.
                if (aimed instanceof Player || (aimed != null && levied.containsKey(aimed.m_20148_()))) {
                    body.m_6710_(null);
                    aimed = null;
                }
                if (aimed != null && aimed.m_6084_()) {
                    continue;
                }

                // quarry may return null, which leaves the skeleton with no target.
                body.m_6710_(quarry(level, body));
            }
        }

        /** The nearest living monster that is not one of ours. */
        private static LivingEntity quarry(ServerLevel level, Mob body) {
            Monster monster = null;
            double closest = Double.MAX_VALUE;
            for (Monster found : level.m_45976_(Monster.class,
                    body.m_20191_().m_82400_(LEVY_WATCH))) {
                // Only Monster instances within a 16 block cube are considered, and the nearest by
                // squared distance wins.
                if (found == body || levied.containsKey(found.m_20148_()) || !found.m_6084_()) {
                    continue;
                }
                double gap = found.m_20280_(body);
                if (gap < closest) {
                    closest = gap;
                    monster = found;
                }
            }
            return monster;
        }

        // ---------------------------------------------------------------------- cleanup

        /**
         * For entities loaded from disk: let go of a body still tagged as held by a
         * second that is no longer tracked, and drop a raised skeleton whose levy
         * is no longer tracked.
         */
        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent event) {
            Entity entity = event.getEntity();
            if (!event.loadedFromDisk()) {
                return;
            }

            if (entity.m_19880_().contains(SECOND_TAG) && !stopped.containsKey(entity.m_20148_())) {
                entity.m_20137_(SECOND_TAG);
                // The saved hadGravity went with the map, so this passes false. That is the same
                // value letGo passes for a body that had gravity.
                entity.m_20242_(false);
                if (entity instanceof Mob mob) {
                    Stillness.releaseOnLoad(mob);
                }
            }

            if (!entity.m_19880_().contains(LEVY_TAG)) {
                return;
            }
            if (!levied.containsKey(entity.m_20148_())) {
                // Cancelling keeps the skeleton out of the level. levied is cleared when the
                // server stops, so every raised skeleton saved to disk is dropped on its next
                // load.
                event.setCanceled(true);
            }
        }

        /** Before the server stops, put things back as they were taken. */
        @SubscribeEvent
        public static void stopping(ServerStoppingEvent event) {
            // Walls are taken down here but kept in the list; serverStopped clears it.
            for (Wall wall : walls) {
                ServerLevel raised = event.getServer().m_129880_(wall.dimension());
                if (raised != null) {
                    dismantle(raised, wall);
                }
            }
            for (ServerLevel level : event.getServer().m_129785_()) {
                // Raised skeletons are discarded outright.
                for (UUID who : levied.keySet()) {
                    Entity body = level.m_8791_(who);
                    if (body != null) {
                        body.m_146870_();
                    }
                }
                // Held bodies are let go, which restores gravity and removes the tag. Their banked
                // blows are not paid.
                for (Map.Entry<UUID, Stopped> entry : stopped.entrySet()) {
                    if (level.m_8791_(entry.getKey()) instanceof LivingEntity living) {
                        letGo(living, entry.getValue());
                    }
                }
                // Caught shots get back their saved gravity and motion.
                for (Map.Entry<UUID, Arrested> entry : arrested.entrySet()) {
                    Entity shot = level.m_8791_(entry.getKey());
                    if (shot != null) {
                        shot.m_20242_(!entry.getValue().hadGravity());
                        shot.m_20256_(entry.getValue().motion());
                    }
                }
            }
        }

        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // The state lives in static fields, so it is cleared here. Otherwise a later server in
            // the same process would start with stale entries.
            routed.clear();
            burning.clear();
            seconds.clear();
            stopped.clear();
            arrested.clear();
            paying.clear();
            walls.clear();
            unread.clear();
            levied.clear();
        }
    }

    // --------------------------------------------------------------------- long second state

    /** One banked blow: its source, amount, and where it came from. */
    private record Blow(DamageSource source, float amount, Vec3 from) {}

    /**
     * Where a held body stood, and the blows banked against it. Each blow is
     * recorded with its amount and origin, and dealt again on release.
     */
    private static final class Stopped {
        private final Second second;
        private final Vec3 at;
        private final float yRot, xRot, yBodyRot, yHeadRot;
        private final boolean hadGravity;
        /** What has been struck and not yet paid for. */
        private final List<Blow> owed = new ArrayList<>();
        private float total;

        /** When the shell was last redrawn. */
        private long marked;

        /**
         * Captured before pin runs, so hadGravity is the body's own setting and not the one pin
         * forces. letGo relies on this to give it back.
         */
        private Stopped(Second second, LivingEntity living) {
            this.second = second;
            this.at = living.m_20182_();
            this.yRot = living.m_146908_();
            this.xRot = living.m_146909_();
            this.yBodyRot = living.f_20883_;
            this.yHeadRot = living.f_20885_;
            this.hadGravity = !living.m_20068_();
        }

        /** Bank one blow, and count it against the second. */
        private void hold(DamageSource source, float amount, Vec3 from) {
            // Example: with 64 blows of 2 already banked, a 65th of 3 turns the last entry into 5.
            // That entry keeps the 64th blow's source and origin, while total, blows and owed
            // still count all 65.
            if (owed.size() < SECOND_LEDGER) {
                owed.add(new Blow(source, amount, from));
            } else {
                // Ledger full: fold the amount into the last blow rather than lose it.
                int last = owed.size() - 1;
                Blow full = owed.get(last);
                owed.set(last, new Blow(full.source(), full.amount() + amount, full.from()));
            }
            total += amount;
            // The second's counters add up over every body it holds, so close reports one figure
            // for the whole hold.
            second.blows++;
            second.owed += amount;
        }
    }

    private static final Map<UUID, Stopped> stopped = new HashMap<>();

    /** A projectile caught in a second, with what to give back when it is let go. */
    private record Arrested(long until, Vec3 at, Vec3 motion, boolean hadGravity) {}

    private static final Map<UUID, Arrested> arrested = new HashMap<>();

    /** Bodies currently being paid their banked blows, so those hits are not banked again. */
    private static final Set<UUID> paying = new HashSet<>();
}
