package dev.evrevik.inkwright.common.entity.serpent;

import dev.evrevik.inkwright.common.cutscene.Cutscenes;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The magma that fills a serpent's spire while players climb it.
 *
 * <p>Heights and rates are measured in spire units, a 96th of the spire's height from foot to
 * crown, so the same numbers work on spires of every size. The level wells up to a first floor
 * once someone is climbing, then rises at a pace set by the lowest climber, holds while the
 * serpent fights or a climber watches a cutscene, and drains once the spire has been empty for
 * a while.
 */
public final class SpireMagma {

    /** ticks after the first climber before the magma appears */
    public static final int WELL_DELAY = 150;
    /** ticks the surface takes to well up from the bottom to the brim */
    public static final int WELL_TICKS = 60;
    /** where the magma appears, in spire units below the foot */
    public static final double BOTTOM = 2.0;
    /** the first floor, in spire units above the foot */
    public static final double BRIM = 0.3;
    /** the base rise per tick, in spire units */
    public static final double BASE = 0.005;
    /** the rise per tick while the lowest climber is far above the surface */
    public static final double HURRY = 0.03;
    /** the rise per tick while the lowest climber is close above the surface */
    public static final double SLOW = 0.0025;
    /** the gap, in spire units, beyond which the level hurries */
    public static final double FAR = 24.0;
    /** the gap, in spire units, below which the level slows */
    public static final double NEAR = 8.0;
    /** how far below the crown, in spire units, the level stops rising */
    public static final double CAP = 8.0;

    /** ticks the spire has to be empty before the level drains */
    public static final int EMPTY_TICKS = 200;
    /** the drain per tick, in spire units */
    public static final double DRAIN = 0.1;

    /** the least drain per tick while the serpent dies, in spire units */
    public static final double DEATH_DRAIN = 0.4;

    /** ticks before the end of the death hold by which the level has to be gone */
    public static final int DEATH_SPARE = 10;

    /** damage dealt to a body under the level each tick */
    public static final float BURN = 4.0f;
    /** seconds a body under the level is set on fire for */
    public static final int BURN_SECONDS = 8;

    /** how far below the surface feet have to be to count as submerged */
    public static final double SUNK = 0.05;
    /** how far inside the spire's radius a body has to stand to count as in it */
    public static final double MARGIN = 1.0;
    /** how far above the foot feet have to be to count as climbing */
    public static final double OVER_FOOT = 0.5;

    /** how far below the foot, in spire units, the burning reaches */
    public static final double POOL = 4.0;

    /** how far below a newcomer's feet the surface is dropped when it is above them */
    public static final double CLEAR = 1.5;

    /** ticks of age below which a player still counts as new */
    public static final int FRESH = 40;

    public static final double CHAMBER = 16.0d;

    /** how far inside the spire's radius a body has to stand to count as in it */
    public static final double INNER_LEAF = 1.0d;

    private static double tall(SerpentSpine.Spire sp) {
        // One spire unit. With foot 64 and crown 160 it is one block.
        return (sp.crownY() - sp.footY()) / 96.0;
    }

    /** The foot radius against a standard one of 13. */
    private static double across(SerpentSpine.Spire sp) {
        return sp.footRadius() / 13.0;
    }

    private static double flat(SerpentSpine.Spire sp, double x, double z) {
        return Math.hypot(x - sp.axisX(), z - sp.axisZ());
    }

    /** Where the level appears, below the foot. */
    public static double bottom(SerpentSpine.Spire sp) {
        return sp.footY() - BOTTOM * tall(sp);
    }

    /** The first floor the level wells up to, just above the foot. */
    public static double brim(SerpentSpine.Spire sp) {
        return sp.footY() + BRIM * tall(sp);
    }

    /** The highest the level rises, below the crown. */
    public static double cap(SerpentSpine.Spire sp) {
        return sp.crownY() - CAP * tall(sp);
    }

    /**
     * Whether a body is climbing the spire: above the foot by {@link #OVER_FOOT}, below the crown
     * and inside the spire's radius at its feet.
     */
    public static boolean climber(SerpentSpine.Spire sp, double x, double feet, double z) {
        // Climbing starts half a block above the foot, while submerged() reaches POOL units below
        // it, so a body in the pool can burn without counting as a climber.
        return feet >= sp.footY() + OVER_FOOT && feet < sp.crownY()
            && flat(sp, x, z) < sp.radiusAt(feet) - INNER_LEAF;
    }

    /** Whether a body is under the level inside the spire. Reaches further down than {@link #climber}. */
    public static boolean submerged(SerpentSpine.Spire sp, double x, double feet, double z, double surface) {
        return feet >= sp.footY() - POOL * tall(sp) && feet < sp.crownY() && feet < surface - SUNK
            && flat(sp, x, z) < sp.radiusAt(feet) - INNER_LEAF;
    }

    /**
     * The rise per tick: hurried while the lowest climber is far above the surface, slowed while
     * they are close, and the base rate otherwise or when nobody is climbing.
     */
    public static double rate(SerpentSpine.Spire sp, double surface, double lowest, double mult) {
        double v = tall(sp);
        double r = BASE;
        if (!Double.isNaN(lowest)) {
            double gap = lowest - surface;
            // The gaps scale with the spire. With foot 64 and crown 256 (v 2) the level hurries
            // beyond a 48-block gap and slows below 16.
            if (gap > FAR * v) {
                r = HURRY;
            } else if (gap < NEAR * v) {
                r = SLOW;
            }
        }
        return r * v * mult;
    }

    public static double rise(SerpentSpine.Spire sp, double surface, double lowest, double mult) {
        double cap = cap(sp);
        // A surface already at or above the cap is returned unchanged, not pulled down to it.
        if (surface >= cap) {
            return surface;
        }
        // With v 1 and mult 1, a hurrying level gains 0.03 blocks a tick until it meets the cap.
        return Math.min(cap, surface + rate(sp, surface, lowest, mult));
    }

    /**
     * Whether the serpent is fighting.
     *
     * @param state where the serpent is; sleep and the states at the wall are not fights
     */
    public static boolean inFight(MagmaSerpent.State state) {
        return state != MagmaSerpent.State.SLEEP && !state.atTheWall();
    }

    /**
     * How wide the spire is drawn at a height: the radius near the top of the 16-unit section the
     * height falls in, less {@link #INNER_LEAF}.
     */
    public static double drawnRadius(SerpentSpine.Spire sp, double y) {
        double v = tall(sp);
        // Splits the spire into six 16-unit sections counted from one unit below the foot. With
        // foot 64 and crown 160 (one block per unit), y 70.3 gives (70 - 63) / 16, so k is 0 and
        // the radius is read at 64 + 14 = 78.
        int k = (int) Math.floor((Math.floor(y) - (sp.footY() - v)) / (16.0 * v));
        // Clamping to 0..5 puts heights below the foot on the first section and heights near the
        // crown on the last.
        k = Math.max(0, Math.min(5, k));
        double top = sp.footY() + (16.0 * (k + 1) - 2) * v;
        return sp.radiusAt(top) - INNER_LEAF;
    }

    /** Whether a climber counts as new: never seen climbing before, or only just spawned. */
    public static boolean newcomer(boolean climbedBefore, int age) {
        return !climbedBefore || age < FRESH;
    }

    /**
     * What one tick found in the spire.
     *
     * @param lowest the feet of the lowest climber, or NaN if nobody is climbing
     * @param newcomer the feet of the lowest climber who is new here, or NaN if none is
     * @param watched whether any climber is watching a cutscene
     */
    public record Census(double lowest, double newcomer, boolean watched) {
        public static final Census NOBODY = new Census(Double.NaN, Double.NaN, false);

        public Census(double lowest, double newcomer) {
            this(lowest, newcomer, false);
        }
    }

    public SpireMagma() {
    }

    private Phase phase = Phase.IDLE;
    /** The surface's height, meaningful only while {@link #has} is set. */
    private double surface;

    private boolean has;
    private int ticks;
    private int empty;
    private Phase resume = Phase.RISING;

    /** The players climbing in the last census. */
    private final Set<UUID> inside = new HashSet<>();

    /** Every player seen climbing since the level was last idle. */
    private final Set<UUID> climbed = new HashSet<>();

    public Phase phase() {
        return phase;
    }

    /** The level to tell the serpent, or a far-below value when there is no magma. */
    public float level() {
        return has ? (float) surface : -1_000_000f;
    }

    public double surface() {
        return has ? surface : Double.NaN;
    }

    public int ticks() {
        return ticks;
    }

    public int empty() {
        return empty;
    }

    public Phase resume() {
        return resume;
    }

    /** Sets the phase and level outright; a NaN surface means no magma. */
    public void force(Phase phase, double surface) {
        this.phase = phase;
        this.has = !Double.isNaN(surface);
        // With no magma the surface is parked at 0. resume is left as it was.
        this.surface = has ? surface : 0;
        this.ticks = 0;
        this.empty = 0;
        this.inside.clear();
        if (phase == Phase.IDLE) {
            climbed.clear();
        }
    }

    /** Moves to a phase and restarts its tick count; going idle forgets who has climbed. */
    private void become(Phase next) {
        phase = next;
        ticks = 0;
        if (next == Phase.IDLE) {
            climbed.clear();
        }
    }

    /** Whether this pool and another are at the same point of the same phase. */
    public boolean sameAs(SpireMagma o) {
        // The surface only counts while there is magma; otherwise it is 0 or left from before the
        // drain ended.
        return phase == o.phase && has == o.has
            && (!has || surface == o.surface)
            && ticks == o.ticks && empty == o.empty && resume == o.resume;
    }

    @Override
    public String toString() {
        return phase + (has ? " at " + surface : " (none)")
            + ", " + ticks + " in, " + empty + " empty, resumes " + resume;
    }

    private void hold() {
        // Remembers the interrupted phase so that HOLDING can return to it.
        resume = phase;
        phase = Phase.HOLDING;
    }

    /** One tick with the climbers already counted. */
    public double step(SerpentSpine.Spire sp, Census census, boolean fight, double mult) {
        boolean anyone = !Double.isNaN(census.lowest());
        // Counts consecutive ticks with no climber and resets when anyone is found. It also grows
        // while holding, though HOLDING itself never drains.
        empty = anyone ? 0 : empty + 1;
        // a newcomer under the surface drops it to just below their feet
        if (has && !Double.isNaN(census.newcomer()) && census.newcomer() < surface - SUNK) {
            surface = Math.max(bottom(sp), census.newcomer() - CLEAR);
        }
        // a rising level waits while a climber watches a cutscene
        boolean waits = census.watched()
            && (phase == Phase.RISING || phase == Phase.HOLDING && resume == Phase.RISING);
        boolean held = fight || waits;
        double v = tall(sp);
        switch (phase) {
            case IDLE -> {
                if (anyone) become(Phase.WELLING);
            }

            case WELLING -> {
                if (fight) {
                    hold();
                } else if (empty > EMPTY_TICKS) {
                    // This ends the welling on the 201st empty tick. Without magma there is
                    // nothing to drain.
                    become(has ? Phase.DRAINING : Phase.IDLE);
                } else if (!has) {
                    // ticks counts only the delay before the magma appears. Welling up afterwards
                    // is bounded by height, not ticks.
                    if (++ticks >= WELL_DELAY) {
                        has = true;
                        surface = bottom(sp);
                    }
                } else {
                    double brim = brim(sp);
                    // from the bottom to the brim over WELL_TICKS
                    surface = Math.min(brim, surface + (BOTTOM + BRIM) * v / WELL_TICKS * mult);
                    if (surface >= brim) become(Phase.RISING);
                }
            }

            case RISING -> {
                if (held) hold();
                else if (empty > EMPTY_TICKS) become(Phase.DRAINING);
                else surface = rise(sp, surface, census.lowest(), mult);
            }

            case HOLDING -> {
                if (!held) {
                    // Resumes without become(), so the tick count is kept and a welling delay cut
                    // short by a fight carries on where it stopped.
                    phase = resume;
                }
            }

            case DRAINING -> {
                // Someone returning mid-drain resumes rising above the brim, or below it wells
                // back up from the current surface.
                if (fight) hold();
                else if (anyone) become(surface >= brim(sp) ? Phase.RISING : Phase.WELLING);
                else drainBy(sp, DRAIN * v * mult);
            }

            default -> {
            }
        }
        return level();
    }

    /**
     * One tick while the serpent dies: the level drains so that it is gone {@link #DEATH_SPARE}
     * ticks before the hold ends, and never slower than {@link #DEATH_DRAIN}.
     *
     * @param hold the ticks the death lasts
     */
    public double stepDying(SerpentSpine.Spire sp, int deathTime, int hold, double mult) {
        if (!has) {
            become(Phase.IDLE);
        } else {
            // Set directly rather than through become(), so ticks is left as it was.
            phase = Phase.DRAINING;
            // what is left of the level spread over the ticks left, never less than the death drain
            int left = Math.max(1, hold - DEATH_SPARE - deathTime);
            double need = (surface - bottom(sp)) / left;
            drainBy(sp, Math.max(DEATH_DRAIN * tall(sp) * mult, need));
        }
        return level();
    }

    private void drainBy(SerpentSpine.Spire sp, double by) {
        surface -= by;
        // Reaching the bottom ends the magma. Going idle also forgets who has climbed.
        if (surface <= bottom(sp)) {
            has = false;
            become(Phase.IDLE);
        }
    }

    /** One server tick: steps the level, tells the serpent, and burns and sounds while there is magma. */
    public void tick(MagmaSerpent serpent, ServerLevel level) {
        SerpentSpine.Spire sp = serpent.spire();
        if (sp == null) return;
        // Taken before the step so that rumble plays only on the tick the magma appears.
        boolean had = has;
        Census census = census(sp, level.m_6907_());
        step(sp, census, inFight(serpent.fightState()), RATE);
        serpent.setMagma(level());
        if (!has) return;
        if (!had) rumble(sp, level);
        burn(serpent, sp, level);
        sound(sp, level);
    }

    /** One server tick while the serpent dies: drains the level and keeps burning what is under it. */
    public void dying(MagmaSerpent serpent, ServerLevel level, int deathTime) {
        SerpentSpine.Spire sp = serpent.spire();
        if (sp == null) return;
        // The death hold is 180 ticks here, so with DEATH_SPARE 10 the level is gone by deathTime
        // 170.
        stepDying(sp, deathTime, 180, RATE);
        serpent.setMagma(level());
        // No census is taken while dying, so the climbers from the last one are forgotten.
        inside.clear();
        if (has) burn(serpent, sp, level);
    }

    /** Counts the living, non-spectating players climbing the spire. */
    private Census census(SerpentSpine.Spire sp, List<ServerPlayer> players) {
        double lowest = Double.NaN;
        double newcomer = Double.NaN;
        boolean watched = false;
        inside.clear();
        for (ServerPlayer p : players) {
            if (!p.m_6084_() || p.m_5833_()
                || !climber(sp, p.m_20185_(), p.m_20186_(), p.m_20189_())) {
                continue;
            }
            inside.add(p.m_20148_());
            if (Double.isNaN(lowest) || p.m_20186_() < lowest) lowest = p.m_20186_();
            // climbed.add returns false for a player already recorded, so the first census to find
            // a player marks them new. A player younger than FRESH ticks counts as new again.
            if (newcomer(!climbed.add(p.m_20148_()), p.f_19797_)
                && (Double.isNaN(newcomer) || p.m_20186_() < newcomer)) {
                newcomer = p.m_20186_();
            }
            watched |= Cutscenes.isWatching(p);
        }
        return new Census(lowest, newcomer, watched);
    }

    /** Burns every living thing under the level, except the serpent, spectators and players in cutscenes. */
    private void burn(MagmaSerpent serpent, SerpentSpine.Spire sp, ServerLevel level) {
        double low = sp.footY() - POOL * tall(sp);
        double high = Math.min(surface, sp.crownY());
        // Nothing can burn once the surface is at or below the pool's lowest reach.
        if (high <= low) return;
        // One block beyond the foot radius; submerged() does the exact radius test for each body.
        double r = sp.footRadius() + 1;
        AABB box = new AABB(
            sp.axisX() - r, low, sp.axisZ() - r, sp.axisX() + r, high, sp.axisZ() + r);
        double surface = this.surface;
        List<LivingEntity> in = level.m_6443_(LivingEntity.class, box, target ->
            target != serpent
                && !(target instanceof MagmaSerpent)
                && target.m_6084_()
                && !(target instanceof Player p && (p.m_5833_() || Cutscenes.isWatching(p)))
                && submerged(sp, target.m_20185_(), target.m_20186_(), target.m_20189_(), surface));
        for (LivingEntity e : in) {
            // fire-immune mobs are spared
            if (e.m_5825_()) continue;
            e.m_20254_(BURN_SECONDS);
            // The hiss plays only when the hurt call reports that damage was taken.
            if (e.m_6469_(level.m_269111_().m_269233_(), BURN)) {
                e.m_5496_(SoundEvents.f_11909_, 0.4f,
                    2f + e.m_217043_().m_188501_() * 0.4f);
            }
        }
    }

    /** Sounds and a screen shake at the foot when the magma first appears. */
    private void rumble(SerpentSpine.Spire sp, ServerLevel level) {
        Vec3 foot = new Vec3(sp.axisX(), sp.footY() + 1, sp.axisZ());
        level.m_6263_(null, foot.f_82479_, foot.f_82480_, foot.f_82481_,
            SoundEvents.f_11848_.m_203334_(), SoundSource.BLOCKS, 6.0f, 0.6f);
        level.m_6263_(null, foot.f_82479_, foot.f_82480_, foot.f_82481_,
            SoundEvents.f_12030_, SoundSource.BLOCKS, 2.0f, 0.6f);
        Sfx.shake(level, foot, 1.5f, 48.0 * tall(sp), 50);
    }

    /** Random pops and ambient sounds on the surface near climbers close to it. */
    private void sound(SerpentSpine.Spire sp, ServerLevel level) {
        RandomSource random = level.m_213780_();
        for (ServerPlayer p : level.m_6907_()) {
            // Only players found climbing in this tick's census hear it.
            if (!inside.contains(p.m_20148_())) continue;
            if (Math.abs(p.m_20186_() - surface) > 16) continue;
            // Pop and ambient are rolled separately, 1 in 10 and 1 in 40, so both can sound at one
            // spot on one tick.
            boolean pop = random.m_188503_(10) == 0;
            boolean ambient = random.m_188503_(40) == 0;
            if (!pop && !ambient) continue;
            double x = p.m_20185_() + (random.m_188500_() * 2 - 1) * 6;
            double z = p.m_20189_() + (random.m_188500_() * 2 - 1) * 6;
            // pull the spot back inside the drawn spire
            double reach = drawnRadius(sp, surface) - 0.5;
            double h = flat(sp, x, z);
            // The h check keeps the division off zero when the spot falls on the axis.
            if (h > reach && h > 1e-6) {
                x = sp.axisX() + (x - sp.axisX()) * reach / h;
                z = sp.axisZ() + (z - sp.axisZ()) * reach / h;
            }
            BlockPos at = BlockPos.m_274561_(x, surface, z);
            BlockState there = level.m_8055_(at);
            // only where the surface is open
            if (there.m_60804_(level, at) || !there.m_60819_().m_76178_()) continue;
            if (pop) {
                level.m_6263_(null, x, surface, z, SoundEvents.f_12032_, SoundSource.BLOCKS,
                    0.2f + random.m_188501_() * 0.2f, 0.9f + random.m_188501_() * 0.15f);
            }
            if (ambient) {
                level.m_6263_(null, x, surface, z,
                    SoundEvents.f_12030_, SoundSource.BLOCKS,
                    0.2f + random.m_188501_() * 0.2f, 0.9f + random.m_188501_() * 0.15f);
            }
        }
    }

    public void save(CompoundTag tag) {
        CompoundTag data = new CompoundTag();
        // phases are saved by name, not ordinal
        data.m_128359_("Phase", phase.name());
        // no surface is saved when there is no magma
        if (has) data.m_128347_("Surface", surface);
        data.m_128405_("Ticks", ticks);
        data.m_128405_("Empty", empty);
        data.m_128359_("Resume", resume.name());
        tag.m_128365_("SpireMagma", data);
    }

    public void load(CompoundTag tag) {
        CompoundTag data = tag.m_128469_("SpireMagma");
        // A missing or unknown name falls back to IDLE, and Resume falls back to RISING.
        phase = phaseOf(data.m_128461_("Phase"), Phase.IDLE);
        // The presence of Surface is what says there is magma, matching save().
        has = data.m_128441_("Surface");
        surface = has ? data.m_128459_("Surface") : 0;
        ticks = data.m_128451_("Ticks");
        empty = data.m_128451_("Empty");
        resume = phaseOf(data.m_128461_("Resume"), Phase.RISING);
        // who was climbing is not saved
        inside.clear();
        // With climbed empty, every climber counts as new on the first tick after loading and can
        // drop the surface below their feet.
        climbed.clear();
        // without magma only welling or holding can continue; anything else starts over
        if (!has && phase != Phase.WELLING && phase != Phase.HOLDING) phase = Phase.IDLE;
    }

    /** A phase by name, or {@code fallback} when no phase has that name. */
    private static Phase phaseOf(String name, Phase fallback) {
        for (Phase p : Phase.values()) {
            if (p.name().equals(name)) return p;
        }
        return fallback;
    }

    /**
     * The rate multiplier, from the {@code inkwright.magma.rate} system property; 1.0 when it is
     * missing, unparsable, not positive or not finite.
     */
    public static final double RATE = rateProperty();

    private static double rateProperty() {
        try {
            double r = Double.parseDouble(System.getProperty("inkwright.magma.rate", "1.0"));
            // NaN fails r > 0.0, and "Infinity" parses but is not finite; both fall back to 1.0.
            // The property is read once, when the class is initialised.
            return r > 0.0 && Double.isFinite(r) ? r : 1.0;
        } catch (NumberFormatException e) {
            return 1.0;
        }
    }

    public enum Phase {
        /** No magma and nobody climbing. */
        IDLE,
        /** Waiting to appear, then welling up to the brim. */
        WELLING,
        /** Rising towards the cap. */
        RISING,
        /** Held while the serpent fights or a climber watches a cutscene. */
        HOLDING,
        /** Draining after the spire has been empty. */
        DRAINING,
    }
}
