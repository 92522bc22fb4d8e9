package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Screen;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Stain;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class MushokuFigures {

    private MushokuFigures() {}

    /** The colour of the spell's verb. */
    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    /** How long a storm stands, in ticks. */
    private static final int STORM_TICKS = 20 * 20;
    /** Ticks between bolts. */
    private static final int STORM_BEAT = 30;
    /** Horizontal reach of a storm, in blocks. */
    private static final double STORM_RADIUS = 9.0;
    private static final float STORM_SCALE = 16.0f;
    private static final double STORM_HEIGHT = 14.0;
    private static final float STORM_SPIN = 0.35f;
    private static final int STORM_COLOUR = 0xFF9FB6D8;
    /**
     * 6000 ticks of thunder, far longer than the 400-tick storm itself.
     */
    private static final int WEATHER_TICKS = 20 * 300;

    // Wet Path
    private static final double LEAP_RADIUS = 5.0;
    /** Most bodies one conduction reaches, first targets included. */
    private static final int LEAP_LIMIT = 8;
    /**
     * Dealt only to bodies reached by a leap.
     */
    private static final float LEAP_DAMAGE = 5.0f;
    /** How long a carried body is held, in ticks. */
    private static final int LEAP_HOLD = 40;
    /** Most wet marks one cast leaves. */
    private static final int LEAP_STAINS = 4;
    private static final double LEAP_STAIN_REACH = 1.2;
    private static final int LEAP_COLOUR = 0xFFE8ECF2;

    // Scouring
    private static final int SCOUR_TICKS = 20 * 15;
    private static final double SCOUR_RADIUS = 7.0;
    /** Ticks between blindings. */
    private static final int SCOUR_BEAT = 5;
    /** Blindness given each beat, long enough to outlast the beat. */
    private static final int SCOUR_BLIND = 20 * 3;
    /** Damage of one scrape. */
    private static final float SCOUR_ABRASION = 1.0f;
    /**
     * Abrasion is checked only inside scour, which runs only on SCOUR_BEAT ticks. This value must
     * stay a multiple of SCOUR_BEAT, or some scrapes never land. At 20 and 5 that is 15 scrapes
     * over the 300-tick cloud.
     */
    private static final int SCOUR_ABRADE_BEAT = 20;
    /** Extra reach around the cloud within which mobs drop their targets. */
    private static final double SCOUR_UNSEEN = 16.0;

    // Blotting
    /** Reach of a blotting, in blocks. */
    private static final double BLOT_RADIUS = 8.0;
    private static final double BLOT_VOLUME = 0.8;
    private static final int BLOT_VOLUME_TICKS = 44;
    /** Reach of the stain left at the mark, in blocks. */
    private static final double BLOT_MARK_REACH = 3.0;
    /** Only the first few cleared bodies get a haze of their own. */
    private static final int BLOT_BODIES = 8;
    private static final double BLOT_BODY_HAZE = 0.9;
    private static final int BLOT_BODY_TICKS = 18;
    private static final double BLOT_CIRCLE_HAZE = 1.2;
    private static final int BLOT_CIRCLE_TICKS = 24;

    // Holdfast
    private static final float HOLDFAST_HEAL = 12.0f;
    /**
     * 160 ticks, or 8 seconds.
     */
    private static final int HOLDFAST_TICKS = 8 * 20;
    /** Health a held body keeps after the blow that would have killed it. */
    private static final float HOLDFAST_FLOOR = 1.0f;
    private static final double HOLDFAST_RING = 1.05;
    private static final double HOLDFAST_SPENT_RING = 0.55;
    private static final int HOLDFAST_SPENT_TICKS = 4;
    private static final int HOLDFAST_FLASH_TICKS = 12;
    private static final int HOLDFAST_CINCH = 30;

    // Bellstroke
    private static final double BELL_RANGE = 20.0;
    private static final float BELL_DAMAGE = 14.0f;
    private static final float BELL_FLOOR = 0.15f;

    // -----------------------------------------------------------------------
    //  The figures
    // -----------------------------------------------------------------------

    public static final Spell THUNDERHEAD =
            ModSpells.register(
                    "thunderhead",
                    ModGlyphs.BEARING_ZONE,
                    ModGlyphs.VERB_KINDLE,
                    List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND),
                    List.of(
                            Stroke.polyline(-0.94f, -0.68f, 0.94f, -0.68f),
                            Stroke.arc(0f, -0.68f, 0.74f, 0f, 180f),
                            Stroke.polyline(-0.6f, 0.10f, -0.4f, 0.44f, -0.66f, 0.90f),
                            Stroke.polyline(-0.18f, 0.14f, 0.02f, 0.48f, -0.24f, 0.94f),
                            Stroke.polyline(0.24f, 0.14f, 0.44f, 0.48f, 0.18f, 0.94f),
                            Stroke.polyline(0.66f, 0.10f, 0.86f, 0.44f, 0.60f, 0.90f)));

    public static final Spell WET_PATH =
            ModSpells.register(
                    "wet_path",
                    ModGlyphs.BEARING_RAY,
                    ModGlyphs.VERB_KINDLE,
                    List.of(),
                    List.of(
                            Stroke.polyline(-0.92f, -0.62f, -0.30f, 0.02f, 0.22f, -0.48f, 0.90f, 0.18f),
                            Stroke.polyline(-0.78f, 0.52f, -0.12f, 0.52f),
                            Stroke.polyline(-0.44f, 0.86f, 0.40f, 0.86f),
                            Stroke.polyline(0.10f, 0.52f, 0.84f, 0.52f)));

    public static final Spell SCOURING =
            ModSpells.register(
                    "scouring",
                    ModGlyphs.BEARING_ZONE,
                    ModGlyphs.VERB_MOVE,
                    List.of(),
                    List.of(
                            Stroke.arc(-0.1f, -1.55f, 0.95f, 40f, 100f),
                            Stroke.arc(-0.1f, -1.25f, 0.95f, 40f, 100f),
                            Stroke.arc(-0.1f, -0.95f, 0.95f, 40f, 100f),
                            Stroke.arc(-0.1f, -0.65f, 0.95f, 40f, 100f),
                            Stroke.arc(-0.1f, -0.35f, 0.95f, 40f, 100f)));

    public static final Spell BLOTTING =
            ModSpells.register(
                    "blotting",
                    ModGlyphs.BEARING_ZONE,
                    ModGlyphs.VERB_UNMAKE,
                    List.of(),
                    List.of(
                            Stroke.circle(0f, 0f, 0.58f),
                            Stroke.polyline(-0.88f, -0.72f, 0.52f, 0.86f),
                            Stroke.polyline(-0.88f, -0.24f, 0.86f, 0.42f),
                            Stroke.polyline(-0.80f, 0.28f, 0.90f, -0.16f),
                            Stroke.polyline(-0.52f, 0.86f, 0.84f, -0.62f),
                            Stroke.polyline(-0.14f, 0.94f, 0.30f, -0.90f),
                            Stroke.polyline(-0.62f, -0.90f, -0.24f, 0.92f)));

    public static final Spell HOLDFAST =
            ModSpells.register(
                    "holdfast",
                    ModGlyphs.BEARING_TOUCH,
                    ModGlyphs.VERB_MEND,
                    List.of(ModGlyphs.TEMPER_AMPLIFY),
                    List.of(
                            Stroke.circle(0f, 0f, 0.22f),
                            Stroke.arc(0f, 0f, 0.56f, 120f, 120f),
                            Stroke.arc(0f, 0f, 0.56f, -60f, 120f),
                            Stroke.polyline(-0.92f, -0.34f, -0.92f, 0.34f),
                            Stroke.polyline(-0.92f, 0f, -0.30f, 0f)));

    public static final Spell BELLSTROKE =
            ModSpells.register(
                    "bellstroke",
                    ModGlyphs.BEARING_RAY,
                    ModGlyphs.VERB_MOVE,
                    List.of(),
                    List.of(
                            Stroke.polyline(-0.86f, -0.30f, -0.86f, 0.30f),
                            Stroke.arc(-0.86f, 0f, 0.55f, -38f, 76f),
                            Stroke.arc(-0.86f, 0f, 1.00f, -38f, 76f),
                            Stroke.arc(-0.86f, 0f, 1.45f, -38f, 76f)));

    // -----------------------------------------------------------------------
    //  Install
    // -----------------------------------------------------------------------

    public static void install() {
        SpellEffects.register(
                THUNDERHEAD,
                new SpellEffects.Effect() {
                    @Override
                    public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        raiseStorm(level, caster, at);
                    }
                });

        SpellEffects.register(
                WET_PATH,
                new SpellEffects.Effect() {
                    @Override
                    public boolean ownsItsVerb() { return true; }

                    @Override
                    public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                        conduct(level, caster, targets);
                    }
                });

        SpellEffects.register(
                SCOURING,
                new SpellEffects.Effect() {
                    @Override
                    public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        raiseScouring(level, caster, at);
                        // A small haze at the mark as the cloud rises.
                        Sfx.haze(level, at, 3.0, 0xFFB8AE9C, 40);
                    }
                });

        SpellEffects.register(
                BLOTTING,
                new SpellEffects.Effect() {
                    @Override
                    public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                        blot(level, caster, at);
                    }
                });

        SpellEffects.register(
                HOLDFAST,
                new SpellEffects.Effect() {
                    @Override
                    public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                        holdfast(level, caster, targets);
                    }
                });

        SpellEffects.register(
                BELLSTROKE,
                new SpellEffects.Effect() {
                    @Override
                    public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                        bellstroke(level, caster, targets);
                        // One slash per cast, keyed to the caster and the tick.
                        int key = Objects.hash(caster.m_20148_(), level.m_46467_()) | 1;
                        try (var ignored = Sfx.as(BELLSTROKE, key, 36)) {
                            Sfx.slash(level,
                                    caster.m_20182_().m_82520_(0, 1.2, 0),
                                    caster.m_20154_(), 90f, 1.6, 0xFFC9A24B);
                        }
                    }
                });
    }

    // -----------------------------------------------------------------------
    //  Thunderhead — a standing storm
    // -----------------------------------------------------------------------

    /** A standing cloud: where, whose, and from when until when. */
    private record Standing(
            ResourceKey<Level> dimension,
            Vec3 at,
            UUID caster,
            long started,
            long until) {}

    /** Storms now standing. */
    private static final List<Standing> storms = new ArrayList<>();

    /** Renews the storm's sky effect for one beat. */
    private static void stormCloud(ServerLevel level, Standing storm) {
        int key = Sfx.standingKey(
                storm.dimension(), storm.at(), storm.until(), storm.caster());
        int life = Sfx.standingLife(
                STORM_BEAT, level.m_46467_(), storm.until());
        try (var ignored = Sfx.as(THUNDERHEAD, key, life)) {
            Sfx.sky(level, storm.at(),
                    Screen.Grade.CLOUD,
                    STORM_RADIUS * 3.0, 48.0, STORM_COLOUR, life);
        }
    }

    private static void raiseStorm(ServerLevel level, Player caster, Vec3 at) {
        // Casts by anything but a server player do nothing.
        if (!(caster instanceof ServerPlayer wright)) return;

        // A storm needs open sky two blocks above the mark.
        if (!level.m_45527_(BlockPos.m_274446_(at).m_6630_(2))) {
            wright.m_5661_(
                    Component.m_237115_(
                            "message.inkwright.thunderhead.roofed"), true);
            return;
        }

        long now = level.m_46467_();
        // The caster is stored by UUID and looked up again on every bolt, so the storm goes on if
        // the caster leaves.
        storms.add(new Standing(level.m_46472_(), at, wright.m_20148_(), now, now + STORM_TICKS));

        // Turn the weather to thunder.
        level.m_8606_(0, WEATHER_TICKS, true, true);

        // The spell's circle hangs over the storm for its whole life.
        MagicCircleEntity cloud =
                new MagicCircleEntity(
                        ModEntities.MAGIC_CIRCLE.get(), level);
        // Hangs STORM_HEIGHT above the mark, turned to the wright's facing.
        cloud.m_7678_(at.f_82479_, at.f_82480_ + STORM_HEIGHT, at.f_82481_, wright.m_146908_(), 0f);
        cloud.setDiagram(THUNDERHEAD.toDiagram(List.of()));
        cloud.setSpellId(THUNDERHEAD.id().toString());
        cloud.setScale(STORM_SCALE);
        cloud.setSpin(STORM_SPIN);
        cloud.setColorARGB(STORM_COLOUR);
        // The circle lives exactly as long as the storm's bolts.
        cloud.setLifetime(STORM_TICKS);
        level.m_7967_(cloud);

        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12090_, SoundSource.WEATHER, 4.0f, 0.5f);

        wright.m_5661_(
                Component.m_237115_("message.inkwright.thunderhead.raised"), true);
    }

    /**
     * One bolt: at a random living thing under the storm, or at random ground
     * within its radius when nobody is there.
     */
    private static void strike(ServerLevel level, Standing storm) {
        // Can be null when the caster is not in this level. Then nobody is excluded from the
        // strike and the bolt has no owner.
        Entity caster = level.m_8791_(storm.caster());

        // Spans 9 blocks each way horizontally and 8 vertically around the mark.
        AABB box =
                new AABB(storm.at(), storm.at())
                        .m_82377_(STORM_RADIUS, 8.0, STORM_RADIUS);

        // Anyone alive under the storm but the caster may be struck.
        List<LivingEntity> under = new ArrayList<>();
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e != caster && e.m_6084_()) under.add(e);
        }
        BlockPos earth;
        if (under.isEmpty()) {
            // Nobody there: a random surface spot inside the radius (sqrt
            // for an even spread).
            double bearing = level.m_213780_().m_188500_() * Math.PI * 2;
            // The square root spreads spots evenly by area. A draw of 0.25 lands at 0.5 × 9 = 4.5
            // blocks, not 2.25.
            double reach = Math.sqrt(level.m_213780_().m_188500_()) * STORM_RADIUS;
            earth = level.m_5452_(Heightmap.Types.MOTION_BLOCKING,
                    BlockPos.m_274561_(storm.at().f_82479_ + Math.cos(bearing) * reach,
                            storm.at().f_82480_,
                            storm.at().f_82481_ + Math.sin(bearing) * reach));
        } else {
            earth = under.get(level.m_213780_().m_188503_(under.size())).m_20183_();
        }

        // The arc drawn from the cloud down to where the bolt lands.
        Vec3 struck = Vec3.m_82539_(earth);
        try (var ignored = Sfx.as(THUNDERHEAD)) {
            Sfx.arc(level,
                    new Vec3(struck.f_82479_, storm.at().f_82480_ + STORM_HEIGHT, struck.f_82481_),
                    struck, STORM_COLOUR);
        }

        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // No bolt spawns when creation fails; the arc has already been drawn.
        if (bolt == null) return;
        bolt.m_20219_(struck);
        // Credit the strike to the wright, so anything it kills is theirs.
        if (caster instanceof ServerPlayer p) {
            bolt.m_20879_(p);
        }
        level.m_7967_(bolt);
    }

    // -----------------------------------------------------------------------
    //  Wet Path — lightning carried through the wet
    // -----------------------------------------------------------------------

    /**
     * Starts from every wet target and carries on to wet bodies nearby, hurting
     * and holding each one it reaches, up to {@link #LEAP_LIMIT} bodies.
     */
    private static void conduct(ServerLevel level, Player caster, List<Entity> targets) {
        if (!(caster instanceof ServerPlayer wright)) return;

        Set<UUID> reached = new HashSet<>();
        Deque<LivingEntity> front = new ArrayDeque<>();
        List<LivingEntity> seeds = new ArrayList<>();
        int marks = 0;
        for (Entity t : targets) {
            // First targets are not hurt by the chain. Only bodies reached by a leap take
            // LEAP_DAMAGE, and they are held after the loop.
            if (!(t instanceof LivingEntity lv) || lv == caster || !conducts(level, lv)) continue;
            reached.add(lv.m_20148_());
            front.add(lv);
            seeds.add(lv);
            // Marks are shared by first targets and leaps, so at most LEAP_STAINS stains fall per
            // cast, first targets taking them first.
            if (marks < LEAP_STAINS) {
                wetMark(level, lv);
                marks++;
            }
        }

        if (front.isEmpty()) {
            wright.m_5661_(
                    Component.m_237115_("message.inkwright.wet_path.dry"), true);
            return;
        }

        int carried = 0;
        // Breadth-first from the first targets. The limit counts those targets too, so eight wet
        // first targets leave no room for any leap.
        while (!front.isEmpty() && reached.size() < LEAP_LIMIT) {
            LivingEntity from = front.poll();
            for (LivingEntity hop : level.m_45976_(LivingEntity.class,
                    from.m_20191_().m_82400_(LEAP_RADIUS))) {
                if (reached.size() >= LEAP_LIMIT) break;
                if (hop == caster || !hop.m_6084_()) continue;
                if (reached.contains(hop.m_20148_())) continue;
                // Only something that conducts carries the chain on.
                if (!conducts(level, hop)) continue;
                reached.add(hop.m_20148_());
                front.add(hop);
                // Counts only leaps, not first targets; this is the number reported to the wright.
                carried++;
                hop.m_6469_(level.m_269111_().m_269548_(), LEAP_DAMAGE);
                hold(hop);
                leapArc(level, from.m_146892_(), hop.m_146892_());
                if (marks < LEAP_STAINS) {
                    wetMark(level, hop);
                    marks++;
                }
            }
        }

        // The first targets are held too.
        for (LivingEntity seed : seeds) {
            hold(seed);
        }

        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.7f, 1.6f);
        wright.m_5661_(
                Component.m_237110_("message.inkwright.wet_path.carried", carried), true);
    }

    /** Wet, standing in water, or standing on a block of the checked tag. */
    private static boolean conducts(ServerLevel level, LivingEntity living) {
        if (living.m_20070_()) return true;
        BlockPos feet = living.m_20183_();
        return level.m_6425_(feet).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(feet.m_7495_()).m_205070_(FluidTags.f_13131_)
                || level.m_8055_(feet.m_7495_()).m_204336_(BlockTags.f_13047_);
    }

    /** Slows a carried body for a moment and outlines it. */
    private static void hold(LivingEntity living) {
        living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, LEAP_HOLD, 5, false, false, true));
        living.m_7292_(new MobEffectInstance(MobEffects.f_19599_, LEAP_HOLD, 3, false, false, true));
        // Outline every held body.
        if (living.m_9236_() instanceof ServerLevel level) {
            Outline.onBody(level,
                    WET_PATH, living,
                    Outline.Style.BANDS,
                    Outline.dark(LEAP_COLOUR), LEAP_HOLD);
        }
    }

    /** One leg of the chain, drawn without sound. */
    private static void leapArc(ServerLevel level, Vec3 from, Vec3 to) {
        Sfx.arc(level, from, to, LEAP_COLOUR,
                16, Sfx.Voice.SILENT);
    }

    private static void wetMark(ServerLevel level, LivingEntity through) {
        Stain.spill(level, through.m_20182_(),
                LEAP_STAIN_REACH, LEAP_COLOUR);
    }

    // -----------------------------------------------------------------------
    //  Scouring — a standing cloud of sand
    // -----------------------------------------------------------------------

    private static final List<Standing> scourings = new ArrayList<>();

    private static void raiseScouring(ServerLevel level, Player caster, Vec3 at) {
        if (!(caster instanceof ServerPlayer wright)) return;
        long now = level.m_46467_();
        scourings.add(new Standing(level.m_46472_(), at, wright.m_20148_(), now, now + SCOUR_TICKS));
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12331_, SoundSource.PLAYERS, 2.5f, 0.6f);
        wright.m_5661_(
                Component.m_237115_("message.inkwright.scouring.raised"), true);
    }

    /**
     * One beat of the cloud: everyone in it but the caster is blinded, mobs in
     * it drop their targets, and once a second it scrapes.  Mobs around it
     * lose targets that stand inside it.
     */
    private static void scour(ServerLevel level, Standing cloud, long now) {
        Entity caster = level.m_8791_(cloud.caster());
        AABB box = new AABB(cloud.at(), cloud.at()).m_82377_(SCOUR_RADIUS, 4.0, SCOUR_RADIUS);

        // One scrape a second while standing in it.
        boolean abrade = (now - cloud.started()) % SCOUR_ABRADE_BEAT == 0;
        for (LivingEntity caught : level.m_45976_(LivingEntity.class, box)) {
            if (caught != caster && caught.m_6084_()) {
                // Blind for the beat, under the cloud's standing key.
                int key = Sfx.standingKey(
                        cloud.dimension(), cloud.at(), cloud.caster(), cloud.until());
                int life = Sfx.standingLife(
                        SCOUR_BEAT, now, cloud.until());
                try (var ignored = Sfx.as(SCOURING, key, life)) {
                    caught.m_7292_(new MobEffectInstance(
                            MobEffects.f_19610_, SCOUR_BLIND, 0, false, true, true));
                }
                // Angry monsters lose interest in what cannot be seen.
                if (caught instanceof Mob mob) {
                    // Repeated every beat, so a mob that picks a target again loses it within 5
                    // ticks.
                    mob.m_6710_(null);
                }
                if (abrade) {
                    caught.m_6469_(level.m_269111_().m_269318_(), SCOUR_ABRASION);
                }
            }
        }

        // Mobs around the cloud lose targets that stand inside it.
        for (Mob mob : level.m_45976_(Mob.class,
                box.m_82400_(SCOUR_UNSEEN))) {
            LivingEntity quarry = mob.m_5448_();
            // A squared-distance sphere of radius 7 (49), not the cloud's box. Mobs keep chasing
            // the caster even inside the cloud.
            if (quarry != null && quarry != caster && quarry.m_20238_(cloud.at()) <= SCOUR_RADIUS * SCOUR_RADIUS) {
                mob.m_6710_(null);
            }
        }

        // The cloud's own haze for this beat.
        int cloudKey = Sfx.standingKey(
                cloud.dimension(), cloud.at(), cloud.caster(), cloud.until());
        int cloudLife = Sfx.standingLife(
                SCOUR_BEAT, now, cloud.until());
        try (var ignored = Sfx.as(SCOURING, cloudKey, cloudLife)) {
            Sfx.haze(level, cloud.at(),
                    SCOUR_RADIUS, 0xFFB8AE9C, cloudLife);
        }
    }

    // -----------------------------------------------------------------------
    //  Blotting — clears effects, circles and residue in reach
    // -----------------------------------------------------------------------

    /**
     * Within {@link #BLOT_RADIUS} of the mark: every living thing loses all its
     * effects, every magic circle is removed, and the chunk residue around the
     * mark is cleared.
     */
    private static void blot(ServerLevel level, Player caster, Vec3 at) {
        AABB box = new AABB(at, at).m_82400_(BLOT_RADIUS);

        // One wide haze over the whole reach, in the spell's colour.
        int colour = tint(BLOTTING);
        // 8 × 0.8 = 6.4 blocks of haze, raised 1.4 blocks off the mark.
        Sfx.haze(level, at.m_82520_(0, 1.4, 0),
                BLOT_RADIUS * BLOT_VOLUME, colour, BLOT_VOLUME_TICKS,
                Sfx.Voice.HUSHED);

        int cleared = 0;
        for (LivingEntity living : level.m_45976_(LivingEntity.class, box)) {
            var active = living.m_21220_();
            // Bodies with no effects are skipped, so the count covers only bodies actually
            // cleared.
            if (active.isEmpty()) continue;
            living.m_21219_();
            cleared++;
            // Bodies past the eighth are still cleared, just without a haze.
            if (cleared <= BLOT_BODIES) {
                Sfx.haze(level,
                        living.m_20182_().m_82520_(0, living.m_20206_() * 0.55, 0),
                        BLOT_BODY_HAZE, colour, BLOT_BODY_TICKS);
            }
        }

        int circles = 0;
        // Every circle in reach is removed; the first few get a haze.
        for (MagicCircleEntity circle : level.m_45976_(
                MagicCircleEntity.class, box)) {
            // Circles reuse the body cap: eight hazes at most, but every circle is removed.
            if (circles < BLOT_BODIES) {
                Sfx.haze(level, circle.m_20182_().m_82520_(0, 0.4, 0),
                        BLOT_CIRCLE_HAZE, colour, BLOT_CIRCLE_TICKS);
            }
            circle.m_146870_();
            circles++;
        }

        // Clear residue at the centre and at four corners around it.
        BlockPos centre = BlockPos.m_274446_(at);
        long now = level.m_46467_();
        // Points 8 blocks out on both axes. Points that share a chunk clear the same residue
        // again.
        for (BlockPos point : List.of(centre, centre.m_7918_(8, 0, 8), centre.m_7918_(8, 0, -8),
                centre.m_7918_(-8, 0, 8), centre.m_7918_(-8, 0, -8))) {
            ChunkWeft ground =
                    ChunkWeftCapability.at(level, point);
            if (ground != null) {
                ground.clearResidue(now);
            }
        }

        // A stain at the mark in the spell's colour.
        Stain.spill(level, at, BLOT_RADIUS * 0.375, colour);
        level.m_5594_(null, centre, SoundEvents.f_11713_, SoundSource.PLAYERS, 1.4f, 0.5f);

        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(
                    Component.m_237110_(
                            "message.inkwright.blotting.done", cleared, circles), true);
        }
    }

    // -----------------------------------------------------------------------
    //  Holdfast — mends, and holds off one death
    // -----------------------------------------------------------------------

    /**
     * The living target nearest the wright is healed, stripped of harmful
     * effects, and for {@link #HOLDFAST_TICKS} survives one blow that would
     * kill it.
     */
    private static void holdfast(ServerLevel level, Player caster, List<Entity> targets) {
        if (!(caster instanceof ServerPlayer wright)) return;

        LivingEntity patient = null;
        double nearest = Double.MAX_VALUE;
        for (Entity t : targets) {
            if (!(t instanceof LivingEntity lv) || lv == caster || !lv.m_6084_()) continue;
            // Squared distance keeps the same order as distance, so the nearest still wins. Ties
            // keep the earlier target.
            double gap = lv.m_20280_(wright);
            if (gap < nearest) {
                nearest = gap;
                patient = lv;
            }
        }
        // Reached when no target is a living non-caster; nothing is healed or held.
        if (patient == null) {
            wright.m_5661_(Component.m_237115_("message.inkwright.holdfast.nobody"), true);
            return;
        }

        // Heal first.
        patient.m_5634_(HOLDFAST_HEAL);

        // Strip every harmful effect.
        for (MobEffectInstance e : List.copyOf(patient.m_21220_())) {
            if (e.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                patient.m_21195_(e.m_19544_());
            }
        }

        // Clear fire and frost.
        patient.m_20095_();
        patient.m_146917_(0);
        // A second cast restarts the clock.
        held.put(patient.m_20148_(), level.m_46467_() + HOLDFAST_TICKS);

        // A ring and an outline while the hold lasts.
        Sfx.orbit(level, patient, Orbit.Look.WEAVE,
                HOLDFAST_RING, HOLDFAST.verb().colour(), HOLDFAST_TICKS);
        Outline.onBody(level,
                HOLDFAST, patient, Outline.Style.TIGHTEN,
                Outline.dark(HOLDFAST.verb().colour()), HOLDFAST_TICKS);

        // The low bit is forced on here too, so this key is never 0.
        try (var ignored = Sfx.as(HOLDFAST, Sfx.standingKey(patient.m_20148_(), level.m_46467_()) | 1, HOLDFAST_CINCH)) {
            Sfx.shockwave(level, patient.m_20182_(), patient.m_20206_(), HOLDFAST.verb().colour());
        }
        level.m_5594_(null, patient.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.5f, 1.6f);

        wright.m_5661_(
                Component.m_237110_("message.inkwright.holdfast.held", patient.m_5446_()), true);

        // A note to the wright about the patient's limbs.
        if (patient instanceof ServerPlayer sp) {
            Limbs limbs = sp.getCapability(Limbs.LIMBS).orElse(null);
            if (limbs != null && limbs.any()) {
                wright.m_5661_(
                        Component.m_237115_("message.inkwright.holdfast.limb"), false);
            }
        }
    }

    // -----------------------------------------------------------------------
    //  Bellstroke — a blow that falls off with distance
    // -----------------------------------------------------------------------

    /**
     * Strikes every living target, harder the nearer it stands (never below
     * {@link #BELL_FLOOR} of the full blow), then removes every moving
     * projectile not the wright's own along the line of sight.
     */
    private static void bellstroke(ServerLevel level, Player caster, List<Entity> targets) {
        if (!(caster instanceof ServerPlayer wright)) return;

        Vec3 mouth = wright.m_146892_();
        int struck = 0;
        for (Entity e : targets) {
            if (!(e instanceof LivingEntity living) || living == caster || !living.m_6084_()) continue;
            double r = Math.sqrt(living.m_20238_(mouth));
            float share =
                    (float) Math.max(BELL_FLOOR, 1.0 - r / BELL_RANGE);
            living.m_6469_(level.m_269111_().m_269285_(wright), BELL_DAMAGE * share);
            struck++;
        }

        // An axis-aligned box spanning the eye and a point 20 blocks along the look, widened by 2.
        // A diagonal look covers far more than a narrow line.
        AABB sweep = new AABB(mouth, mouth.m_82549_(wright.m_20154_().m_82490_(BELL_RANGE))).m_82400_(2.0);
        int swatted = 0;
        for (Projectile shell : level.m_45976_(Projectile.class, sweep)) {
            // Speed squared under 0.01 means under 0.1 per tick, so resting projectiles are left
            // alone.
            if (shell.m_19749_() == wright || shell.m_20184_().m_82556_() < 0.01) continue;
            shell.m_146870_();
            swatted++;
        }

        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.2f, 1.4f);
        // The sound plays on every cast; the message only when something was struck or removed.
        if (struck > 0 || swatted > 0) {
            wright.m_5661_(
                    Component.m_237110_("message.inkwright.bellstroke.crack", struck, swatted), true);
        }
    }

    // -----------------------------------------------------------------------
    //  Ticks
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at END, and skips all work when nothing stands.
        if (event.phase != TickEvent.Phase.END
                || (storms.isEmpty() && scourings.isEmpty())) return;
        MinecraftServer server = event.getServer();

        // Storms: a bolt every beat until the storm runs out.
        Iterator<Standing> it = storms.iterator();
        // Removal goes through the iterator so the list can shrink while it is being walked.
        while (it.hasNext()) {
            Standing storm = it.next();
            ServerLevel level = server.m_129880_(storm.dimension());
            // A level no longer loaded drops its storms for good.
            if (level == null) {
                it.remove();
                continue;
            }
            long now = level.m_46467_();
            // Expired storms are dropped before the beat check, so no bolt falls on or after the
            // end tick.
            if (now >= storm.until()) {
                it.remove();
                continue;
            }
            // A bolt at offsets 0, 30, … 390 of the 400-tick storm: at most 14 bolts. The modulo
            // test relies on this running every tick.
            if ((now - storm.started()) % STORM_BEAT == 0) {
                stormCloud(level, storm);
                strike(level, storm);
            }
        }

        // Scourings: a blinding every beat until the cloud runs out.
        Iterator<Standing> cloud = scourings.iterator();
        while (cloud.hasNext()) {
            Standing c = cloud.next();
            ServerLevel level = server.m_129880_(c.dimension());
            if (level == null) {
                cloud.remove();
                continue;
            }
            long now = level.m_46467_();
            if (now >= c.until()) {
                cloud.remove();
                continue;
            }
            if ((now - c.started()) % SCOUR_BEAT == 0) {
                scour(level, c, now);
            }
        }
    }


    /**
     * Body UUID to the last game tick its hold still counts.
     */
    private static final Map<UUID, Long> held = new HashMap<>();
    private static final int LEAP_SEEN = 16;

    /** The save: a held being survives the blow that would end it, and the word
     *  ends with it. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Only server-side levels save, and an empty map skips the lookup.
        if (victim.m_9236_().f_46443_ || held.isEmpty()) return;
        Long until = held.get(victim.m_20148_());
        if (until == null) return;
        // A hold counts through the tick equal to its end, since only a later tick expires it.
        // Expired entries leave the map only here, when the body is next hurt, or on server stop.
        if (victim.m_9236_().m_46467_() > until) {
            held.remove(victim.m_20148_());
            return;
        }
        // Only a blow that would kill is caught.
        if (event.getAmount() < victim.m_21223_()) return;

        // The entry is removed before anything else, so one cast saves from exactly one lethal
        // blow.
        held.remove(victim.m_20148_());
        // Leaves the body at HOLDFAST_FLOOR health instead of dying: at 6 health a 20-point blow
        // becomes 5, leaving 1. At 1 health or less the blow becomes 0 and health is unchanged.
        event.setAmount(Math.max(0f, victim.m_21223_() - HOLDFAST_FLOOR));
        if (victim.m_9236_() instanceof ServerLevel level) {
            // End the hold's ring and outline, and flash once.
            try (var ignored = Sfx.as(HOLDFAST)) {
                Sfx.orbit(level, victim, Orbit.Look.WEAVE,
                        HOLDFAST_SPENT_RING, HOLDFAST.verb().colour(), HOLDFAST_SPENT_TICKS);
                Outline.end(level, HOLDFAST,
                        victim, Outline.Style.TIGHTEN);
                Outline.onBody(level, HOLDFAST,
                        victim, Outline.Style.FLASH,
                        HOLDFAST.verb().colour(), HOLDFAST_FLASH_TICKS);
            }
            level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.9f, 0.8f);
        }
        if (victim instanceof ServerPlayer saved) {
            saved.m_5661_(
                    Component.m_237115_("message.inkwright.holdfast.spent"), true);
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // These lists and the map are static. Clearing them keeps storms, clouds and holds from
        // carrying into the next server started in the same process.
        storms.clear();
        scourings.clear();
        held.clear();
    }
}
