package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.ThroatEntity;
import dev.evrevik.inkwright.common.entity.TracedFigureEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.Hands;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Three spells worked through the body: {@link #LONG_MEASURE}, {@link #FLINCH} and {@link #THROAT}.
 *
 * <p><b>Long Measure</b> is a line drawn along the caster's gaze. Any non-player living thing,
 * projectile, falling block or item on it is pinned in place until the line lets go: when its time
 * runs out, the caster moves off, sneaks again, is hurt, or leaves. Everything held is then given
 * back its gravity and motion.
 *
 * <p><b>Flinch</b> braces the caster. While the brace stands, knockback is ignored and a direct
 * blow from in front is cancelled and dealt back to the attacker. Moving off the spot ends it.
 *
 * <p><b>Throat</b> raises a {@link ThroatEntity} a little ahead of the cast point, facing the
 * caster's yaw.
 */
public final class BodyFigures {

    /** A ray that pins what it crosses until the cast ends. */
    public static final Spell LONG_MEASURE = ModSpells.register("long_measure", ModGlyphs.BEARING_RAY,
            ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND, ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.96f, 0.78f, -0.44f, 0.78f),
                    Stroke.polyline(-0.7f, 0.74f, -0.7f, 0.10f),
                    Stroke.circle(-0.7f, -0.06f, 0.10f),
                    Stroke.polyline(-0.66f, 0.06f, -0.40f, -0.34f),
                    Stroke.polyline(-0.74f, 0.04f, -0.50f, -0.42f),
                    Stroke.polyline(-0.40f, -0.34f, 0.92f, -0.34f),
                    Stroke.polyline(0.06f, -0.72f, 0.06f, -0.36f),
                    Stroke.polyline(0.34f, -0.16f, 0.48f, -0.34f),
                    Stroke.circle(0.68f, -0.34f, 0.07f),
                    Stroke.polyline(0.92f, -0.52f, 0.92f, -0.16f)));

    public static final double MEASURE_STEP = 1.0;
    /** How far from the line a thing may be and still be caught. */
    public static final double MEASURE_WIDTH = Casting.rayWidth();
    /** Multiplier on the base lifetime of the line. */
    public static final int MEASURE_TERM = 3;

    /** Ticks between redraws of the line and of the held markers. */
    private static final int MEASURE_MARK = 20;
    /** Only the first this many catches get a standing marker; later ones get a one-off haze. */
    private static final int HAZED = 8;
    /** Radius used when clearing a held thing's marker. */
    private static final double HELD_REACH = 16.0;
    /** Ticks between stance re-syncs. */
    private static final int STANCE_BEAT = 10;
    /** Tag set on everything the line holds. */
    static final String MEASURE_TAG = "inkwright_long_measure";

    /** Full reach of the line. */
    public static double measureReach() {
        // The reach scales with the tempers' duration as well as with the bearing.
        return Casting.reachOf(LONG_MEASURE.toDiagram(List.of()).bearing())
                * Casting.shapeOf(LONG_MEASURE.toDiagram(List.of()).tempers()).duration();
    }

    /** How long the line stands at most, in ticks. */
    public static int measureMaxTicks() {
        // The base is 100 times the tempers' duration, rounded, then tripled. A duration of 1.5
        // gives 150 × 3 = 450 ticks.
        return Math.round(100.0F * Casting.shapeOf(
                LONG_MEASURE.toDiagram(List.of()).tempers()).duration()) * MEASURE_TERM;
    }

    /** A brace that ignores knockback and turns a blow from in front back on the attacker. */
    public static final Spell FLINCH = ModSpells.register("flinch", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.52f, 0.86f, -0.18f, 0.74f),
                    Stroke.polyline(0.18f, 0.74f, 0.52f, 0.86f),
                    Stroke.polyline(-0.34f, 0.78f, -0.08f, 0.28f),
                    Stroke.polyline(0.34f, 0.78f, 0.08f, 0.28f),
                    Stroke.circle(0.0f, 0.04f, 0.22f),
                    Stroke.polyline(0.88f, -0.64f, 0.26f, -0.14f),
                    Stroke.arc(0.0f, 0.04f, 0.50f, -100f, 130f),
                    Stroke.polyline(0.24f, -0.44f, 0.86f, -0.90f)));

    /** How long the brace stands. */
    public static final int FLINCH_BRACE_TICKS = 60;
    /** Least dot between the wearer's look and the attacker's direction for a blow to be turned. */
    public static final double FLINCH_FACING = 0.35;
    /** How far the wearer may drift from where the brace was set before it lapses. */
    public static final double FLINCH_STEP = 0.35;

    /** Raises a standing throat a little ahead of the cast point. */
    public static final Spell THROAT = ModSpells.register("throat", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    new Stroke[] {
                    Stroke.polyline(-0.94f, -0.36f, 0.84f, -0.18f), Stroke.polyline(-0.94f, 0.36f, 0.84f, 0.18f),
                    Stroke.polyline(-0.94f, -0.36f, -0.64f, -0.84f), Stroke.polyline(-0.94f, 0.36f, -0.64f, 0.84f),
                    Stroke.polyline(0.94f, -0.30f, 0.94f, 0.30f),
                    Stroke.polyline(-0.52f, 0.0f, 0.60f, 0.0f), Stroke.polyline(0.40f, -0.14f, 0.60f, 0.0f, 0.40f, 0.14f),
                    Stroke.circle(-0.24f, 0.0f, 0.08f), Stroke.polyline(0.04f, -0.10f, 0.04f, 0.10f),
                    Stroke.polyline(0.20f, 0.10f, 0.32f, -0.10f), Stroke.polyline(-0.50f, -0.06f, -0.62f, -0.26f),
                    Stroke.polyline(0.44f, 0.06f, 0.56f, 0.20f) }));

    /** Distance ahead of the cast point where the throat stands. */
    public static final double THROAT_STAND = 1.5;
    /** Multiplier on the base lifetime of the throat. */
    public static final int THROAT_TERM = 4;

    /** Lifetime of the throat, in ticks. */
    public static int throatHoldTicks() {
        // The same pattern uses magnitude: a magnitude of 1.0 gives 100 × 4 = 400 ticks.
        return Math.round(100.0F * Casting.shapeOf(
                THROAT.toDiagram(List.of()).tempers()).magnitude()) * THROAT_TERM;
    }

    private BodyFigures() {}

    public static void install() {
        SpellEffects.register(LONG_MEASURE, new Effects.LongMeasure());
        SpellEffects.register(FLINCH, new Effects.Flinch());
        SpellEffects.register(THROAT, new Effects.Throat());

        Reading.formatEffect("long_measure",
                () -> new Object[] {Math.round(measureReach()), measureMaxTicks() / 20});
        Reading.formatEffect("flinch", () -> new Object[] {3, 5});
        Reading.formatEffect("throat",
                () -> new Object[] {Math.round(20.0), Math.round(3.0), throatHoldTicks() / 20});
    }

    /** The verb's colour. */
    private static int tint(Spell spell) { return spell.verb().colour(); }

    /** The given yaw as a level unit vector; straight +Z if it has no length. */
    private static Vec3 flatLook(float yawDegrees) {
        float[] look = TracedFigureEntity.lookDirection(yawDegrees, 0f);
        Vec3 out = new Vec3(look[0], 0, look[2]);
        return out.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : out.m_82541_();
    }

    /** True when the point lies within {@code width} of the segment running {@code reach} along the
     *  axis from the origin. */
    public static boolean onLine(double ox, double oy, double oz, double ax, double ay, double az,
            double reach, double width, double px, double py, double pz) {
        // The axis must be of unit length (beginMeasure normalises it), so this dot product is the
        // distance along the line. Points behind the origin or past the reach are off the line.
        // Example: with origin (0,0,0), axis (1,0,0), reach 10 and width 0.5, the point (4, 0.3,
        // 0) has along 4 and a squared gap of 0.09, within 0.25, so it is on the line.
        double along = ax * (px - ox) + ay * (py - oy) + az * (pz - oz);
        if (along < 0 || along > reach) return false;
        double gx = px - (ox + ax * along);
        double gy = py - (oy + ay * along);
        double gz = pz - (oz + az * along);
        // Squared lengths are compared, so no square root is needed.
        return gx * gx + gy * gy + gz * gz <= width * width;
    }

    /* ----- Long Measure: the held line ----- */

    /** One drawn line: where it stands, who drew it and when it lets go. */
    private static final class Measure {
        private final ResourceKey<Level> dimension;
        private final UUID caster;
        /** Where the caster stood; moving away lets the line go. */
        private final Vec3 anchor;
        private final Vec3 origin;
        private final Vec3 axis;
        private final double reach;
        private final long until;
        /** Bearing of the line at its drawing, sent with the stance. */
        private final float yaw;
        private final float pitch;
        /** Set once the caster is seen not sneaking; a sneak after that lets the line go. */
        private boolean sneakSeen;
        /** How many things this line has caught. */
        private int held;
        /** Effect key of the line's standing sign. */
        private final int key;
        /** Tick the line was last drawn. */
        private long drawn = Long.MIN_VALUE;

        private Measure(ResourceKey<Level> dimension, UUID caster, Vec3 anchor, Vec3 origin, Vec3 axis,
                double reach, long until) {
            this.dimension = dimension;
            this.caster = caster;
            this.anchor = anchor;
            this.origin = origin;
            this.axis = axis;
            this.reach = reach;
            this.until = until;
            // Yaw and pitch are read back from the unit axis. An axis of (0,0,1) gives yaw 0 and
            // pitch 0, (-1,0,0) gives yaw 90, and straight down, (0,-1,0), gives pitch 90.
            this.yaw = (float) Math.toDegrees(Math.atan2(-axis.f_82479_, axis.f_82481_));
            // The y part is clamped to [-1, 1] because rounding can push it just past 1, and asin
            // would then give NaN.
            this.pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(axis.f_82480_, -1, 1)));
            this.key = Sfx.standingKey(dimension, caster, origin, axis, until);
        }
    }

    /**
     * Keyed by caster, so each caster has at most one line.
     */
    private static final Map<UUID, Measure> measures = new HashMap<>();
    /** A living thing pinned by the line, with the pose and motion it had when caught. */
    private static final class HeldBody {
        private final Measure measure;
        /** Tick its marker was last drawn. */
        private long marked;
        private final Vec3 at;
        private final float yRot;
        private final float xRot;
        private final float yBodyRot;
        private final float yHeadRot;
        /** Motion it had when caught, given back on release. */
        private final Vec3 motion;
        /** Whether it had gravity when caught, given back on release. */
        private final boolean hadGravity;
        /** Order of catching; only the first {@link #HAZED} get a standing marker. */
        private final int ordinal;

        private HeldBody(Measure measure, LivingEntity living, int ordinal) {
            this.measure = measure;
            this.ordinal = ordinal;
            this.at = living.m_20182_();
            this.yRot = living.m_146908_();
            this.xRot = living.m_146909_();
            this.yBodyRot = living.f_20883_;
            this.yHeadRot = living.f_20885_;
            this.motion = living.m_20184_();
            this.hadGravity = !living.m_20068_();
        }
    }

    private static final Map<UUID, HeldBody> lineStopped = new HashMap<>();

    /** A projectile, falling block or item held by the line; {@code caughtAt} is the tick it was taken. */
    private record LineArrested(Measure measure, Vec3 at, Vec3 motion, boolean hadGravity, int ordinal,
            long caughtAt) {}
    private static final Map<UUID, LineArrested> lineArrested = new HashMap<>();

    /** Held things whose marker was cleared because they are not loaded. */
    private static final Set<UUID> unseenHeld = new HashSet<>();

    /** Radius of the guard's sign. */
    public static final double FLINCH_GUARD = 0.30;

    /** A set brace: where the wearer stood, when it ends, where its sign stands and the sign's key. */
    private record Brace(Vec3 anchor, long until, Vec3 guard, int key) {}
    /**
     * Keyed by wearer, so a recast replaces the brace.
     */
    private static final Map<UUID, Brace> braced = new HashMap<>();

    /* ----- Queries ----- */

    /** Whether the wearer's line is out. */
    public static boolean isHoldingTheMeasure(Player wright) {
        return measures.containsKey(wright.m_20148_());
    }

    /** How many things the wearer's line is holding just now. */
    public static int heldOnTheLine(Player wright) {
        Measure measure = measures.get(wright.m_20148_());
        if (measure == null) return 0;
        int count = 0;
        // This counts records, including held things that are not loaded just now.
        for (HeldBody held : lineStopped.values()) if (held.measure == measure) count++;
        for (LineArrested caught : lineArrested.values()) if (caught.measure() == measure) count++;
        return count;
    }

    /** The motion a held thing had when caught; {@code null} when it is not held. */
    public static Vec3 heldMotionOf(UUID id) {
        LineArrested caught = lineArrested.get(id);
        if (caught != null) return caught.motion();
        HeldBody held = lineStopped.get(id);
        return held == null ? null : held.motion;
    }

    /** Whether the wearer's brace is still up. */
    public static boolean isBraced(Player wright) {
        Brace set = braced.get(wright.m_20148_());
        // A brace that has run out can stay in the map until keepBraced next reaches it, so the
        // time is checked here too.
        return set != null && wright.m_9236_().m_46467_() < set.until();
    }

    /* ----- The spells' effects ----- */

    private static final class Effects {

        private static final class LongMeasure implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (caster instanceof ServerPlayer wright) {
                    beginMeasure(level, wright);
                }
            }
        }

        private static final class Flinch implements SpellEffects.Effect {
            @Override
            public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
                if (caster instanceof ServerPlayer wright) {
                    setTheFeet(level, wright);
                }
            }
        }

        private static final class Throat implements SpellEffects.Effect {
            @Override
            public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (caster instanceof ServerPlayer wright) {
                    raiseThroat(level, wright, at);
                }
            }
        }
    }

    /* ----- Mechanism: Long Measure ----- */

    private static void beginMeasure(ServerLevel level, ServerPlayer wright) {
        // Drawing a new line drops the old one — the caster holds one line at a time.
        Measure old = measures.remove(wright.m_20148_());
        // The old line is already out of the map when letGoAll runs. Its stance reset is sent
        // before the new line's stance below.
        if (old != null) letGoAll(level, old, wright);

        Vec3 origin = wright.m_146892_();
        // The axis is normalised because onLine treats it as a unit vector.
        Vec3 axis = wright.m_20154_().m_82541_();
        Vec3 end = Casting.rayEnd(level, wright, measureReach());
        // The reach is at least MEASURE_STEP, one block, even when the ray stops right at the
        // eyes.
        double reach = Math.max(MEASURE_STEP, end.m_82546_(origin).m_82553_());

        Measure measure = new Measure(level.m_46472_(), wright.m_20148_(), wright.m_20182_(),
                origin, axis, reach, level.m_46467_() + measureMaxTicks());
        measures.put(wright.m_20148_(), measure);
        drawTheLine(level, measure);
        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS,
                1.2f, 0.55f);

        // Things already on the line are caught at once; later ones are caught by the per-tick
        // sweep.
        int took = sweepLine(level, measure);
        InkwrightNetwork.syncStance(wright, 1, measure.yaw, measure.pitch);
        wright.m_5661_(Component.m_237110_("message.inkwright.long_measure.held", took), true);
    }

    /** Draws the line as a standing arc from just past the hand to its reach. */
    private static void drawTheLine(ServerLevel level, Measure measure) {
        measure.drawn = level.m_46467_();
        int key = measure.key;
        int life = Sfx.standingLife(MEASURE_MARK, level.m_46467_(), measure.until);
        try (var ignored = Sfx.as(LONG_MEASURE, key, life)) {
            Sfx.arc(level, measure.origin.m_82549_(measure.axis.m_82490_(0.8)),
                    measure.origin.m_82549_(measure.axis.m_82490_(measure.reach)), tint(LONG_MEASURE));
        }
    }

    /** Catches every non-player on the line that is not yet held; returns how many were taken. */
    private static int sweepLine(ServerLevel level, Measure measure) {
        Vec3 end = measure.origin.m_82549_(measure.axis.m_82490_(measure.reach));
        // The box is only a coarse filter. It is grown so that a thing whose middle lies within
        // MEASURE_WIDTH of the line is still found. onLine makes the decision, testing each thing
        // at half its height.
        AABB box = new AABB(measure.origin, end).m_82400_(MEASURE_WIDTH + 0.5);
        int took = 0;
        for (Entity found : level.m_6249_((Entity) null, box,
                inside -> onLine(measure.origin.f_82479_, measure.origin.f_82480_, measure.origin.f_82481_,
                        measure.axis.f_82479_, measure.axis.f_82480_, measure.axis.f_82481_, measure.reach,
                        MEASURE_WIDTH, inside.m_20185_(), inside.m_20186_() + inside.m_20206_() * 0.5,
                        inside.m_20189_()))) {
            // Players, the caster included, are never caught.
            if (found instanceof Player) continue;
            if (found instanceof LivingEntity living) {
                // sweepLine runs every tick, so things already held are skipped. Catching them
                // again would overwrite the stored pose and motion with the pinned ones. The check
                // spans every line, so a thing is held by at most one line.
                if (lineStopped.containsKey(living.m_20148_())) continue;
                // The HeldBody is built before pinBody runs, so it keeps the motion and gravity
                // the body had before it was stopped. Pinning first would store a zero motion and
                // hand that back on release. Its ordinal is the count before this catch, so the
                // first catch is 0 and only ordinals 0 to 7 get a standing marker.
                HeldBody held = new HeldBody(measure, living, measure.held);
                lineStopped.put(living.m_20148_(), held);
                // wrapHeld has just drawn the marker, so the next redraw comes MEASURE_MARK ticks
                // from now.
                held.marked = level.m_46467_();
                // The tag is how onJoin spots a thing that was saved while held.
                living.m_20049_("inkwright_long_measure");
                pinBody(living, held);
                wrapHeld(level, measure, living, held.ordinal);
                measure.held++;
                took++;
                continue;
            }
            // Besides living things, only projectiles, falling blocks and items are held.
            if (!(found instanceof Projectile || found instanceof FallingBlockEntity || found instanceof ItemEntity)
                    || lineArrested.containsKey(found.m_20148_())) continue;
            int ordinal = measure.held;
            // Motion and gravity go into the record before they are cleared below. Swapping these
            // steps would lose what release gives back.
            lineArrested.put(found.m_20148_(), new LineArrested(measure, found.m_20182_(), found.m_20184_(),
                    !found.m_20068_(), ordinal, level.m_46467_()));
            found.m_20049_("inkwright_long_measure");
            found.m_20242_(true);
            found.m_20256_(Vec3.f_82478_);
            wrapHeld(level, measure, found, ordinal);
            measure.held++;
            took++;
        }
        return took;
    }

    /**
     * Draws the haze around a held thing, if anyone can see it. The first {@link #HAZED} catches get a
     * keyed, standing haze; later ones get a one-off haze.
     */
    private static void wrapHeld(ServerLevel level, Measure measure, Entity fresh, int freshOrdinal) {
        Vec3 at = fresh.m_20182_().m_82520_(0, fresh.m_20206_() * 0.55, 0);
        double size = fresh.m_20205_() + 0.5;
        if (!Sfx.watched(level, at, size)) return;
        if (freshOrdinal >= HAZED) {
            try (var ignored = Sfx.as(LONG_MEASURE)) {
                Sfx.haze(level, at, size, tint(LONG_MEASURE), 26);
            }
            return;
        }
        int key = hazeKey(measure, fresh.m_20148_());
        int life = Sfx.standingLife(MEASURE_MARK, level.m_46467_(), measure.until);
        try (var ignored = Sfx.as(LONG_MEASURE, key, life)) {
            Sfx.haze(level, at, size, tint(LONG_MEASURE), 26);
        }
    }

    /** Clears the marker of a held thing that is no longer loaded, once. */
    private static void hideHeld(ServerLevel level, Measure measure, UUID id, Vec3 at, int ordinal) {
        // add returns true only the first time, so an unloaded thing's marker is cleared once,
        // however many ticks it stays unloaded.
        if (ordinal < HAZED && unseenHeld.add(id)) {
            Sfx.unstand(level, at, LONG_MEASURE, hazeKey(measure, id), HELD_REACH);
        }
    }

    /** Clears a held thing's marker, unless it was already cleared while it was not loaded. */
    private static void unwrapHeld(ServerLevel level, Measure measure, UUID id, Vec3 at, int ordinal) {
        // remove returns true when the marker was already cleared while the thing was unloaded, so
        // it is not cleared twice. Either way the id leaves the set.
        if (ordinal < HAZED && !unseenHeld.remove(id)) {
            Sfx.unstand(level, at, LONG_MEASURE, hazeKey(measure, id), HELD_REACH);
        }
    }

    /** Marker key of one held thing: the line's key folded with the thing's id. */
    private static int hazeKey(Measure measure, UUID id) {
        return Sfx.standingKey(measure.key, id);
    }

    /** Holds a body exactly where and as it was caught. */
    private static void pinBody(LivingEntity living, HeldBody held) {
        living.m_20256_(Vec3.f_82478_);
        living.f_19812_ = false;
        living.m_20242_(true);
        living.f_19789_ = 0;
        living.m_6034_(held.at.f_82479_, held.at.f_82480_, held.at.f_82481_);
        living.m_146922_(held.yRot);
        living.m_146926_(held.xRot);
        living.f_19859_ = held.yRot;
        living.f_19860_ = held.xRot;
        living.f_20883_ = held.yBodyRot;
        living.f_20884_ = held.yBodyRot;
        living.f_20885_ = held.yHeadRot;
        living.f_20886_ = held.yHeadRot;
        if (living instanceof net.minecraft.world.entity.Mob mob) Stillness.still(mob);
    }

    private static void unpinBody(LivingEntity living, HeldBody held) {
        living.m_20137_("inkwright_long_measure");
        living.m_20242_(!held.hadGravity);  // gravity back only if it had it
        living.m_20256_(held.motion);       // the motion it had when caught
        living.f_19812_ = true;
        // Stillness.still in pinBody is matched here by release, and by releaseOnLoad in onJoin.
        if (living instanceof net.minecraft.world.entity.Mob mob) Stillness.release(mob);
    }

    /** Releases everything the line holds, breaks the line and ends the caster's stance. */
    private static void letGoAll(ServerLevel level, Measure measure, ServerPlayer wright) {
        int released = 0;
        Iterator<Map.Entry<UUID, HeldBody>> bodies = lineStopped.entrySet().iterator();
        while (bodies.hasNext()) {
            Map.Entry<UUID, HeldBody> entry = bodies.next();
            // Records of this line are dropped and their markers cleared even for things not
            // loaded just now. Those things keep the tag and are dealt with by onJoin when next
            // loaded from disk. released counts only loaded things.
            if (entry.getValue().measure != measure) continue;
            bodies.remove();
            unwrapHeld(level, measure, entry.getKey(), entry.getValue().at, entry.getValue().ordinal);
            if (level.m_8791_(entry.getKey()) instanceof LivingEntity living) {
                unpinBody(living, entry.getValue());
                released++;
            }
        }
        Iterator<Map.Entry<UUID, LineArrested>> things = lineArrested.entrySet().iterator();
        while (things.hasNext()) {
            Map.Entry<UUID, LineArrested> entry = things.next();
            if (entry.getValue().measure() != measure) continue;
            things.remove();
            unwrapHeld(level, measure, entry.getKey(), entry.getValue().at(), entry.getValue().ordinal());
            Entity found = level.m_8791_(entry.getKey());
            if (found != null) {
                found.m_20137_("inkwright_long_measure");
                found.m_20242_(!entry.getValue().hadGravity());  // gravity back only if it had it
                found.m_20256_(entry.getValue().motion());
                found.f_19812_ = true;
                released++;
            }
        }
        // Clear the line's sign and mark where it broke.
        Sfx.unstand(level, measure.origin, LONG_MEASURE, measure.key, measure.reach);
        try (var ignored = Sfx.as(LONG_MEASURE)) {
            Sfx.fracture(level, measure.origin.m_82549_(measure.axis.m_82490_(1.2)), 1.4, tint(LONG_MEASURE));
        }
        level.m_5594_(null, BlockPos.m_274446_(measure.origin), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.1f, 1.5f);
        // wright is null when the caster has left the level or is dead. The line still lets go,
        // but no stance or message is sent.
        if (wright != null) {
            InkwrightNetwork.syncStance(wright, 0, 0, 0);
            wright.m_5661_(Component.m_237110_("message.inkwright.long_measure.let_go", released), true);
        }
    }

    /* ----- Mechanism: Flinch ----- */

    private static void setTheFeet(ServerLevel level, ServerPlayer wright) {
        Vec3 guard = Hands.of(wright);
        int key = Sfx.standingKey(wright.m_20148_(), level.m_46467_(), "flinch");
        // put returns the brace being replaced, and its sign is cleared. The key folds in the game
        // time, so old and new signs have different keys, and clearing the old one leaves the new
        // one standing.
        Brace old = braced.put(wright.m_20148_(),
                new Brace(wright.m_20182_(), level.m_46467_() + FLINCH_BRACE_TICKS, guard, key));
        if (old != null) dropGuard(level, old);
        // The guard's sign stands for as long as the brace does.
        try (var ignored = Sfx.as(FLINCH, key, FLINCH_BRACE_TICKS)) {
            Sfx.shockwave(level, guard, Hands.facing(wright), FLINCH_GUARD, tint(FLINCH));
        }
        level.m_5594_(null, wright.m_20183_(), SoundEvents.f_11677_, SoundSource.PLAYERS, 0.9f, 0.7f);
        InkwrightNetwork.syncStance(wright, 2, wright.m_146908_(), 0f);
        wright.m_5661_(Component.m_237115_("message.inkwright.flinch.set"), true);
    }

    /** Clears the guard's sign. */
    private static void dropGuard(ServerLevel level, Brace set) {
        Sfx.unstand(level, set.guard(), FLINCH, set.key(), FLINCH_GUARD);
    }

    /** Raises the throat ahead of the cast point, facing the caster's yaw, owned by the caster. */
    private static void raiseThroat(ServerLevel level, ServerPlayer wright, Vec3 at) {
        float facing = wright.m_146908_();
        Vec3 axis = flatLook(facing);
        // The axis is flat, so the throat stands 1.5 blocks ahead at the cast point's height,
        // whatever the caster's pitch.
        Vec3 base = at.m_82549_(axis.m_82490_(THROAT_STAND));
        ThroatEntity chute = new ThroatEntity(ModEntities.THROAT.get(), level);
        chute.m_7678_(base.f_82479_, base.f_82480_, base.f_82481_, facing, 0f);
        chute.setFacing(facing);
        chute.setLifetime(throatHoldTicks());
        chute.setTint(tint(THROAT));
        chute.setOwner(wright.m_20148_());
        level.m_7967_(chute);
        // Rings at the throat's mouth and twenty blocks along its axis.
        Vec3 up = new Vec3(0, 2.0, 0);
        Sfx.shockwave(level, base.m_82549_(up), axis, 2.0, tint(THROAT));
        // The second ring is 20 blocks along the axis, and both rings are 2 blocks up.
        Sfx.shockwave(level, base.m_82549_(axis.m_82490_(20.0)).m_82549_(up), axis, 2.0, tint(THROAT));
        level.m_5594_(null, BlockPos.m_274446_(base), SoundEvents.f_11736_, SoundSource.PLAYERS,
                0.9f, 1.4f);
        wright.m_5661_(Component.m_237115_("message.inkwright.throat.stood"), true);
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class BodyHooks {
        private BodyHooks() {}

        /** Runs the held lines and the braces at the end of every server tick. */
        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // Runs once per tick, in the END phase only.
            if (event.phase != TickEvent.Phase.END) return;
            for (ServerLevel level : event.getServer().m_129785_()) {
                holdTheMeasure(level);
                keepBraced(level);
            }
        }

        private static void holdTheMeasure(ServerLevel level) {
            long now = level.m_46467_();
            if (!measures.isEmpty()) {
                Iterator<Map.Entry<UUID, Measure>> holding = measures.entrySet().iterator();
                while (holding.hasNext()) {
                    Measure measure = holding.next().getValue();
                    if (!measure.dimension.equals(level.m_46472_())) continue;  // each level holds its own lines
                    Player found = level.m_46003_(measure.caster);
                    ServerPlayer wright = found instanceof ServerPlayer sp ? sp : null;
                    if (found == null || !found.m_6084_()) {
                        // The caster is gone from this level or dead — the line lets go.
                        holding.remove();
                        letGoAll(level, measure, wright);
                        continue;
                    }
                    if (now >= measure.until) {
                        holding.remove();
                        letGoAll(level, measure, wright);
                        continue;
                    }
                    // Moving more than a block from where the line was drawn lets it go.
                    if (found.m_20182_().m_82557_(measure.anchor) > 1.0) {
                        holding.remove();
                        letGoAll(level, measure, wright);
                        continue;
                    }
                    // Once the caster has been seen not sneaking, a sneak lets the line go; a sneak
                    // still held from the casting does not.
                    if (!found.m_6144_()) {
                        measure.sneakSeen = true;
                    } else if (measure.sneakSeen) {
                        holding.remove();
                        letGoAll(level, measure, wright);
                        continue;
                    }
                    // Each tick catches whatever has come onto the line since the last sweep.
                    sweepLine(level, measure);
                    // Redraw on the line's beat when watched, at most once a tick.
                    if (now != measure.drawn && Sfx.onBeat(now, MEASURE_MARK, measure.key)
                            && Sfx.watched(level, measure.origin, measure.reach)) {
                        drawTheLine(level, measure);
                    }
                    // The stance is re-sent on ticks divisible by STANCE_BEAT.
                    if (wright != null && now % STANCE_BEAT == 0) {
                        InkwrightNetwork.syncStance(wright, 1, measure.yaw, measure.pitch);
                    }
                }
            }

            // Held bodies are re-pinned every tick; ones that died are dropped from the hold.
            if (!lineStopped.isEmpty()) {
                Iterator<Map.Entry<UUID, HeldBody>> frozen = lineStopped.entrySet().iterator();
                while (frozen.hasNext()) {
                    Map.Entry<UUID, HeldBody> entry = frozen.next();
                    HeldBody held = entry.getValue();
                    if (!held.measure.dimension.equals(level.m_46472_())) continue;
                    Entity found = level.m_8791_(entry.getKey());
                    if (found == null) {
                        // Not loaded: clear its marker once, and keep the record.
                        hideHeld(level, held.measure, entry.getKey(), held.at, held.ordinal);
                        continue;
                    }
                    // The thing is loaded again, so a later unload will clear its marker again.
                    if (!unseenHeld.isEmpty()) unseenHeld.remove(entry.getKey());  // loaded again
                    // A loaded entity that is dead, or is not living, is dropped from the hold and
                    // its marker cleared. It is not unpinned.
                    if (found.m_6084_() && found instanceof LivingEntity living) {
                        // The body is re-pinned every tick from the caught snapshot, so anything
                        // that moved it during the tick does not carry over.
                        pinBody(living, held);
                        if (now - held.marked >= MEASURE_MARK) {
                            held.marked = now;
                            if (held.ordinal < HAZED) wrapHeld(level, held.measure, living, held.ordinal);
                        }
                        continue;
                    }
                    frozen.remove();
                    unwrapHeld(level, held.measure, entry.getKey(), held.at, held.ordinal);
                }
            }
            // This return ends the whole method. Anything added below would be skipped whenever
            // nothing is arrested.
            if (lineArrested.isEmpty()) return;
            Iterator<Map.Entry<UUID, LineArrested>> things = lineArrested.entrySet().iterator();
            while (things.hasNext()) {
                Map.Entry<UUID, LineArrested> entry = things.next();
                LineArrested caught = entry.getValue();
                if (!caught.measure().dimension.equals(level.m_46472_())) continue;
                Entity found = level.m_8791_(entry.getKey());
                if (found == null) {
                    hideHeld(level, caught.measure(), entry.getKey(), caught.at(), caught.ordinal());
                    continue;
                }
                if (!unseenHeld.isEmpty()) unseenHeld.remove(entry.getKey());
                if (!found.m_6084_()) {
                    things.remove();
                    unwrapHeld(level, caught.measure(), entry.getKey(), caught.at(), caught.ordinal());
                    continue;
                }
                found.m_20256_(Vec3.f_82478_);
                found.m_6034_(caught.at().f_82479_, caught.at().f_82480_, caught.at().f_82481_);
                // Keep a held falling block's fall time from running on.
                if (found instanceof FallingBlockEntity falling && falling.f_31942_ > 1) {
                    falling.f_31942_ = 2;
                }
                // There is no redraw on the catch tick, since sweepLine's wrapHeld has just drawn
                // the marker. After that, redraws come only on the beat.
                if (caught.ordinal() < HAZED && now != caught.caughtAt()
                        && Sfx.onBeat(now, MEASURE_MARK, hazeKey(caught.measure(), entry.getKey()))) {
                    wrapHeld(level, caught.measure(), found, caught.ordinal());
                }
            }
        }

        /** Damage actually taken by the caster lets the line go; zero-damage hits do not. */
        @SubscribeEvent
        public static void onDamaged(LivingDamageEvent event) {
            if (measures.isEmpty()) return;
            if (!(event.getEntity() instanceof ServerPlayer struck)) return;
            if (event.getAmount() <= 0) return;
            // Removing the line before letGoAll keeps it from being let go twice. A player with no
            // line gets null.
            Measure measure = measures.remove(struck.m_20148_());
            if (measure != null) {
                letGoAll(struck.m_284548_(), measure, struck);
            }
        }

        /**
         * A thing loaded from disk with the line's tag but no hold on record was saved while held;
         * it is untagged and given its gravity back.
         */
        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent event) {
            Entity entity = event.getEntity();
            // Only things read from disk are checked here.
            if (!event.loadedFromDisk()) return;
            if (!entity.m_19880_().contains("inkwright_long_measure")) return;
            if (lineStopped.containsKey(entity.m_20148_()) || lineArrested.containsKey(entity.m_20148_())) return;
            entity.m_20137_("inkwright_long_measure");
            // Gravity is switched on whatever it was when caught, and the caught motion is not
            // given back, because no record of either is left.
            entity.m_20242_(false);
            if (entity instanceof net.minecraft.world.entity.Mob mob) Stillness.releaseOnLoad(mob);
        }

        /** Ends braces that ran out or whose wearer moved off the spot, and re-syncs the stance on a beat. */
        private static void keepBraced(ServerLevel level) {
            if (braced.isEmpty()) return;
            long now = level.m_46467_();
            // The keys are copied because braces are removed inside the loop.
            for (UUID who : List.copyOf(braced.keySet())) {
                Brace set = braced.get(who);
                if (set == null) continue;
                Player found = level.m_46003_(who);
                // Every level visits every brace. A wearer who is not in this level keeps the
                // brace until it runs out.
                if (found == null) {
                    if (now >= set.until()) {
                        braced.remove(who);
                        ServerPlayer away = level.m_7654_().m_6846_().m_11259_(who);
                        if (away != null) InkwrightNetwork.syncStance(away, 0, 0, 0);
                    }
                    continue;
                }
                // A brace that runs its full time needs no dropGuard, because its sign was stood
                // for FLINCH_BRACE_TICKS and lapses with it. Only the early lapse below clears the
                // sign.
                if (now >= set.until()) {
                    braced.remove(who);
                    if (found instanceof ServerPlayer eased) {
                        InkwrightNetwork.syncStance(eased, 0, 0, 0);
                    }
                    continue;
                }
                // The squared distance is compared with 0.35 × 0.35 = 0.1225, so drifting more
                // than 0.35 blocks lapses the brace.
                if (found.m_20182_().m_82557_(set.anchor()) > FLINCH_STEP * FLINCH_STEP) {
                    braced.remove(who);
                    dropGuard(level, set);
                    if (found instanceof ServerPlayer moved) {
                        InkwrightNetwork.syncStance(moved, 0, 0, 0);
                        moved.m_5661_(Component.m_237115_("message.inkwright.flinch.lapsed"), true);
                    }
                    continue;
                }
                if (found instanceof ServerPlayer planted && now % STANCE_BEAT == 0) {
                    InkwrightNetwork.syncStance(planted, 2, planted.m_146908_(), 0f);
                }
            }
        }

        /**
         * While braced, a direct blow from a living attacker in front of the wearer is cancelled and
         * dealt back to the attacker. Thorns damage and indirect hits are left alone.
         */
        @SubscribeEvent
        public static void onHurt(LivingHurtEvent event) {
            if (braced.isEmpty()) return;
            if (!(event.getEntity() instanceof ServerPlayer warded)) return;
            ServerLevel level = warded.m_284548_();
            Brace set = braced.get(warded.m_20148_());
            // The time is checked because an expired brace may still be on record.
            if (set == null || level.m_46467_() >= set.until()) return;
            if (event.getSource().m_276093_(DamageTypes.f_268440_)) return;
            Entity attacker = event.getSource().m_7639_();
            // Only blows where the attacker is also the direct source are turned. A projectile hit
            // has the projectile as its direct source and is left alone.
            if (!(attacker instanceof LivingEntity swinger) || event.getSource().m_7640_() != attacker) {
                return;
            }
            Vec3 toward = swinger.m_20182_().m_82546_(warded.m_20182_());
            // An attacker standing on the wearer's spot gives no direction that can be normalised.
            if (toward.m_165925_() < 1.0e-4) return;
            // The look includes pitch. With a level look, the dot is 1.0 straight ahead and 0 at
            // the side, so 0.35 turns blows from about 70 degrees either side of straight ahead.
            if (warded.m_20154_().m_82541_().m_82526_(toward.m_82541_()) < FLINCH_FACING) return;
            // The amount is read before cancelling and dealt back in full.
            float amount = event.getAmount();
            event.setCanceled(true);
            // Clear the attacker's hurt cooldown so the turned blow lands at once.
            swinger.f_19802_ = 0;
            swinger.m_6469_(level.m_269111_().m_269374_(warded), amount);  // turned onto the attacker
            Vec3 chest = warded.m_146892_().m_82549_(toward.m_82541_().m_82490_(0.8));
            try (var ignored = Sfx.as(FLINCH)) {
                Sfx.slash(level, chest, toward.m_82541_(), 0f, 1.6, tint(FLINCH));
                Sfx.arc(level, chest, swinger.m_20182_().m_82520_(0, swinger.m_20206_() * 0.6, 0), tint(FLINCH));
            }
            level.m_5594_(null, warded.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS,
                    1.0f, 0.8f);
            warded.m_5661_(Component.m_237110_("message.inkwright.flinch.turned",
                    swinger.m_5446_()), true);
        }

        /** A braced wearer takes no knockback. */
        @SubscribeEvent
        public static void onKnockback(LivingKnockBackEvent event) {
            if (braced.isEmpty()) return;
            if (!(event.getEntity() instanceof ServerPlayer warded)) return;
            Brace set = braced.get(warded.m_20148_());
            if (set != null && warded.m_284548_().m_46467_() < set.until()) event.setCanceled(true);
        }
        @SubscribeEvent
        public static void stopping(ServerStoppingEvent event) {
            // Release everything held before it is saved.
            for (ServerLevel level : event.getServer().m_129785_()) {
                // Bodies and things get their caught gravity and motion back, and their tag
                // removed, before the world is saved. The records stay until serverStopped.
                for (Map.Entry<UUID, HeldBody> entry : lineStopped.entrySet()) {
                    if (level.m_8791_(entry.getKey()) instanceof LivingEntity living) unpinBody(living, entry.getValue());
                }
                for (Map.Entry<UUID, LineArrested> entry : lineArrested.entrySet()) {
                    Entity found = level.m_8791_(entry.getKey());
                    if (found != null) {
                        found.m_20137_("inkwright_long_measure");
                        found.m_20242_(!entry.getValue().hadGravity());  // gravity back only if it had it
                        found.m_20256_(entry.getValue().motion());
                    }
                }
            }
        }

        /** The server has stopped; drop all records. */
        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            measures.clear();
            lineStopped.clear();
            lineArrested.clear();
            unseenHeld.clear();
            braced.clear();
        }
    }

}
