package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.entity.WeftBoltEntity;
import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;
import dev.evrevik.inkwright.common.spell.book.CataclysmFigures;
import dev.evrevik.inkwright.common.spell.book.PhysicFigures;
import dev.evrevik.inkwright.common.spell.book.SnareFigures;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresB;
import dev.evrevik.inkwright.common.weft.SaltLines;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Turns a written diagram into its effect. Verbs harm and heal; the Bearing picks who; the Tempers reshape magnitude,
 * duration, radius, and restraint.
 */
public final class Casting {
    /** The radius the touch Bearing acts in around the touch point, before Split scales it. */
    private static final double TOUCH_RADIUS = 1.5;
    /** How far from the eye the touch point may lie. */
    private static final double TOUCH_REACH = 4.5;

    /** The "zone" Bearing's fixed radius before Split scales it. */
    private static final double ZONE_RADIUS = 4.0;

    /** The "ray" Bearing's reach before Split scales it. */
    private static final double RAY_LENGTH = 12.0;

    /** How close to the look ray an entity has to be to be "hit" along a ray. */
    private static final double RAY_WIDTH = 1.5;

    /** Chain carries the effect to entities this close to the primary target. */
    private static final double CHAIN_RADIUS = 3.0;

    /** Base values of the verbs. Amplify scales the strengths, Extend the durations. */
    public static final int KINDLE_SECONDS = 4;
    public static final float SEVER_DAMAGE = 4.0F;
    public static final float UNMAKE_DAMAGE = 7.0F;
    public static final float MEND_HEALING = 4.0F;
    public static final double MOVE_PUSH = 0.8;
    public static final double MOVE_LIFT = 0.35;
    public static final int BIND_TICKS = 100;
    public static final int REVEAL_TICKS = 200;
    public static final int WARD_TICKS = 100;

    /** Ground hue left by a thrown stone. */
    static final int STONE_GROUND = 0xFF8A8078;
    /** Ground hue left by a thrust. */
    private static final int IRON_GROUND = 0xFFC0C8D8;

    /** The base reach of a Bearing; zero for Bearings without one. */
    public static double reachOf(final Bearing bearing) {
        // Sigil shares the zone radius; self and bolt have no reach here, so they get 0.
        if (bearing == ModGlyphs.BEARING_TOUCH.get()) return TOUCH_RADIUS;
        if (bearing == ModGlyphs.BEARING_ZONE.get() || bearing == ModGlyphs.BEARING_SIGIL.get()) return ZONE_RADIUS;
        if (bearing == ModGlyphs.BEARING_RAY.get()) return RAY_LENGTH;
        return 0.0;
    }

    public static double rayWidth() {
        return RAY_WIDTH;
    }

    public static double chainRadius() {
        return CHAIN_RADIUS;
    }

    private Casting() {}

    /** Resolve a written diagram in {@code level}. */
    public static void perform(final Diagram diagram, final ServerLevel level, final Player caster, final Vec3 at) {
        // No casting while the caster is in a spirit trial.
        if (caster instanceof ServerPlayer player && SpiritTrials.active(player)) return;
        // Validity is checked before the Physic figures hear the speech. The stifle, Quiet and
        // breathless checks come after it, so a caster stopped by those still counts as having
        // spoken.
        if (!diagram.isValid()) return;
        // Speaking a figure is reported to the Physic figures.
        PhysicFigures.spoken(caster);
        // A stifled caster cannot cast.
        if (SnareFigures.stifled(level, caster)) return;
        // While the Quiet overlaps, the diagram dies before it forms.
        if (CataclysmFigures.silenced(level, caster)) return;
        // A breathless caster cannot speak the diagram.
        if (UltimateFiguresB.breathless(level, caster)) return;
        // A Backfire folds the figure back onto the caster.
        if (Backfire.rolls(level, caster)) {
            // The backfire flash uses fixed scales of 1 whatever the Tempers, but land still folds
            // the Tempers for the verbs it turns on the caster.
            SpellVfx.deliverSelf(level, caster, SpellVfx.ink(diagram, caster, 1.0F, 1.0F, 1.0));
            caster.m_5661_(
                    Component.m_237115_("message.inkwright.backfire").m_130940_(ChatFormatting.DARK_RED), false);
            // A backfire lands at the caster's own position. The flag skips the Salt Line check
            // and the bolt, targets only the caster, and never chains. Because this check comes
            // before Delay, a backfired cast is never delayed.
            land(diagram, level, caster, caster.m_20182_(), true);
            return;
        }
        if (Modifiers.from(diagram.tempers()).delay) {
            // The casting spell is read now and handed to the schedule, while the surrounding
            // perform still holds it.
            DelayedCasts.schedule(level, caster, diagram, at, SubArts.casting());
            return;
        }
        land(diagram, level, caster, at);
    }

    /**
     * {@link #perform} with {@code spell} set as the casting spell for the whole cast, when given and the caster is a
     * server player.
     */
    public static void perform(final Diagram diagram, final ServerLevel level, final Player caster, final Vec3 at,
            final Spell spell) {
        if (spell != null && caster instanceof ServerPlayer wright) {
            SubArts.begin(wright, spell);
            // The finally makes sure end runs even when the cast throws, so the spell set by begin
            // does not outlive this call.
            try {
                Casting.perform(diagram, level, caster, at);
            } finally {
                SubArts.end();
            }
        } else {
            Casting.perform(diagram, level, caster, at);
        }
    }

    /** Lands the effect at {@code at}. */
    static void land(final Diagram diagram, final ServerLevel level, final Player caster, final Vec3 at) {
        land(diagram, level, caster, at, false);
    }

    /**
     * {@link #land}, with a flag for a Backfire, which turns the effect upon the caster alone. Unless backfired, a
     * diagram whose line crosses a Salt Line is spent without effect.
     */
    static void land(final Diagram diagram, final ServerLevel level, final Player caster, final Vec3 at,
            final boolean backfired) {
        // A delayed cast is re-checked when it lands.
        if (!diagram.isValid()) return;
        // The line is tested from where the caster stands when the effect lands, not where they
        // stood when casting, so a delayed cast can be stopped after the caster moves.
        if (!backfired && SaltLines.of(level).crossed(caster.m_20182_(), at)) {
            // The boundary stops the effect before it is cast, so no figure spoke and none of the figure's marks apply.
            Sfx.fracture(level, at, 1.6, 0xFFE8EEF4);
            // Crackling salt where the line crossed the boundary.
            final var cut = SaltLines.of(level).crossing(caster.m_20182_(), at);
            // When no crossing point comes back, only the burst is skipped; the fracture, sound
            // and message still play.
            if (cut != null) {
                try (Sfx.As ignored = Sfx.as("salt_line")) {
                    Sfx.burst(level, cut.m_82520_(0.0, 0.1, 0.0), 1.2, 0xFFE8EEF4);
                }
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144242_, SoundSource.BLOCKS, 0.9F,
                    1.5F);
            if (caster instanceof ServerPlayer stopped) {
                stopped.m_5661_(
                        Component.m_237115_("message.inkwright.salt_line.stopped"), true);
            }
            // Returning here skips the verbs and resolveFigure, so no figure and no Ultimate hears
            // of the cast.
            return;
        }
        final Modifiers mods = Modifiers.from(diagram.tempers());

        // A bolt is a projectile loosed as an entity, not a scan around a landing point.
        if (!backfired && diagram.bearing() == ModGlyphs.BEARING_BOLT.get()) {
            // A bolt's verbs are applied later through strike, when the bolt lands; nothing
            // reaches a target here.
            loose(diagram, level, caster, mods);
            return;
        }

        List<Entity> targets = backfired ? List.of(caster) : selectTargets(diagram, level, caster, at, mods);
        if (!backfired && mods.chain) targets = withChained(level, caster, targets);

        // The shape of the magic is drawn before its effect resolves. Split widens the reach (a wider zone, a longer
        // ray).
        drawDelivery(diagram, level, caster, at, mods, targets);

        // The tempers tune the figure's own voice within this scope.
        try (Sfx.As ignored = Sfx.tempered(FigureVfx.temperFlags(diagram))) {
            FigureVfx.onCast(level, caster, diagram, at, mods.radius, mods.magnitude, mods.duration, mods.quiet,
                    backfired);
        }

        // Verbs come after the delivery and the cast figure are drawn, so the impacts are painted
        // on the targets before damage can kill or move them.
        applyVerbs(diagram, level, caster, targets, mods, backfired);
        // Figures run last, on the same list the verbs used, chained targets included.
        resolveFigure(level, caster, at, targets);
    }

    /**
     * Draws where the force travelled for the diagram's Bearing, then the impacts on the targets it reached.
     */
    private static void drawDelivery(final Diagram diagram, final ServerLevel level, final Player caster,
            final Vec3 at, final Modifiers mods, final List<Entity> targets) {
        final Bearing bearing = diagram.bearing();
        final Vec3 eye = caster.m_146892_();
        final SpellVfx.Ink ink = SpellVfx.ink(diagram, caster, mods.magnitude, mods.duration, mods.radius);

        if (bearing == ModGlyphs.BEARING_SELF.get()) {
            SpellVfx.deliverSelf(level, caster, ink);
        } else if (bearing == ModGlyphs.BEARING_TOUCH.get()) {
            // The touch point is traced again from the caster's gaze; the landing point is not
            // used for touch.
            SpellVfx.deliverTouch(level, caster, touchPoint(level, caster), ink);
        } else if (bearing == ModGlyphs.BEARING_ZONE.get()) {
            // One Split draws a zone of 4 × 1.5 = 6.
            SpellVfx.deliverZone(level, at, ZONE_RADIUS * mods.radius, ink);
        } else if (bearing == ModGlyphs.BEARING_SIGIL.get()) {
            // A spell whose body is its own figure draws its own sigil.
            if (!SpellEffects.bodyIsItsFigure(SubArts.casting())) {
                SpellVfx.deliverSigil(level, at, ZONE_RADIUS * mods.radius, ink);
            }
        } else if (bearing == ModGlyphs.BEARING_RAY.get()) {
            // The drawn ray ends where the targeting ray ends: at the first block, with the same
            // Split-scaled length.
            SpellVfx.deliverRay(level, eye, rayEnd(level, caster, RAY_LENGTH * mods.radius), ink);
        }
        // The impact on the entities it reached. A spell that owns its verb ({@link SpellEffects#ownsItsVerb}) draws
        // its own impact, so the diagram's verb is not painted over it.
        if (SpellEffects.ownsItsVerb(SubArts.casting())) return;
        SpellVfx.impacts(level, caster, diagram.verb(), targets, ink);
    }

    /** Loose the weft bolt — the entity that carries the verb down the sight line. */
    private static void loose(final Diagram diagram, final ServerLevel level, final Player caster,
            final Modifiers mods) {
        final Vec3 eye = caster.m_146892_();
        final Vec3 aim = caster.m_20154_();
        final WeftBoltEntity bolt = new WeftBoltEntity(ModEntities.WEFT_BOLT.get(), level);
        // The bolt starts 0.6 along the aim, ahead of the eye.
        final Vec3 muzzle = eye.m_82549_(aim.m_82490_(0.6));
        bolt.m_7678_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, caster.m_146908_(), caster.m_146909_());
        bolt.shoot(caster, aim, diagram, SubArts.casting(), SpellVfx.tintOf(diagram, caster));
        // When the hands report a launch point, the bolt is drawn from there.
        final Vec3 drawn = Hands.launch(caster);
        if (drawn != null) bolt.drawFrom(drawn);
        // The bolt is placed and shot before it joins the level.
        level.m_7967_(bolt);
        // The figure's own cast voice, from where the bolt is seen to leave.
        final Vec3 seen = drawn != null ? drawn : muzzle;
        try (Sfx.As ignored = Sfx.tempered(FigureVfx.temperFlags(diagram))) {
            FigureVfx.onLoose(level, caster, bolt, diagram, seen, aim, mods.magnitude, mods.quiet);
        }
        // The muzzle flash as the bolt leaves the hand.
        SpellVfx.deliverBoltMuzzle(level, eye, aim, SpellVfx.ink(diagram, caster, mods.magnitude, mods.duration,
                mods.radius));
        // The loose kicks back unless Quiet holds it — heavier for more force.
        if (!mods.quiet) Kickback.shove(level, caster, aim, Kickback.weightOf(diagram, mods.magnitude));
    }

    /**
     * Lands a loosed bolt at {@code where}, on {@code target} if it struck one. Chain spreads from the target; the
     * caster is never chained in.
     */
    public static void strike(final Diagram diagram, final ServerLevel level, final Player caster, final Entity target,
            final Vec3 where) {
        strike(diagram, level, caster, target, where, null);
    }

    /**
     * {@link #strike}, with the normal of the struck surface, if any, for the impact figure.
     */
    public static void strike(final Diagram diagram, final ServerLevel level, final Player caster, final Entity target,
            final Vec3 where, final @Nullable Vec3 normal) {
        if (!diagram.isValid()) return;
        final Modifiers mods = Modifiers.from(diagram.tempers());
        List<Entity> targets = new ArrayList<>();
        // A bolt that hit nothing still flares, leaves its mark and fires the place figures. Only
        // the verbs and the chain need a target.
        if (target != null) {
            targets.add(target);
            if (mods.chain) targets = withChained(level, caster, targets);
        }
        // The loose already burst at the muzzle; here the force flares where it lands.
        SpellVfx.deliverBoltArrival(level, where, SpellVfx.ink(diagram, caster, mods.magnitude, mods.duration,
                mods.radius));
        // The cast's figure speaks at the strike too.
        try (Sfx.As ignored = Sfx.tempered(FigureVfx.temperFlags(diagram))) {
            FigureVfx.onImpact(level, caster, diagram, where, normal, mods.radius, mods.quiet);
        }
        // Figures that own their impact paint the struck entity themselves; ordinary verbs get the outline.
        if (!SpellEffects.ownsItsVerb(SubArts.casting())) {
            SpellVfx.impacts(level, caster, diagram.verb(),
                    targets, SpellVfx.ink(diagram, caster, mods.magnitude, mods.duration, mods.radius));
        }
        // The ground mark is left where the bolt landed, whether or not it struck anything.
        // Ultimates never leave the Groundwork mark.
        Groundwork.Mark mark = Groundwork.markOf(diagram, caster);
        if (Ultimates.is(SubArts.casting())) mark = null;
        if (!mods.quiet && mark != null) {
            // The mark radius is 1.6 + 1.2 × radius: 2.8 with no Split, 3.4 with one.
            Groundwork.strike(level, where, 1.6 + mods.radius * 1.2, groundTint(diagram, caster), mark);
        }
        applyVerbs(diagram, level, caster, targets, mods, false);
        resolveFigure(level, caster, where, targets);
    }

    /**
     * The colour the struck ground takes. Stone shots and thrusts keep their own hue; a severing spell takes its
     * element's hue where one is known; otherwise the caster's tint.
     */
    private static int groundTint(final Diagram diagram, final Player caster) {
        final Spell landing = SubArts.casting();
        // These two spells keep their hue for any verb, ahead of the element map and the caster's
        // tint.
        if (landing == ModSpells.STONE_SHOT) return STONE_GROUND;
        if (landing == ModSpells.THRUST) return IRON_GROUND;
        // Element hues apply only to Sever. Other verbs, and elements missing from ELEMENT_GROUND,
        // fall through to the caster's tint.
        if (landing != null && (diagram.verb() == ModGlyphs.VERB_SEVER.get())) {
            final Integer own = ELEMENT_GROUND.get(FigureVfx.resolve(landing).element());
            if (own != null) return own;
        }
        return SpellVfx.tintOf(diagram, caster);
    }

    /** A figure's ground tint by element. */
    private static final Map<String, Integer> ELEMENT_GROUND = Map.ofEntries(
            Map.entry("fire", 0xFFFF8A2A), Map.entry("frost", 0xFF9FE0FF),
            Map.entry("storm", 0xFFBFE0FF), Map.entry("arcane", 0xFFD060FF),
            Map.entry("holy", 0xFFFFE9A8), Map.entry("nature", 0xFF7AD050),
            Map.entry("water", 0xFF60B0FF), Map.entry("blood", 0xFFB01020),
            Map.entry("wind", 0xFFD0F0E8), Map.entry("stone", 0xFF8A8078),
            Map.entry("void", 0xFF8A40E0), Map.entry("shadow", 0xFF40405A),
            Map.entry("iron", 0xFFC0C8D8));

    /**
     * Fire the cast's figures at the cast's end: first on the bodies it reached, then at the place it landed.
     */
    private static void resolveFigure(final ServerLevel level, final Player caster, final Vec3 at,
            final List<Entity> targets) {
        final Spell spell = SubArts.casting();
        // Target figures fire before place figures, and within each pair Figures fire before
        // SpellEffects.
        Figures.onTargets(level, caster, spell, targets);
        SpellEffects.onTargets(level, caster, spell, targets);
        Figures.onPlace(level, caster, spell, at);
        SpellEffects.onPlace(level, caster, spell, at);
        // Ultimates are told the cast has resolved, at its end rather than its start.
        Ultimates.resolved(level, caster, spell);
    }

    /** All entities an effect of this Bearing touches, before magnitude is applied. */
    private static List<Entity> selectTargets(final Diagram diagram, final ServerLevel level, final Player caster,
            final Vec3 at, final Modifiers mods) {
        final List<Entity> found = new ArrayList<>();
        final Bearing bearing = diagram.bearing();

        if (bearing == ModGlyphs.BEARING_SELF.get()) {
            found.add(caster);
        } else if (bearing == ModGlyphs.BEARING_TOUCH.get()) {
            found.addAll(around(level, caster, touchPoint(level, caster), TOUCH_RADIUS * mods.radius));
        } else if (bearing == ModGlyphs.BEARING_ZONE.get() || bearing == ModGlyphs.BEARING_SIGIL.get()) {
            // A sigil acts as a zone at the point struck.
            found.addAll(around(level, caster, at, ZONE_RADIUS * mods.radius));
        } else if (bearing == ModGlyphs.BEARING_BOLT.get()) {
            final Entity hit = nearestAlongLook(level, caster, mods);
            if (hit != null) found.add(hit);
        } else if (bearing == ModGlyphs.BEARING_RAY.get()) {
            found.addAll(allAlongLook(level, caster, mods));
        }
        return found;
    }

    private static List<Entity> around(final ServerLevel level, final Player caster, final Vec3 at,
            final double radius) {
        // The widened box is a cube of side 2 × radius. The squared-distance test trims it to a
        // sphere, so entities in the corners, up to radius × √3 away, are left out.
        return level.m_6249_(caster, new AABB(at, at).m_82400_(radius),
                e -> e.m_20238_(at) <= radius * radius);
    }

    /**
     * The point the touch-bearing acts at: where the eye's gaze meets a block within reach. Falls back to the reach's
     * end when nothing is struck.
     */
    private static Vec3 touchPoint(final ServerLevel level, final Player caster) {
        return rayEnd(level, caster, TOUCH_REACH);
    }

    /** Where a gaze-bound effect stops: the first block in the look, at most {@code length} away. */
    public static Vec3 rayEnd(final ServerLevel level, final Player caster, final double length) {
        final BlockHitResult hit = rayHit(level, caster, length);
        // On a miss the end lies the full length along the normalised look; on a hit it is the hit
        // point, which can be much nearer.
        return hit.m_6662_() == HitResult.Type.MISS
                ? caster.m_146892_().m_82549_(caster.m_20154_().m_82541_().m_82490_(length)) : hit.m_82450_();
    }

    /** The raw gaze trace — the full hit, including which <b>face</b> was struck. A miss runs the full length. */
    public static BlockHitResult rayHit(final ServerLevel level, final Player caster, final double length) {
        final Vec3 eye = caster.m_146892_();
        final Vec3 far = eye.m_82549_(caster.m_20154_().m_82541_().m_82490_(length));
        // Only block colliders stop the trace. Fluids are ignored, so the ray passes through
        // water.
        return level.m_45547_(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
    }

    static double touchReach() {
        return TOUCH_REACH;
    }

    /** Every entity near the ray's length that crosses the look ray within reach. */
    private static List<Entity> allAlongLook(final ServerLevel level, final Player caster, final Modifiers mods) {
        final Vec3 eye = caster.m_146892_();
        final Vec3 look = caster.m_20154_().m_82541_();
        final Vec3 end = rayEnd(level, caster, RAY_LENGTH * mods.radius);
        // The length runs only to where the ray stopped. An entity behind the first block in the
        // look is left out even when the Split-scaled reach would pass it.
        final double length = end.m_82546_(eye).m_82553_();

        final List<Entity> hits = new ArrayList<>();
        // The box runs from eye to end, widened by RAY_WIDTH on every side. It only narrows the
        // search; the projection below decides.
        for (final Entity candidate : level.m_45933_(caster, new AABB(eye, end).m_82400_(RAY_WIDTH))) {
            final Vec3 toEntity = candidate.m_20182_().m_82546_(eye);
            final double along = toEntity.m_82526_(look);
            if (along < 0 || along > length) continue; // behind the caster, or past the stopped ray
            // This is the distance off the ray. An entity 5 ahead and 1 to the side has along 5
            // and offset 1, within the 1.5 width, so it is hit.
            if (toEntity.m_82546_(look.m_82490_(along)).m_82553_() <= RAY_WIDTH) hits.add(candidate);
        }
        return hits;
    }

    /** The single entity a bolt connects with: the nearest one along the look ray, or {@code null} if the line is bare. */
    private static Entity nearestAlongLook(final ServerLevel level, final Player caster, final Modifiers mods) {
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        final Vec3 eye = caster.m_146892_();
        for (final Entity candidate : allAlongLook(level, caster, mods)) {
            // Squared distances sort the same as distances. Distance is measured from the eye, not
            // the feet.
            final double d = candidate.m_20238_(eye);
            if (d < bestDist) { bestDist = d; best = candidate; }
        }
        return best;
    }

    /** Chain carries the effect to every entity near the already-chosen targets. */
    private static List<Entity> withChained(final ServerLevel level, final Player caster, final List<Entity> primary) {
        // The LinkedHashSet keeps the primary targets first and in order. It also drops an entity
        // reached from two primaries, so that entity is struck once. The chain takes one hop:
        // entities found here are not searched again.
        final Set<Entity> all = new LinkedHashSet<>(primary);
        for (final Entity target : primary) {
            for (final Entity near : level.m_45933_(target, new AABB(target.m_20182_(), target.m_20182_())
                    .m_82400_(CHAIN_RADIUS))) {
                // The caster is kept out of the chained additions, but it stays in the list if it
                // was already a primary target, as under the self Bearing.
                if (near != caster) all.add(near);
            }
        }
        return new ArrayList<>(all);
    }

    /** Magnitude → an effect's potency (0-based level). Strong and above reads as the deeper register. */
    public static int potencyOf(final float magnitude) {
        return potency(magnitude);
    }

    /** The folded Temper stack of a diagram, as seen from outside this class. */
    public record Shape(float magnitude, float duration, double radius, boolean chain, boolean delay, boolean quiet) {}

    public static Shape shapeOf(final List<Temper> tempers) {
        final Modifiers mods = Modifiers.from(tempers);
        return new Shape(mods.magnitude, mods.duration, mods.radius, mods.chain, mods.delay, mods.quiet);
    }

    /** Magnitude → an effect's potency (0-based level). Strong and above reads as the deeper register. */
    private static int potency(final float magnitude) {
        // There are only two levels. One Amplify (1.5) already reaches level 1; more Amplify
        // raises damage and healing but never potency. No Temper here lowers magnitude below 1, so
        // the result is always 0 or 1.
        return magnitude >= 1.5F ? 1 : 0;
    }

    /** Apply the verb's effect to every struck target. */
    private static void applyVerbs(
            final Diagram diagram,
            final ServerLevel level,
            final Player caster,
            final List<Entity> targets,
            final Modifiers mods,
            final boolean backfired) {
        // A spell whose figure delivers the effect does not stack the diagram's verb on top.
        if (SpellEffects.ownsItsVerb(SubArts.casting())) return;
        for (final Entity target : targets) {
            applyVerb(diagram, level, caster, target, mods, backfired || target != caster);
        }
    }

    private static void applyVerb(
            final Diagram diagram,
            final ServerLevel level,
            final Player caster,
            final Entity target,
            final Modifiers mods,
            final boolean struck) {
        final Verb verb = diagram.verb();
        // The verbs use the existing status systems (vanilla fire and mob effects).
        final LivingEntity living = target instanceof LivingEntity l ? l : null;

        if (verb == ModGlyphs.VERB_KINDLE.get()) {
            // Four seconds plain, eight with one Extend. The cast to int would drop fractions, but
            // duration only ever takes whole powers of two.
            target.m_20254_((int) (KINDLE_SECONDS * mods.duration));
        } else if (verb == ModGlyphs.VERB_SEVER.get()) {
            // An item has no body to wound.
            if (!(target instanceof ItemEntity)) {
                target.m_6469_(level.m_269111_().m_269425_(), SEVER_DAMAGE * mods.magnitude);
            }
        } else if (verb == ModGlyphs.VERB_UNMAKE.get()) {
            if (!(target instanceof ItemEntity)) {
                target.m_6469_(level.m_269111_().m_269425_(), UNMAKE_DAMAGE * mods.magnitude);
            }
        } else if (verb == ModGlyphs.VERB_MEND.get()) {
            // Heals 4 plain, 6 with one Amplify.
            if (living != null) living.m_5634_(MEND_HEALING * mods.magnitude);
        } else if (verb == ModGlyphs.VERB_MOVE.get()) {
            final Vec3 away = target.m_20182_().m_82546_(caster.m_20182_());
            Vec3 push = Vec3.f_82478_;
            // With one Amplify the outward push is 0.8 × 1.5 = 1.2 and the lift 0.35 × 1.5 =
            // 0.525. At the caster's own position the lift becomes 1.2 instead.
            double lift = MOVE_LIFT * mods.magnitude;
            // A squared length under 1e-4 means the target is within 0.01 of the caster. So short
            // a vector gives no usable direction to normalise.
            if (away.m_82556_() < 1e-4) {
                // Cast at your own feet: there is no "away" to read, so the push goes up — an upward launch.
                lift = MOVE_PUSH * mods.magnitude;
            } else {
                push = away.m_82541_().m_82490_(MOVE_PUSH * mods.magnitude);
            }
            target.m_5997_(push.f_82479_, lift, push.f_82481_);
            // Tell the client the player moved now.
            if (target instanceof ServerPlayer shoved) shoved.f_19864_ = true;
        } else if (verb == ModGlyphs.VERB_BIND.get()) {
            if (living != null) {
                // 100 ticks plain, 200 with one Extend. The same tick count sets the outline's
                // lifetime, so the outline and the effect end together.
                final int ticks = (int) (BIND_TICKS * mods.duration);
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks,
                        potency(mods.magnitude), false, false, true));
                // Bound entities keep a banded outline in the spell's darkened ink for the binding's duration.
                Outline.onBody(level, SubArts.casting(), living,
                        Outline.Style.BANDS,
                        Outline.dark(
                                Outline.inkOf(SubArts.casting())),
                        ticks);
            }
        } else if (verb == ModGlyphs.VERB_REVEAL.get()) {
            // Living targets only.
            if (living != null) {
                Outline.reveal(level, SubArts.casting(), living,
                        (int) (REVEAL_TICKS * mods.duration));
            }
        } else if (verb == ModGlyphs.VERB_WARD.get()) {
            if (living != null) {
                final int ticks = (int) (WARD_TICKS * mods.duration);
                living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks,
                        potency(mods.magnitude), false, false, true));
                // A warded entity wears its own SHEEN outline, distinct from a bound one.
                Outline.onBody(level, SubArts.casting(), living,
                        Outline.Style.SHEEN, ticks);
            }
        }
        // Spell injuries are then read over this effect.
        SpellInjuries.onVerbHit(level, caster, target,
                diagram, mods.magnitude);
    }

    /** Folded Tempers, resolved. */
    private static final class Modifiers {
        private float magnitude = 1.0F;
        private float duration = 1.0F;
        private double radius = 1.0;
        private boolean chain;
        private boolean quiet;
        private boolean delay;

        /**
         * Multipliers compound with each copy. Two Amplify give 1.5 × 1.5 = 2.25 magnitude, so
         * Sever deals 4 × 2.25 = 9. Two Extend give duration 4, so Kindle burns 4 × 4 = 16
         * seconds. Chain, Delay and Quiet are flags, so repeating them adds nothing. Tempers not
         * named here are ignored, and an empty list leaves every scale at 1.
         */
        static Modifiers from(final List<Temper> tempers) {
            final Modifiers mods = new Modifiers();
            for (final Temper temper : tempers) {
                if (temper == ModGlyphs.TEMPER_AMPLIFY.get()) {
                    mods.magnitude *= 1.5F;
                } else if (temper == ModGlyphs.TEMPER_EXTEND.get()) {
                    mods.duration *= 2.0F;
                } else if (temper == ModGlyphs.TEMPER_SPLIT.get()) {
                    mods.radius *= 1.5;
                } else if (temper == ModGlyphs.TEMPER_CHAIN.get()) {
                    mods.chain = true;
                } else if (temper == ModGlyphs.TEMPER_DELAY.get()) {
                    mods.delay = true;
                } else if (temper == ModGlyphs.TEMPER_QUIET.get()) {
                    mods.quiet = true;
                }
            }
            return mods;
        }
    }
}
