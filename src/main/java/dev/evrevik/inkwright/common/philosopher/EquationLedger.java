/*
 * Keeps every Last Equation ritual in one overworld level's saved data and moves each through its
 * phases. A caster begins at a bell, sets six points, walks nine lines with a pen, then holds a
 * crown to cast; alternatively beginInstant raises a regular figure at once. Once cast, roster
 * villagers' deaths are counted against a quota, which opens an offer the caster accepts or
 * refuses at the bell. After that the ritual is spent: the ground drains and survivors are made to
 * remember. Forge event handlers feed ticks, deaths and clicks into the ledger, and the ledger
 * pushes state to nearby players whenever something changes.
 */
package dev.evrevik.inkwright.common.philosopher;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side ledger of Last Equation rituals, saved per level: the drawings,
 * the rituals aloft and spent, the bells already used, and the imprints and
 * reprieves banked on each granted Stone.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class EquationLedger extends SavedData {
    /**
     * Name under which the ledger is stored in the level's saved data; of() and the persistence
     * methods rely on it.
     */
    private static final String FILE = "inkwright_last_equations";

    /**
     * Height of the circle above the bell. It sets the top of the death-counting band in counts,
     * the radius of the hexagon that beginInstant builds, and the lift value sent in each state.
     */
    public static final int LIFT = 48;
    public static final int ASCENT_TICKS = 100;
    /**
     * Length of the counting window from cast: 3600 ticks, which is 180 seconds at 20 ticks a
     * second and so matches the three minutes in the cast announcement.
     */
    public static final int AUDIENCE_TICKS = 3600;
    /**
     * OPEN lasts GATE_TICKS before it becomes OFFERED. The OFFERED window of 600 ticks gives the
     * caster 30 seconds to accept.
     */
    public static final int GATE_TICKS = 100;
    public static final int OFFER_TICKS = 600;
    public static final int CLOSE_TICKS = 100;
    public static final int CROWN_TICKS = 60;
    public static final float CROWN_WEFT = 80;
    /**
     * Both the least number of slept-in beds a village needs before drawing starts and the least
     * number of roster villagers a cast needs.
     */
    public static final int MIN_ROSTER = 5;
    public static final int AUDIENCE_REACH = 96;
    /**
     * Horizontal reach, in blocks from the bell centre, inside which near() lets the caster accept
     * or refuse. The vertical limit is separate.
     */
    public static final double AT_BELL = 8.0;
    /** Drawn points per Weft spent while the pen is down. */
    public static final int WEFT_PER_POINTS = 8;
    /**
     * Cap on inert (wrong) lines; once it is reached, togglePen refuses to lower the pen until one
     * is erased.
     */
    public static final int MAX_INERT = 6;

    /**
     * All rituals by id, kept in insertion order. Lookups such as at() and recordDeath walk this
     * order, so the first match found is the oldest one inserted.
     */
    private final Map<UUID, Ritual> rituals = new LinkedHashMap<>();
    /** Bells spent in older saves; an Equation cannot be cast there again. */
    private final Set<Long> legacySpent = new HashSet<>();
    /** Banked imprints per Stone (ritual id to count, capped at 7). */
    private final Map<UUID, Integer> imprints = new HashMap<>();
    /**
     * Game time up to which a Stone's reprieve holds. Keys appear here only after spend has
     * succeeded, so each one also has an entry in imprints, and the save writes them through that
     * map.
     */
    private final Map<UUID, Long> reprieveUntil = new HashMap<>();

    // ---- transient (rebuilt, never saved) ----
    private final Map<UUID, Pen> pens = new HashMap<>();
    /**
     * Crowns being held, keyed by caster. Each records where the caster stood and when it began,
     * and is checked each tick by tickCrown.
     */
    private final Map<UUID, Crown> crowns = new HashMap<>();
    /**
     * Last time each player toggled the pen, used only to drop a repeat toggle within 6 ticks.
     */
    private final Map<UUID, Long> toggled = new HashMap<>();

    /**
     * Fetches this level's ledger from its saved-data storage. Under FILE it is built by read from
     * a stored tag, or by the no-argument constructor when nothing is stored yet.
     */
    public static EquationLedger of(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(EquationLedger::read, EquationLedger::new, FILE);
    }

    /**
     * raised is true only when cast put the ritual aloft; callers spend Weft or keep the ritual
     * only in that case.
     */
    public record BeginResult(boolean raised, Component message) {}

    // =====================================================================
    // Inscribing
    // =====================================================================

    /** Why an Equation cannot be drawn at {@code bell}, or null when it can. */
    public String villageProblem(ServerLevel level, BlockPos bell) {
        // Checks run in order, so the first problem found is the one reported. The bell and roster
        // checks come last because they touch the world.
        if (!PhilosopherConfig.ENABLED.get()) return "The Last Equation is disabled on this server.";
        if (!level.m_46472_().equals(Level.f_46428_)) return "The Last Equation can only address an Overworld village.";
        // The bell must be the block at this position and must pass the level's m_8802_ test
        // before any ritual may be drawn there.
        if (!level.m_8055_(bell).m_60713_(Blocks.f_50680_) || !level.m_8802_(bell))
            return "This bell is not the centre of an inhabited village.";
        // spent() also reports bells from older saves, so a village used before still refuses
        // here.
        if (spent(bell)) return "This village has already answered the Equation. It cannot be offered again.";
        // Counts bed points of interest marked occupied within 64 blocks; with MIN_ROSTER at 5,
        // four slept-in beds are refused.
        if (occupiedBeds(level, bell).size() < MIN_ROSTER)
            return "Fewer than " + MIN_ROSTER + " beds within 64 blocks of this bell are slept in.";
        return null;
    }

    /**
     * Returns the positions of occupied bed points of interest within 64 blocks of the bell, taken
     * through the level's point-of-interest manager. placeVertex and villageProblem both use this
     * list.
     */
    public static List<BlockPos> occupiedBeds(ServerLevel level, BlockPos bell) {
        return level.m_8904_()
                .m_27181_(t -> t.m_203565_(PoiTypes.f_218060_), bell, 64, PoiManager.Occupancy.IS_OCCUPIED)
                .map(r -> r.m_27257_().m_7949_())
                .toList();
    }

    /**
     * The figure's inhabitants: adult, living villagers standing inside the
     * figure whose home bed, in this dimension, lies inside it too.
     */
    public static Set<UUID> roster(ServerLevel level, BlockPos bell, List<BlockPos> figure, int radius) {
        // A linked set keeps villagers in the order they were found, and that order is the roster
        // order saved with the ritual.
        Set<UUID> names = new LinkedHashSet<>();
        // Coarse box around the bell, sized from radius + 1 and 24, that picks candidate
        // villagers. The figure tests below do the exact filtering.
        AABB area = new AABB(bell).m_82377_(radius + 1, 24.0, radius + 1).m_82363_(0.0, 24.0, 0.0);
        for (Villager v : level.m_45976_(Villager.class, area)) {
            // Villagers that fail the m_6162_ or m_6084_ test are skipped before the costlier home
            // lookup.
            if (v.m_6162_() || !v.m_6084_()) continue;
            if (!EquationInscription.inside(figure, v.m_20185_(), v.m_20189_())) continue;
            GlobalPos home = v.m_6274_().m_21952_(MemoryModuleType.f_26359_).orElse(null);
            // A villager with no remembered home, or with a home in another dimension, cannot
            // belong to the roster.
            if (home == null || !home.m_122640_().equals(level.m_46472_())) continue;
            BlockPos bed = home.m_122646_();
            // The bed is tested at its block centre (+0.5), so a bed on the figure's edge counts
            // by where its middle falls.
            if (!EquationInscription.inside(figure, bed.m_123341_() + 0.5, bed.m_123343_() + 0.5)) continue;
            names.add(v.m_20148_());
        }
        return names;
    }

    public boolean spent(BlockPos bell) {
        // A bell spent in an older save is checked first, since no ritual record for it remains.
        if (legacySpent.contains(bell.m_121878_())) return true;
        // Any Equation at this bell that is past drawing marks it spent.
        for (Ritual r : rituals.values())
            if (r.bell.equals(bell) && !r.phase.drawing()) return true;
        return false;
    }

    /** A ritual whose figure is still being drawn; only one per caster. */
    public @Nullable Ritual inscriptionOf(UUID caster) {
        // Because begin refuses a second drawing for the same caster, the first drawing match is
        // the only one.
        for (Ritual r : rituals.values())
            if (r.caster.equals(caster) && r.phase.drawing()) return r;
        return null;
    }

    /**
     * Prefers a live ritual over a spent one. For example, with a SPENT and then an OPEN ritual at
     * one bell, the OPEN one is returned as soon as it is reached.
     */
    public @Nullable Ritual at(BlockPos bell) {
        // A ritual that is not spent wins; otherwise the last spent one.
        Ritual found = null;
        for (Ritual r : rituals.values()) {
            if (!r.bell.equals(bell)) continue;
            // Any phase other than SPENT returns at once; spent matches keep overwriting found, so
            // the last one inserted wins.
            if (r.phase != EquationPhase.SPENT) return r;
            found = r;
        }
        return found;
    }

    /**
     * Finds the caster's ritual that is aloft or closing. The check is by caster alone, with no
     * distance test, unlike aloftNear.
     */
    public @Nullable Ritual aloftOf(UUID caster) {
        for (Ritual r : rituals.values())
            if (r.caster.equals(caster) && (r.phase.aloft() || r.phase.closing())) return r;
        return null;
    }

    /** Begin an Equation at this bell; the drawing is the caster's to make. */
    public Component begin(ServerLevel level, ServerPlayer caster, BlockPos bell) {
        // A bell that already holds a non-drawing ritual is refused here through spent(), so at()
        // below can only find a drawing.
        String problem = villageProblem(level, bell);
        if (problem != null) return Component.m_237113_(problem);
        // A drawing already at this bell, whether this caster's or another's, answers with its
        // status and starts nothing new.
        Ritual here = at(bell);
        if (here != null) return status(here, level.m_46467_());
        if (inscriptionOf(caster.m_20148_()) != null)
            return Component.m_237113_("You already have an Equation on the ground. Sneak-use its bell to erase it.");
        // The bell is stored through m_7949_, and every later bell comparison uses this stored
        // value.
        Ritual r = new Ritual(UUID.randomUUID(), caster.m_20148_(), bell.m_7949_());
        r.phase = EquationPhase.INSCRIBING;
        r.phaseStart = level.m_46467_();
        r.radius = 64;
        rituals.put(r.id, r);
        // Passing ERASED as the prior phase makes the show treat the new drawing as a phase change
        // into INSCRIBING.
        changed(level, r, EquationPhase.ERASED);
        return Component.m_237113_("The Equation begins at this bell. Set six points round the village, 36 to 64 blocks out.");
    }

    public String placeVertex(ServerLevel level, ServerPlayer caster, BlockPos ground) {
        Ritual r = inscriptionOf(caster.m_20148_());
        if (r == null) return "Begin at a village bell.";
        // Once six points are set, further clicks are refused; liftVertex must remove one first.
        if (r.vertices.size() >= 6) return "All six points are set.";
        // The point needs open space above the block it is set on.
        if (!level.m_8055_(ground.m_7494_()).m_60812_(level, ground.m_7494_()).m_83281_())
            return "Set the point on open ground.";
        // Spacing and distance rules for a single point are checked against the points already
        // set, before anything is changed.
        String problem = EquationInscription.vertexProblem(r.bell, ground, r.vertices);
        if (problem != null) return problem;
        List<BlockPos> next = new ArrayList<>(r.vertices);
        next.add(ground.m_7949_());
        // The figure is judged only on the sixth point. The points are first sorted clockwise
        // about the bell, so the order they were placed in does not matter.
        if (next.size() == 6) {
            next = EquationInscription.clockwise(r.bell, next);
            String figure = EquationInscription.figureProblem(r.bell, next);
            if (figure != null) return figure;
            // Every slept-in bed within 64 blocks must lie inside the finished figure. For
            // example, two outside beds give "2 slept-in beds lie outside the figure", and the
            // sixth point is not kept.
            int outside = 0;
            for (BlockPos bed : occupiedBeds(level, r.bell))
                if (!EquationInscription.inside(next, bed.m_123341_() + 0.5, bed.m_123343_() + 0.5)) outside++;
            if (outside > 0)
                return outside + (outside == 1 ? " slept-in bed lies" : " slept-in beds lie")
                        + " outside the figure. Set the last point farther out.";
        }
        // The vertices change only after all checks pass, so a refused sixth point leaves the
        // first five untouched.
        r.vertices.clear();
        r.vertices.addAll(next);
        // The radius follows the farthest point set so far, and sync and audience use it right
        // away.
        r.radius = radiusOf(r);
        EquationShow.vertex(level, r.state(level.m_46467_(), false), ground, true);
        changed(level, r, null);
        caster.m_5661_(Component.m_237113_("Point " + r.vertices.size() + "/6 set. "
                + (r.vertices.size() == 6
                ? "Now walk the six rim lines clockwise: use the stylus at a point to lower the pen, walk to the next point, use it again to lift it."
                : "Continue round the village.")), true);
        return null;
    }

    public String liftVertex(ServerLevel level, ServerPlayer caster, BlockPos ground) {
        Ritual r = inscriptionOf(caster.m_20148_());
        if (r == null) return "No Equation of yours is on the ground.";
        // A click farther than 4 blocks from every point does nothing and sends no message.
        int i = EquationInscription.nearestVertex(r.vertices, ground, 4.0);
        if (i < 0) return null;
        // Inert lines do not block the lift, but any accepted line does, because moving a point
        // would move its lines.
        for (EquationState.Line l : r.lines)
            if (!l.inert()) return "Lines are drawn; a point can no longer move.";
        // Removing one point shifts later indexes down, which is why every line is cleared below.
        BlockPos gone = r.vertices.remove(i);
        r.lines.clear();
        // Keeps the radius at least 36, the inner bound named in begin's message, even when the
        // remaining points are closer or none remain.
        r.radius = Math.max(36, radiusOf(r));
        EquationShow.vertex(level, r.state(level.m_46467_(), false), gone, false);
        changed(level, r, null);
        caster.m_5661_(Component.m_237113_("Point lifted. " + r.vertices.size() + "/6 remain."), true);
        return null;
    }

    public boolean penDown(UUID walker) {
        return pens.containsKey(walker);
    }

    /** Drawn points of the caster's line in progress, -1 when no pen is down. */
    public int penPoints(UUID walker) {
        // Size of the raw trail, before any thinning.
        Pen pen = pens.get(walker);
        return pen == null ? -1 : pen.trail.size();
    }

    /** Lowers the pen at a point, or lifts it to finish the stroke. */
    public void togglePen(ServerLevel level, ServerPlayer walker) {
        Ritual r = inscriptionOf(walker.m_20148_());
        if (r == null) return;
        Pen pen = pens.get(walker.m_20148_());
        long now = level.m_46467_();
        // A default far below any real time, so a player's first toggle is never taken for a
        // repeat.
        long last = toggled.getOrDefault(walker.m_20148_(), -4611686018427387904L);
        toggled.put(walker.m_20148_(), now);
        // The time is recorded before this check, so rapid clicking keeps the debounce open until
        // 7 or more ticks pass between clicks.
        if (now - last <= 6) return; // debounce repeated toggles
        if (pen != null) {
            liftPen(level, walker, r, pen);
            return;
        }
        // Lines can only be drawn once all six points exist, because judge needs the full figure.
        if (r.vertices.size() < 6) {
            say(walker, "Set all six points before drawing lines.");
            return;
        }
        if (r.phase == EquationPhase.INSCRIBED) {
            say(walker, "The figure is whole. Finish the crown at the bell.");
            return;
        }
        BlockPos at = walker.m_20097_();
        int v = EquationInscription.nearestVertex(r.vertices, at, 4.0);
        if (v < 0) {
            say(walker, "Lower the pen at one of the six points.");
            return;
        }
        // Ink is only looked for here; it is taken when the pen lifts and the line is accepted.
        // Players whose f_35937_ flag is set skip the ink rule.
        if (!walker.m_150110_().f_35937_ && ink(walker).m_41619_()) {
            say(walker, "Each line needs one Chalk Ink.");
            return;
        }
        // inertCount counts wrong lines still on the ground; at MAX_INERT (6) no new stroke may
        // begin.
        if (r.inertCount() >= MAX_INERT) {
            say(walker, "Erase a wrong line first: sneak and use the stylus beside it.");
            return;
        }
        // Stores the toggle time on the pen so tickPens can ignore damage during the first 10
        // ticks of the stroke.
        pen = new Pen(r.id, now);
        // The trail starts on the block under the player, or at the block position when
        // groundUnder finds none, such as while flying.
        BlockPos under = groundUnder(level, walker);
        pen.trail.add(under != null ? under : at.m_7949_());
        pens.put(walker.m_20148_(), pen);
        say(walker, "Pen down at point " + (v + 1) + ". Walk the line; use the stylus again at its end.");
        EquationShow.penStep(level, view(r, now, true), walker, Vec3.m_82539_(at.m_7494_()));
        sync(level, r, true);
    }

    private void liftPen(ServerLevel level, ServerPlayer walker, Ritual r, Pen pen) {
        // The pen is removed first, so every early return below leaves no stroke in progress.
        pens.remove(walker.m_20148_());
        long now = level.m_46467_();
        BlockPos under = groundUnder(level, walker);
        BlockPos end = under != null ? under : walker.m_20097_().m_7949_();
        // The end block is appended only when it differs from the last trail point, so lifting
        // where the last step landed adds no duplicate.
        if (!end.equals(pen.trail.get(pen.trail.size() - 1))) pen.trail.add(end);
        // Fewer than 4 trail points is discarded outright: no line, no ink, and nothing counts
        // toward MAX_INERT.
        if (pen.trail.size() < 4) {
            say(walker, "Pen lifted; the stroke was too short to keep.");
            sync(level, r, true);
            return;
        }
        // Marks which links already hold an accepted line, so judge can report a repeat stroke.
        boolean[] drawn = new boolean[EquationState.LINKS.length];
        for (EquationState.Line l : r.lines) if (!l.inert()) drawn[l.link()] = true;
        EquationInscription.Verdict verdict = EquationInscription.judge(r.vertices, pen.trail, drawn);
        // A repeat of an existing line is dropped rather than kept as an inert line; it is matched
        // by the exact reason text from judge.
        if (!verdict.accepted() && "That line is already drawn.".equals(verdict.why())) {
            say(walker, "That line is already drawn. The stroke is let go.");
            sync(level, r, true);
            return;
        }
        // Ink is taken only for accepted lines. If the ink ran out during the walk, the stroke is
        // dropped with no line kept.
        if (verdict.accepted() && !walker.m_150110_().f_35937_) {
            ItemStack ink = ink(walker);
            if (ink.m_41619_()) {
                say(walker, "You ran out of Chalk Ink; the line was not set.");
                sync(level, r, true);
                return;
            }
            ink.m_41774_(1);
        }
        // A rejected verdict still produces a line, kept as inert, which the player must erase.
        // Trails are thinned to at most 96 points before storing.
        EquationState.Line line = new EquationState.Line(verdict.link(),
                EquationInscription.thin(pen.trail, 96));
        r.lines.add(line);
        EquationPhase from = r.phase;
        // The figure becomes INSCRIBED only when every link holds an accepted line and no inert
        // line remains on the ground.
        if (r.drawnCount() == EquationState.LINKS.length && r.inertCount() == 0) {
            r.phase = EquationPhase.INSCRIBED;
        }
        // phaseStart moves only on a real phase change, so drawing more lines does not restart the
        // phase clock.
        if (from != r.phase) r.phaseStart = now;
        EquationState s = r.state(now, false);
        if (verdict.accepted()) {
            EquationShow.lineAccepted(level, s, line);
            int[] l = EquationState.LINKS[verdict.link()];
            say(walker, (verdict.link() < 6 ? "Rim line " : "Chord ") + (l[0] + 1) + " to " + (l[1] + 1)
                    + " set. " + r.drawnCount() + "/9 lines. " + nextHint(r));
        } else {
            EquationShow.lineRejected(level, s, line);
            walker.m_5661_(Component.m_237113_(verdict.why()
                    + " The line lies inert; sneak and use the stylus beside it to erase it.")
                    .m_130940_(ChatFormatting.RED), true);
        }
        // A null prior phase tells changed() to skip the phase-change show and only save and sync.
        changed(level, r, from == r.phase ? null : from);
    }

    private static String nextHint(Ritual r) {
        if (r.phase == EquationPhase.INSCRIBED) return "The figure is whole. Stand at the bell and use the stylus for the crown.";
        // Rebuilds the accepted-link flags so that the hint names the first link, in LINKS order,
        // still missing.
        boolean[] drawn = new boolean[EquationState.LINKS.length];
        for (EquationState.Line l : r.lines) if (!l.inert()) drawn[l.link()] = true;
        for (int i = 0; i < drawn.length; i++)
            if (!drawn[i]) return "Next: point " + (EquationState.LINKS[i][0] + 1) + " to " + (EquationState.LINKS[i][1] + 1) + ".";
        return "Erase the wrong lines, then finish the crown at the bell.";
    }

    public void erase(ServerLevel level, ServerPlayer walker) {
        Ritual r = inscriptionOf(walker.m_20148_());
        if (r == null) return;
        // The first erase while the pen is down drops only the stroke in progress; lines are
        // untouched.
        if (pens.remove(walker.m_20148_()) != null) {
            say(walker, "The stroke is let go.");
            sync(level, r, true);
            return;
        }
        BlockPos at = walker.m_20097_();
        // Starts at 4.0 so only an inert line with a trail point within 4 blocks can be picked;
        // among those, the closest point wins, and ties go to the later point.
        EquationState.Line best = null;
        double bestD = 4.0;
        for (EquationState.Line l : r.lines) {
            if (!l.inert()) continue;
            for (BlockPos p : l.trail())
                if (EquationInscription.flat(p, at) <= bestD) {
                    bestD = EquationInscription.flat(p, at);
                    best = l;
                }
        }
        if (best == null) {
            say(walker, "No wrong line within reach. Sneak-use the bell to erase the whole Equation.");
            return;
        }
        // Removing an inert line can leave every link accepted with no inert lines left, which
        // completes the figure below.
        r.lines.remove(best);
        EquationPhase from = r.phase;
        // Same completion rule as in liftPen, since erasing the last wrong line can finish the
        // figure.
        if (r.drawnCount() == EquationState.LINKS.length && r.inertCount() == 0) {
            r.phase = EquationPhase.INSCRIBED;
            r.phaseStart = level.m_46467_();
        }
        EquationShow.lineErased(level, r.state(level.m_46467_(), false), best);
        say(walker, "The wrong line is erased. " + nextHint(r));
        changed(level, r, from == r.phase ? null : from);
    }

    /** Erases the caster's whole drawing, with its pen and crown. */
    public boolean eraseAll(ServerLevel level, ServerPlayer caster) {
        Ritual r = inscriptionOf(caster.m_20148_());
        if (r == null) return false;
        // The pen and crown are dropped before the ritual goes, so tickPens and tickCrown find
        // nothing left over.
        pens.remove(caster.m_20148_());
        crowns.remove(caster.m_20148_());
        erase(level, r);
        return true;
    }

    /** Erases a drawing: its lines go, it leaves the record, and those who saw it are told. */
    private void erase(ServerLevel level, Ritual r) {
        // The phase is set to ERASED before building the state, so clients receive a state that
        // says erased and can drop it.
        EquationPhase from = r.phase;
        r.phase = EquationPhase.ERASED;
        EquationState s = r.state(level.m_46467_(), false);
        for (EquationState.Line l : r.lines) EquationShow.lineErased(level, s, l);
        // The audience is worked out after removal from the record, but from the ritual's own
        // radius, so the players who saw it still get the final state.
        rituals.remove(r.id);
        m_77762_();
        EquationShow.phase(level, s, from);
        // A direct network send rather than sync(), because the ritual is no longer in the record.
        for (ServerPlayer p : audience(level, r)) InkwrightNetwork.syncEquation(p, s);
    }

    // =====================================================================
    // The crown
    // =====================================================================

    public void beginCrown(ServerLevel level, ServerPlayer caster) {
        // The crown can only begin on a whole figure, and only the caster's own drawing counts.
        Ritual r = inscriptionOf(caster.m_20148_());
        if (r == null || r.phase != EquationPhase.INSCRIBED) return;
        // A second click while the crown forms is ignored, so the hold timer is not restarted.
        if (crowns.containsKey(caster.m_20148_())) return;
        Weft weft = caster.getCapability(WeftCapability.WEFT).orElse(null);
        // Weft is only checked here and is checked again at the end of the hold; it is spent only
        // if the cast succeeds.
        if (weft == null || !weft.canAfford(CROWN_WEFT)) {
            say(caster, "The crown needs " + (int) CROWN_WEFT + " Weft.");
            return;
        }
        // Stores the caster's position now; tickCrown breaks the crown if they move away from it.
        crowns.put(caster.m_20148_(), new Crown(r.id, caster.m_20182_(), level.m_46467_()));
        say(caster, "The crown is forming. Hold still at the bell.");
    }

    private void tickCrown(ServerLevel level, ServerPlayer caster, Crown crown) {
        Ritual r = rituals.get(crown.ritual);
        long now = level.m_46467_();
        // Ticks held so far. For example, a crown started at time 1000 has held 40 ticks at time
        // 1040.
        int held = (int) (now - crown.started);
        // The crown breaks if the stylus is put away, the caster is hurt,
        // or the caster moves from where it began.
        boolean holding = caster.m_21205_().m_41720_() instanceof EquationStylusItem
                || caster.m_21206_().m_41720_() instanceof EquationStylusItem;
        // The crown also breaks if the ritual was erased or left INSCRIBED during the hold. The
        // distance test compares m_82557_ of the positions against 1.0.
        if (r == null || r.phase != EquationPhase.INSCRIBED || !holding || caster.f_20916_ > 0
                || caster.m_20182_().m_82557_(crown.at) > 1.0) {
            crowns.remove(caster.m_20148_());
            say(caster, "The crown broke. Stand at the bell and begin it again.");
            return;
        }
        EquationShow.crown(level, r.state(now, false), caster, held, CROWN_TICKS);
        // With CROWN_TICKS at 60, the countdown shows "3..." at held 0, "2..." at 20 and "1..." at
        // 40. Ticks in between show nothing.
        if (held < CROWN_TICKS) {
            if (held % 20 == 0) say(caster, "The crown: " + ((CROWN_TICKS - held) / 20) + "...");
            return;
        }
        // Removed before casting, so a refused cast must begin again with a fresh hold.
        crowns.remove(caster.m_20148_());
        Weft weft = caster.getCapability(WeftCapability.WEFT).orElse(null);
        // Weft may have been spent during the hold, so affordability is checked again.
        if (weft == null || !weft.canAfford(CROWN_WEFT)) {
            say(caster, "The crown needs " + (int) CROWN_WEFT + " Weft.");
            return;
        }
        // Weft is spent only when the cast is raised; a refusal costs nothing, and its message is
        // still shown.
        BeginResult result = cast(level, caster, r);
        if (result.raised()) {
            weft.spend(CROWN_WEFT);
            InkwrightNetwork.syncTo(caster, weft);
        }
        caster.m_5661_(result.message(), false);
    }

    // =====================================================================
    // Instant raise
    // =====================================================================

    /** Raises an Equation at once on a regular hexagon, skipping the drawing. */
    public BeginResult beginInstant(ServerLevel level, ServerPlayer caster, BlockPos bell) {
        String problem = villageProblem(level, bell);
        if (problem != null) return refused(problem);
        // An unfinished drawing at the bell is erased and replaced, whoever made it. An Equation
        // already cast there is refused.
        Ritual here = at(bell);
        if (here != null) {
            if (!here.phase.drawing()) return refused("An Equation already hangs over this bell.");
            erase(level, here);
        }
        Ritual r = new Ritual(UUID.randomUUID(), caster.m_20148_(), bell.m_7949_());
        r.phase = EquationPhase.INSCRIBED;
        // A regular hexagon LIFT blocks out stands in for the six drawn points.
        r.vertices.addAll(EquationInscription.hexagon(bell, LIFT));
        for (int i = 0; i < EquationState.LINKS.length; i++) {
            BlockPos a = r.vertices.get(EquationState.LINKS[i][0]);
            BlockPos b = r.vertices.get(EquationState.LINKS[i][1]);
            List<BlockPos> trail = new ArrayList<>();
            // Each straight sample is seated to the ground with seat(), so the stored trails
            // follow the terrain as a walked line would.
            for (BlockPos p : EquationInscription.straight(a, b)) trail.add(seat(level, p, bell.m_123342_()));
            r.lines.add(new EquationState.Line(i, EquationInscription.thin(trail, 96)));
        }
        r.radius = LIFT;
        rituals.put(r.id, r);
        // The ritual is put in the record before casting because cast calls changed() and announce
        // on it.
        BeginResult result = cast(level, caster, r);
        // A refused instant ritual is taken out again, so nothing is left behind at the bell.
        if (!result.raised()) rituals.remove(r.id);
        return result;
    }

    /** Lay a sample point to ground: the solid top, or the bell's own plane. */
    private static BlockPos seat(ServerLevel level, BlockPos p, int fallbackY) {
        // Falls back to one block below the bell's height when the sampled column fails m_46805_.
        if (!level.m_46805_(p)) return new BlockPos(p.m_123341_(), fallbackY - 1, p.m_123343_());
        // Reads the heightmap that ignores leaves and steps down one, giving the top block itself
        // rather than the air above it.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_()) - 1;
        // Heights more than 24 from the bell fall back to the bell plane. For example, with the
        // bell at 70 and a top block at 99, the difference is 29, so 69 is used.
        return new BlockPos(p.m_123341_(), Math.abs(y - fallbackY) > 24 ? fallbackY - 1 : y, p.m_123343_());
    }

    BeginResult cast(ServerLevel level, ServerPlayer caster, Ritual r) {
        // Everything is checked again at cast time, since the village may have changed while the
        // figure was drawn.
        String problem = villageProblem(level, r.bell);
        if (problem != null) return refused(problem);
        // The figure may have become invalid since drawing, so figureProblem is run again on the
        // saved vertices.
        if (EquationInscription.figureProblem(r.bell, r.vertices) != null)
            return refused("The figure no longer stands round the bell.");
        // The radius is taken from the vertices as they stand, rather than the stored value that
        // liftVertex may have raised to 36.
        int radius = radiusOf(r);
        Set<UUID> roster = roster(level, r.bell, r.vertices, radius);
        if (roster.size() < MIN_ROSTER)
            return refused("The figure must hold at least " + MIN_ROSTER + " adult villagers with their beds; it holds "
                    + roster.size() + ".");
        long now = level.m_46467_();
        EquationPhase from = r.phase;
        r.radius = radius;
        r.roster.clear();
        r.roster.addAll(roster);
        // The quota is 60% of the roster, rounded up, and never below 3. A roster of 5 needs 3; a
        // roster of 7 gives ceil(4.2) = 5.
        r.required = Math.max(3, (int) Math.ceil(roster.size() * 0.6));
        r.castAt = now;
        // The counting window runs from the cast itself, so the ascent's 100 ticks come out of the
        // 3600.
        r.audienceEnd = now + AUDIENCE_TICKS;
        r.phase = EquationPhase.SUSPENDED;
        r.phaseStart = now;
        // SUSPENDED covers only the ascent; step() moves it to COUNTING at phaseEnd, keeping
        // audienceEnd as the new end.
        r.phaseEnd = now + ASCENT_TICKS;
        // Refreshes memory on the living roster villagers at once; step repeats it every 200 ticks
        // while counting.
        hide(level, r, now);
        changed(level, r, from);
        announce(level, r, "A circle of the Last Equation has risen over this village. It harms no one. "
                + r.required + " of its " + roster.size() + " named villagers must die beneath it within three minutes, or it fades.");
        return new BeginResult(true, Component.m_237113_("The Last Equation hangs above the bell. "
                + r.required + " of " + roster.size() + " named lives must be lost before the audience ends."));
    }

    private static BeginResult refused(String message) {
        return new BeginResult(false, Component.m_237113_(message));
    }

    // =====================================================================
    // Witnessing
    // =====================================================================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Runs at lowest priority and skips a cancelled death, so a death another handler
        // prevented is not counted.
        if (event.isCanceled() || !(event.getEntity() instanceof Villager villager)) return;
        if (!(villager.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) return;
        // The attacker is resolved through the damage source's m_7639_; a death with none is
        // recorded with a null killer.
        Entity killer = event.getSource().m_7639_();
        of(level).recordDeath(level, villager.m_20148_(), villager.m_20182_(),
                killer == null ? null : killer.m_20148_(), level.m_46467_());
    }

    /**
     * Records a death against the first Equation it counts for, and opens the
     * Gate once the quota is met. Returns whether this death counted.
     */
    public boolean recordDeath(@Nullable ServerLevel level, UUID who, Vec3 at,
                               @Nullable UUID killer, long now) {
        // A death counts for at most one ritual: the first in record order that accepts it.
        for (Ritual r : rituals.values()) {
            // counts() rejects duplicates, so a villager whose death is already in receipts cannot
            // add another.
            if (!r.counts(who, at, now)) continue;
            r.receipts.add(new Receipt(who, now, BlockPos.m_274446_(at), killer));
            if (level != null) EquationShow.death(level, r.state(now, false), r.receipts.size() - 1, at);
            // The quota check runs on each counted death. Reaching required opens the Gate for
            // GATE_TICKS and fixes lives at the count so far.
            if (r.receipts.size() >= r.required) {
                EquationPhase from = r.phase;
                r.phase = EquationPhase.OPEN;
                r.phaseStart = now;
                r.phaseEnd = now + GATE_TICKS;
                // Later deaths no longer count, because counts() only accepts SUSPENDED or
                // COUNTING, so lives stays at this value.
                r.lives = r.receipts.size();
                if (level != null) {
                    changed(level, r, from);
                    announce(level, r, "The Gate to Truth has opened over the village. "
                            + "Its maker has until the hand withdraws to accept the Stone at the bell.");
                }
            } else if (level != null) {
                changed(level, r, null);
            }
            m_77762_();
            return true;
        }
        return false;
    }

    // =====================================================================
    // The offer
    // =====================================================================

    /** Right-click the open bell: take the Stone. Only the caster may. */
    public boolean accept(ServerLevel level, ServerPlayer caster) {
        // Only a ritual of this caster within reach of its bell qualifies; being elsewhere returns
        // false without changing anything.
        Ritual r = aloftNear(caster);
        if (r == null || !r.offering() || !near(caster, r)) return false;
        long now = level.m_46467_();
        EquationPhase from = r.phase;
        r.phase = EquationPhase.GRANTED;
        r.awarded = true;
        r.phaseStart = now;
        r.phaseEnd = now + CLOSE_TICKS;
        // Seven imprints are banked under the ritual id before the Stone is made, so the new stone
        // can be matched to them.
        registerAward(r.id);
        m_77762_();
        // The Stone carries the ritual id and caster, and is then tagged with the bell, roster
        // size, lives taken and grant time.
        ItemStack stone = PhilosophersStoneItem.award(r.id, r.caster);
        CompoundTag tag = stone.m_41784_();
        tag.m_128356_("Bell", r.bell.m_121878_());
        tag.m_128405_("Roster", r.roster.size());
        tag.m_128405_("Lives", r.lives);
        tag.m_128356_("Granted", now);
        // When m_36054_ refuses the stone, it is passed to m_36176_ instead.
        if (!caster.m_150109_().m_36054_(stone)) caster.m_36176_(stone, false);
        changed(level, r, from);
        caster.m_5661_(Component.m_237113_("Truth has handed you one Philosopher's Stone.")
                .m_130940_(ChatFormatting.GOLD), false);
        announce(level, r, "The Gate has closed. One Stone was taken.");
        return true;
    }

    /** Refuses the offer, or abandons the Equation while it hangs aloft. */
    public boolean refuse(ServerLevel level, ServerPlayer caster) {
        Ritual r = aloftNear(caster);
        // Refusing works during counting as well as during the offer; the message below depends on
        // which it is.
        if (r == null || !r.phase.aloft() || !near(caster, r)) return false;
        fail(level, r, r.offering() ? "The offer was refused. The Gate has closed and nothing was given."
                : "The Equation was abandoned. Its circle unthreads; what was lost stays lost.");
        return true;
    }

    /**
     * FAILED keeps CLOSE_TICKS of closing before step() turns it SPENT, just as GRANTED does.
     */
    private void fail(ServerLevel level, Ritual r, String why) {
        EquationPhase from = r.phase;
        long now = level.m_46467_();
        r.phase = EquationPhase.FAILED;
        r.phaseStart = now;
        r.phaseEnd = now + CLOSE_TICKS;
        changed(level, r, from);
        announce(level, r, why);
    }

    /**
     * Unlike aloftOf, this also requires the caster to be at the bell, so accept and refuse cannot
     * act from afar.
     */
    @Nullable Ritual aloftNear(ServerPlayer caster) {
        for (Ritual r : rituals.values())
            if (r.caster.equals(caster.m_20148_()) && r.phase.aloft() && near(caster, r)) return r;
        return null;
    }

    /**
     * Distance is measured from the bell block's centre on x and z. For example, a player 6 blocks
     * east and 6 north is about 8.49 away and is out of reach.
     */
    private static boolean near(ServerPlayer p, Ritual r) {
        double dx = p.m_20185_() - (r.bell.m_123341_() + 0.5), dz = p.m_20189_() - (r.bell.m_123343_() + 0.5);
        // The vertical test is a separate band of less than 16 blocks above or below the bell.
        return dx * dx + dz * dz <= AT_BELL * AT_BELL && Math.abs(p.m_20186_() - r.bell.m_123342_()) < 16;
    }

    // =====================================================================
    // Status
    // =====================================================================

    public Component status(Ritual r, long now) {
        // Seconds left in the current phase, cut off at zero. For example, 430 ticks left show as
        // 21.
        long left = Math.max(0, (r.phaseEnd - now) / 20);
        return Component.m_237113_(switch (r.phase) {
            case INSCRIBING, INSCRIBED -> "An Equation is being drawn round this bell: "
                    + r.vertices.size() + "/6 points, " + r.drawnCount() + "/9 lines"
                    + (r.inertCount() > 0 ? ", " + r.inertCount() + " wrong" : "") + ".";
            case SUSPENDED, COUNTING -> "Equation ledger: " + r.receipts.size() + "/" + r.required
                    + " of " + r.roster.size() + " named lives. "
                    + Math.max(0, (r.audienceEnd - now) / 20) + " seconds remain.";
            case OPEN, OFFERED -> "The Gate is open. Its maker may accept the Stone at the bell"
                    + (r.phase == EquationPhase.OFFERED ? " for " + left + " more seconds." : ".");
            case GRANTED -> "The Gate is closing. One Stone was taken.";
            case FAILED -> "The Equation is unthreading. Nothing was given.";
            // SPENT, and any other phase not listed, falls here; awarded decides which closing
            // text is used.
            default -> r.awarded
                    ? "This village bears a spent Equation. " + r.lives + " lives were taken for a Stone."
                    : "This village bears a spent Equation. It gave nothing.";
        });
    }

    public Component status(BlockPos bell, long now) {
        // A live ritual at the bell is reported first; otherwise a bell from an older save still
        // shows as spent.
        Ritual r = at(bell);
        if (r != null) return status(r, now);
        // Bells in legacySpent have no ritual record, so only a short text is possible for them.
        return Component.m_237113_(legacySpent.contains(bell.m_121878_())
                ? "This village bears a spent Equation." : "No Equation hangs over this bell.");
    }

    // =====================================================================
    // Stone imprints and reprieves
    // =====================================================================

    public int imprints(UUID ritual) {
        // A ritual with no Stone has zero imprints, so spend and reprieve fail for it.
        return imprints.getOrDefault(ritual, 0);
    }

    /** A granted Stone starts with seven imprints. */
    void registerAward(UUID ritual) {
        // Overwrites any earlier count, so a Stone always starts at 7, the same cap read()
        // applies.
        imprints.put(ritual, 7);
        m_77762_();
    }

    /**
     * Spends count imprints only when enough remain; nothing changes on failure.
     */
    public boolean spend(UUID ritual, int count) {
        int held = imprints(ritual);
        // Zero or negative counts are refused, so the bank can never grow through spend.
        if (count <= 0 || held < count) return false;
        imprints.put(ritual, held - count);
        m_77762_();
        return true;
    }

    public boolean reprieve(UUID ritual, long now) {
        // A reprieve cannot start while one is running; a Stone never reprieved defaults to 0, so
        // the first reprieve is always allowed by this check.
        if (now < reprieveUntil.getOrDefault(ritual, 0L)) return false;
        // Each reprieve costs two imprints. Starting at 7, three reprieves leave 1, and a fourth
        // is refused.
        if (!spend(ritual, 2)) return false;
        // A reprieve holds for 3600 ticks from the moment it is granted.
        reprieveUntil.put(ritual, now + 3600L);
        m_77762_();
        return true;
    }

    // =====================================================================
    // The world turns
    // =====================================================================

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per level tick, at the END phase, and only on the server.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Only the overworld carries Equations.
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        of(level).advance(level);
    }

    public void advance(ServerLevel level) {
        // now and enabled are read once, so every ritual in this tick sees the same time and
        // setting.
        long now = level.m_46467_();
        boolean enabled = PhilosopherConfig.ENABLED.get();

        // Pens in progress.
        tickPens(level, now);

        // Crowns in progress; a caster who left the level drops theirs.
        // tickCrown may remove entries, so walk a copy.
        for (Map.Entry<UUID, Crown> e : new ArrayList<>(crowns.entrySet())) {
            // Crowns are keyed by player id, so the player is looked up on the server each tick.
            // One who is offline or in another level loses the crown.
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(e.getKey());
            if (p == null || p.m_9236_() != level) {
                crowns.remove(e.getKey());
                continue;
            }
            tickCrown(level, p, e.getValue());
        }

        // Drawings to erase are gathered and handled after the loop, because eraseAll changes the
        // record that the loop reads from.
        List<Ritual> erase = new ArrayList<>();
        for (Ritual r : new ArrayList<>(rituals.values())) {
            // When the feature is disabled, unfinished drawings are erased and rituals that are
            // aloft fail; spent ones carry on draining.
            if (!enabled && r.phase.drawing()) {
                erase.add(r);
                continue;
            }
            // A ritual failed here still runs step() below, so it closes over CLOSE_TICKS like any
            // failure.
            if (!enabled && r.phase.aloft()) fail(level, r, "The Last Equation is disabled on this server.");

            // Works on a copy of the rituals, so phase changes inside step() cannot upset the
            // loop.
            step(level, r, now);

            // A spent Equation is only shown while someone is near it.
            boolean watched = r.phase != EquationPhase.SPENT || !audience(level, r).isEmpty();
            if (watched) EquationShow.tick(level, r.state(now, false));
            // Offset by the id so periodic syncs spread across ticks.
            if (now % 100 == (r.id.hashCode() & 63) && watched) sync(level, r, false);
        }
        // An online caster goes through eraseAll so the pen, crown and audience are handled; an
        // offline caster's drawing is just removed.
        for (Ritual r : erase) {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(r.caster);
            // eraseAll finds the drawing through inscriptionOf, which returns the caster's only
            // drawing, so this erases that ritual.
            if (owner != null) eraseAll(level, owner);
            else {
                rituals.remove(r.id);
                m_77762_();
            }
        }
    }

    private void step(ServerLevel level, Ritual r, long now) {
        // Each case changes the phase only once its end time has passed.
        switch (r.phase) {
            case SUSPENDED -> {
                // The move to COUNTING keeps audienceEnd as the end, so the count window stays as
                // set at cast.
                if (now >= r.phaseEnd) to(level, r, EquationPhase.COUNTING, now, r.audienceEnd);
                caster(level, r, now);
            }
            case COUNTING -> {
                // Reaching audienceEnd without the quota fails the ritual; recordDeath opens the
                // Gate before this can happen when the quota is met.
                if (now >= r.audienceEnd) fail(level, r, "The Equation has faded. Too few were lost; nothing was given.");
                else {
                    caster(level, r, now);
                    // Refresh the roster's memory every 200 ticks.
                    if (now % 200 == 0) hide(level, r, now);
                }
            }
            case OPEN -> {
                // OPEN leads to OFFERED with a fresh 600-tick window starting now.
                if (now >= r.phaseEnd) to(level, r, EquationPhase.OFFERED, now, now + OFFER_TICKS);
            }
            case OFFERED -> {
                if (now >= r.phaseEnd) fail(level, r, "The hand has withdrawn. The Stone was not taken.");
                else caster(level, r, now);
            }
            case GRANTED, FAILED -> {
                // Closing ends here. The survivors and the ground to drain are fixed once, at the
                // moment the ritual becomes SPENT.
                if (now >= r.phaseEnd) {
                    // Note the roster's survivors and the ground to drain.
                    r.survivors.clear();
                    // Survivors are roster villagers with no death receipt, whether or not they
                    // were nearby.
                    for (UUID u : r.roster) if (!r.died(u)) r.survivors.add(u);
                    r.drain.clear();
                    // The drain set is filled from reach(), and SPENT is entered with phaseEnd 0,
                    // so drainStep measures recovery from this phaseStart.
                    r.drain.addAll(EquationAftermath.reach(r.bell, r.radius));
                    to(level, r, EquationPhase.SPENT, now, 0);
                    // The first drain pass has no limit; later passes work through at most 64
                    // positions a second.
                    drainStep(level, r, now, Integer.MAX_VALUE);
                    remember(level, r);
                }
            }
            default -> {}
        }

        // The drain runs once a second while blocks remain.
        if (r.phase == EquationPhase.SPENT && !r.drain.isEmpty() && now % 20 == (r.id.hashCode() & 15))
            drainStep(level, r, now, 64);

        // Survivors are looked for every 200 ticks until each is found.
        if (r.phase == EquationPhase.SPENT && now % 200 == (r.id.hashCode() & 127))
            remember(level, r);
    }

    /** Works through at most {@code most} drain positions; clears them all once recovery is over. */
    private void drainStep(ServerLevel level, Ritual r, long now, int most) {
        // keepGround stops all draining, so the drain set stays as it is.
        if (r.keepGround) return;
        long since = now - r.phaseStart;
        // Once RECOVERY_TICKS have passed since SPENT began, what remains is dropped without being
        // drained.
        if (since > EquationAftermath.RECOVERY_TICKS) {
            r.drain.clear();
            m_77762_();
            return;
        }
        // Only positions where drain() returns true count toward the limit and are removed.
        // Positions that return false stay for the next pass, and the loop walks past them.
        int done = 0;
        Iterator<Long> it = r.drain.iterator();
        while (it.hasNext() && done < most) {
            // Receives the ticks since SPENT began, so the drain can depend on how far recovery
            // has gone.
            if (EquationAftermath.drain(level, r.bell, r.radius, it.next(), since)) {
                it.remove();
                done++;
            }
        }
        if (done > 0) m_77762_();
    }

    private void remember(ServerLevel level, Ritual r) {
        // Survivors are removed once found; a villager not loaded now stays in the set and is
        // looked for again every 200 ticks.
        Iterator<UUID> it = r.survivors.iterator();
        while (it.hasNext()) {
            // A survivor is found through the level's m_8791_ lookup by id, and counts only if it
            // is a Villager.
            if (level.m_8791_(it.next()) instanceof Villager v) {
                EquationAftermath.remember(v, r.id, r.caster, r.receipts.size());
                it.remove();
                m_77762_();
            }
        }
    }

    /**
     * Records the previous phase so that changed() can show the move and sync it.
     */
    private void to(ServerLevel level, Ritual r, EquationPhase phase, long now, long end) {
        EquationPhase from = r.phase;
        r.phase = phase;
        r.phaseStart = now;
        r.phaseEnd = end;
        changed(level, r, from);
    }

    /**
     * Runs on ticks where now is a multiple of 20, and only for a caster who is online and in this
     * level.
     */
    private void caster(ServerLevel level, Ritual r, long now) {
        // Only once every 20 ticks, so the HUD changes once a second.
        if (now % 20 != 0) return;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(r.caster);
        if (p == null || p.m_9236_() != level) return;
        // The offer counts down to its own end; the other phases that call this count down to
        // audienceEnd.
        long end = r.phase == EquationPhase.OFFERED ? r.phaseEnd : r.audienceEnd;
        // Seconds left, shown as minutes and seconds. For example, 125 seconds reads "2:05".
        long s = Math.max(0, (end - now) / 20);
        String text = r.phase == EquationPhase.OFFERED
                ? "The Stone is offered. Accept it at the bell: " + s + "s"
                : "Ledger " + r.receipts.size() + "/" + r.required + "   "
                + (s / 60) + ":" + String.format("%02d", s % 60);
        p.m_5661_(Component.m_237113_(text).m_130940_(ChatFormatting.DARK_RED), true);
    }

    private static void hide(ServerLevel level, Ritual r, long now) {
        for (UUID u : r.roster) {
            // Dead roster villagers and those not loaded are skipped; the others get memory
            // f_26325_ set to now.
            if (r.died(u) || !(level.m_8791_(u) instanceof Villager v)) continue;
            v.m_6274_().m_21879_(MemoryModuleType.f_26325_, now);
        }
    }

    /** The solid block under a player who is not flying, gliding or riding, or null. */
    @Nullable
    static BlockPos groundUnder(ServerLevel level, ServerPlayer p) {
        // Riders and players whose f_35935_ flag or m_21255_ test is set leave no trail point.
        if (p.m_150110_().f_35935_ || p.m_21255_() || p.m_20159_()) return null;
        // Starts 0.2 below the feet so a player standing on a block finds that block, not the air
        // they stand in.
        BlockPos feet = BlockPos.m_274561_(p.m_20185_(), p.m_20186_() - 0.2, p.m_20189_());
        // Looks at most three blocks down for one with a non-empty collision shape, which allows
        // small hops and slabs.
        for (int d = 0; d <= 2; d++) {
            BlockPos b = feet.m_6625_(d);
            if (!level.m_8055_(b).m_60812_(level, b).m_83281_()) return b.m_7949_();
        }
        return null;
    }

    /**
     * A pen lasts only while its ritual exists and is still drawing, and while its player is
     * online in this level; otherwise it is dropped with no message.
     */
    private void tickPens(ServerLevel level, long now) {
        Iterator<Map.Entry<UUID, Pen>> it = pens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pen> e = it.next();
            Pen pen = e.getValue();
            Ritual r = rituals.get(pen.ritual);
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(e.getKey());
            // A pen whose ritual left the drawing phases is dropped without any message.
            if (r == null || p == null || p.m_9236_() != level || !r.phase.drawing()) {
                it.remove();
                continue;
            }
            // A stroke breaks for the first problem found: no stylus in either hand, a hit more
            // than 10 ticks after lowering the pen, or walking more than 32 blocks past the
            // radius.
            boolean holding = p.m_21205_().m_41720_() instanceof EquationStylusItem
                    || p.m_21206_().m_41720_() instanceof EquationStylusItem;
            String broke = null;
            if (!holding) broke = "You put the stylus away; the stroke broke.";
            else if (p.f_20916_ > 0 && now - pen.toggled > 10) broke = "You were struck; the stroke broke.";
            else if (EquationInscription.flat(p.m_20183_(), r.bell) > r.radius + 32)
                broke = "You left the figure; the stroke broke.";
            // No ground point is looked for once the stroke has broken, so a broken stroke gains
            // no final point.
            BlockPos at = broke == null ? groundUnder(level, p) : null;
            if (at != null) {
                // Each step is measured flat against the last stored point, not the player's
                // previous position.
                BlockPos last = pen.trail.get(pen.trail.size() - 1);
                // Steps under 1 block add nothing, so standing still grows no trail. Steps over 4
                // blocks break the stroke, and the trail stops at 400 points.
                double step = EquationInscription.flat(at, last);
                if (step > 4.0) broke = "The stroke jumped; it broke.";
                else if (step >= 1.0 && pen.trail.size() < 400) {
                    pen.trail.add(at);
                    // Every 8th stored point costs one Weft. For example, a 40-point line costs 5
                    // Weft. Players whose f_35937_ flag is set pay nothing.
                    if (pen.trail.size() % WEFT_PER_POINTS == 0 && !p.m_150110_().f_35937_) {
                        Weft weft = p.getCapability(WeftCapability.WEFT).orElse(null);
                        // A player without the Weft capability, or unable to pay, breaks the
                        // stroke at that point.
                        if (weft != null && weft.canAfford(1.0F)) {
                            weft.spend(1.0F);
                            InkwrightNetwork.syncTo(p, weft);
                        } else broke = "Your Weft gave out; the stroke broke.";
                    }
                    // The step is shown only if the stroke still holds, and the audience is synced
                    // only on every 4th point.
                    if (broke == null) {
                        EquationShow.penStep(level, view(r, now, true), p, Vec3.m_82539_(at.m_7494_()));
                        // Syncing on every 4th point limits traffic while the walker's own view
                        // still updates.
                        if (pen.trail.size() % 4 == 0) sync(level, r, true);
                    }
                }
            }
            // A broken stroke is removed through the iterator, which is the only removal allowed
            // while walking pens.
            if (broke != null) {
                it.remove();
                p.m_5661_(Component.m_237113_(broke).m_130940_(ChatFormatting.RED), true);
                sync(level, r, true);
            }
        }
    }

    /**
     * Calls m_77762_ on every change; the phase show fires only when from is given and differs
     * from the current phase.
     */
    private void changed(ServerLevel level, Ritual r, @Nullable EquationPhase from) {
        m_77762_();
        if (from != null && from != r.phase) EquationShow.phase(level, r.state(level.m_46467_(), false), from);
        sync(level, r, true);
    }

    /** The state, with the caster's pen trail when asked for and present. */
    EquationState view(Ritual r, long now, boolean withPen) {
        // The pen is found by the ritual's caster, and is shown only when it belongs to this
        // ritual.
        Pen pen = withPen ? pens.get(r.caster) : null;
        return pen != null && pen.ritual.equals(r.id)
                ? r.state(now, EquationInscription.thin(pen.trail, 96))
                : r.state(now, List.of());
    }

    /** Push this Equation to its audience; the pen trail is sent to the walker alone. */
    private void sync(ServerLevel level, Ritual r, boolean all) {
        // The plain state is built at most once and shared by all watchers except the walker.
        long now = level.m_46467_();
        EquationState plain = null;
        for (ServerPlayer p : audience(level, r)) {
            // Only the caster, and only while their pen is down, gets the state that includes the
            // pen trail.
            boolean walker = p.m_20148_().equals(r.caster) && pens.containsKey(r.caster);
            if (walker) InkwrightNetwork.syncEquation(p, view(r, now, true));
            else {
                if (plain == null) plain = r.state(now, false);
                InkwrightNetwork.syncEquation(p, plain);
            }
        }
    }

    /**
     * Players in this level are gathered by flat distance from the bell centre; height is not
     * checked.
     */
    private List<ServerPlayer> audience(ServerLevel level, Ritual r) {
        List<ServerPlayer> out = new ArrayList<>();
        // Reach is the figure radius plus 96. For example, a radius of 52 gives 148 blocks.
        double reach = r.radius + AUDIENCE_REACH;
        // While the ground recovers, a spent Equation is seen from much farther away.
        if (r.phase == EquationPhase.SPENT
                && level.m_46467_() - r.phaseStart <= EquationAftermath.RECOVERY_TICKS)
            reach = 504.0;
        // Goes through m_6907_, this level's player list, so players in other levels never receive
        // the ritual.
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - (r.bell.m_123341_() + 0.5), dz = p.m_20189_() - (r.bell.m_123343_() + 0.5);
            if (dx * dx + dz * dz <= reach * reach) out.add(p);
        }
        return out;
    }

    private void announce(ServerLevel level, Ritual r, String message) {
        // Announcements reach a closer ring than sync: the radius plus 32.
        double reach = r.radius + 32;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - (r.bell.m_123341_() + 0.5), dz = p.m_20189_() - (r.bell.m_123343_() + 0.5);
            if (dx * dx + dz * dz <= reach * reach)
                p.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.DARK_RED), false);
        }
    }

    private static void say(ServerPlayer p, String message) {
        p.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * Returns the first Chalk Ink stack in inventory slot order, or ItemStack.f_41583_ when there
     * is none; callers check it with m_41619_.
     */
    static ItemStack ink(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(ModItems.CHALK_INK.get())) return stack;
        }
        return ItemStack.f_41583_;
    }

    private static int radiusOf(Ritual r) {
        // The radius is the farthest vertex from the bell, rounded up. For example, vertices at
        // 40.2 and 51.7 blocks give 52.
        double max = 0;
        for (BlockPos p : r.vertices) max = Math.max(max, EquationInscription.flat(p, r.bell));
        // With no vertices the radius is 64, the largest distance allowed for a point.
        return (int) Math.ceil(Math.max(max, r.vertices.isEmpty() ? 64.0 : 0.0));
    }

    // =====================================================================
    // Trade refusal: a villager who remembers
    // =====================================================================

    @SubscribeEvent
    public static void trade(PlayerInteractEvent.EntityInteract event) {
        // The event is ignored when the level's m_5776_ test is true, so refusals are decided only
        // on the server.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getTarget() instanceof Villager v)) return;
        // Only villagers that remember an Equation tied to this player refuse; other interactions
        // go through.
        if (!EquationAftermath.remembers(v, event.getEntity().m_20148_())) return;
        EquationAftermath.refuse(v);
        event.getEntity().m_5661_(Component.m_237113_(
                "It remembers the Equation. It will not deal with you.").m_130940_(ChatFormatting.DARK_RED), true);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    // =====================================================================
    // The bell: the caster's hand on the Gate
    // =====================================================================

    @SubscribeEvent
    public static void bell(PlayerInteractEvent.RightClickBlock event) {
        // Only a server player in a server level can accept or refuse at the bell.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        // Clicks with the stylus in hand are skipped here, so they never accept or refuse.
        if (event.getItemStack().m_41720_() instanceof EquationStylusItem) return;
        if (!level.m_8055_(event.getPos()).m_60713_(Blocks.f_50680_)) return;
        EquationLedger data = of(level);
        Ritual r = data.at(event.getPos());
        // The click must be the caster's, on the exact bell, while the offer is open.
        if (r == null || !r.caster.equals(p.m_20148_()) || !r.bell.equals(event.getPos()) || !r.offering()) return;
        // Sneaking refuses the offer; a plain click accepts it. The event is cancelled only when
        // one of them succeeds.
        boolean done = p.m_6144_() ? data.refuse(level, p) : data.accept(level, p);
        if (done) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    // =====================================================================
    // Persistence
    // =====================================================================

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Rituals are saved in record order; read puts them back in the same order.
        ListTag list = new ListTag();
        // Erased rituals are skipped, so nothing erased returns on load.
        for (Ritual r : rituals.values()) if (r.phase != EquationPhase.ERASED) list.add(r.save());
        tag.m_128365_("Equations", list);
        // Bells from older saves are written back so that they stay spent.
        tag.m_128388_("Spent", legacySpent.stream().mapToLong(Long::longValue).toArray());
        ListTag stones = new ListTag();
        // Each Stone entry carries its imprint count and reprieve time; a Stone never reprieved
        // saves 0.
        for (Map.Entry<UUID, Integer> entry : imprints.entrySet()) {
            CompoundTag stone = new CompoundTag();
            stone.m_128362_("Id", entry.getKey());
            stone.m_128405_("Imprints", entry.getValue());
            // reprieveUntil is written from the imprints keys, which hold every Stone that
            // reprieve can touch.
            stone.m_128356_("ReprieveUntil", reprieveUntil.getOrDefault(entry.getKey(), 0L));
            stones.add(stone);
        }
        tag.m_128365_("Stones", stones);
        return tag;
    }

    /**
     * Builds a new ledger from the tag. Pens, crowns and toggle times start empty after a load, so
     * any stroke or crown in progress is lost.
     */
    public static EquationLedger read(CompoundTag tag) {
        EquationLedger data = new EquationLedger();
        // Older saves only record which bells were spent.
        for (long bell : tag.m_128467_("Spent")) data.legacySpent.add(bell);
        // Older saves stored a Rituals list; only each entry's Bell is kept, as a spent bell.
        ListTag old = tag.m_128437_("Rituals", 10);
        for (int i = 0; i < old.size(); i++) data.legacySpent.add(old.m_128728_(i).m_128454_("Bell"));
        // Rituals are put back in saved order, which keeps at() and recordDeath choosing the same
        // match as before.
        ListTag list = tag.m_128437_("Equations", 10);
        for (int i = 0; i < list.size(); i++) {
            Ritual r = Ritual.read(list.m_128728_(i));
            data.rituals.put(r.id, r);
        }
        ListTag stones = tag.m_128437_("Stones", 10);
        for (int i = 0; i < stones.size(); i++) {
            CompoundTag stone = stones.m_128728_(i);
            UUID id = stone.m_128342_("Id");
            // Saved imprint counts are held between 0 and 7, so a bad value cannot give more than
            // a fresh Stone.
            data.imprints.put(id, Math.max(0, Math.min(7, stone.m_128451_("Imprints"))));
            data.reprieveUntil.put(id, stone.m_128454_("ReprieveUntil"));
        }
        return data;
    }

    // =====================================================================
    // Test seams
    // =====================================================================

    /** Insert a ritual built elsewhere, such as by {@link Ritual#counting}. */
    public void adopt(Ritual r) {
        // Stores the ritual as given, without checks or sync, replacing any ritual with the same
        // id.
        rituals.put(r.id, r);
        m_77762_();
    }

    /**
     * Returns null for an unknown id.
     */
    public Ritual get(UUID id) {
        return rituals.get(id);
    }

    /** Test seam: drop a bell's Equation outright, clearing the square. */
    public boolean discardForTest(ServerLevel level, BlockPos bell) {
        // The ritual found is the one at() prefers: a live ritual first, otherwise the last spent
        // one.
        Ritual r = at(bell);
        if (r == null) return false;
        rituals.remove(r.id);
        m_77762_();
        // The ritual is taken from the record before its phase is set to ERASED. The phase show is
        // then run, but no state is sent to the audience.
        EquationPhase from = r.phase;
        r.phase = EquationPhase.ERASED;
        EquationShow.phase(level, r.state(level.m_46467_(), List.of()), from);
        return true;
    }

    // =====================================================================
    // Shapes
    // =====================================================================

    public record Receipt(UUID who, long when, BlockPos where, @Nullable UUID killer) {}

    /**
     * A stroke in progress: the ritual it belongs to, the time the pen went down, and the raw
     * trail of ground points.
     */
    static final class Pen {
        final UUID ritual;
        final long toggled;
        final List<BlockPos> trail = new ArrayList<>();

        Pen(UUID ritual, long toggled) {
            this.ritual = ritual;
            this.toggled = toggled;
        }
    }

    /**
     * A crown hold: which ritual, where the caster stood, and when it began.
     */
    record Crown(UUID ritual, Vec3 at, long started) {}

    /** One Equation from its first point to its own end. */
    public static final class Ritual {
        /**
         * id, caster and bell never change; bell equality is how a ritual is found at a bell.
         */
        final UUID id;
        final UUID caster;
        final BlockPos bell;
        EquationPhase phase = EquationPhase.INSCRIBING;
        /**
         * phaseEnd holds the end of the current phase; in COUNTING it equals audienceEnd, and in
         * SPENT it is 0.
         */
        long phaseStart, phaseEnd, castAt, audienceEnd;
        /**
         * radius bounds the roster search, death counting, drain area and audience. required is
         * the quota, and lives is the receipt count when the Gate opened.
         */
        int radius, required, lives;
        boolean awarded;
        final List<BlockPos> vertices = new ArrayList<>();
        final List<EquationState.Line> lines = new ArrayList<>();
        final Set<UUID> roster = new LinkedHashSet<>();
        final List<Receipt> receipts = new ArrayList<>();
        /** Roster villagers who outlived the Equation and have yet to remember it. */
        final Set<UUID> survivors = new LinkedHashSet<>();
        /** Drain positions not yet worked through. */
        final Set<Long> drain = new LinkedHashSet<>();
        /** When set, the drain is skipped. */
        transient boolean keepGround;

        Ritual(UUID id, UUID caster, BlockPos bell) {
            this.id = id;
            this.caster = caster;
            this.bell = bell;
        }

        public UUID id() { return id; }

        public EquationPhase phase() { return phase; }

        public int required() { return required; }

        public int dead() { return receipts.size(); }

        public List<BlockPos> vertices() { return vertices; }

        public List<EquationState.Line> lines() { return lines; }

        public boolean awarded() { return awarded; }

        public Set<UUID> roster() { return roster; }

        public Set<UUID> survivors() { return survivors; }

        public int drainLeft() { return drain.size(); }

        /**
         * The offer counts as open through both OPEN and OFFERED, so accept works in either phase.
         */
        boolean offering() {
            return phase == EquationPhase.OPEN || phase == EquationPhase.OFFERED;
        }

        /**
         * A linear scan of receipts; rosters are small, and counts() relies on this to reject a
         * second death.
         */
        boolean died(UUID who) {
            for (Receipt r : receipts) if (r.who.equals(who)) return true;
            return false;
        }

        int drawnCount() {
            int n = 0;
            for (EquationState.Line l : lines) if (!l.inert()) n++;
            return n;
        }

        int inertCount() {
            int n = 0;
            for (EquationState.Line l : lines) if (l.inert()) n++;
            return n;
        }

        /**
         * Decides whether a death belongs to this ritual: right phase, before the window ends, on
         * the roster, not already counted, and inside the circle and height band.
         */
        boolean counts(UUID who, Vec3 at, long now) {
            // The check fails in any phase other than SUSPENDED or COUNTING, so once the Gate
            // opens, further deaths do not count.
            if (phase != EquationPhase.SUSPENDED && phase != EquationPhase.COUNTING) return false;
            // A death exactly at audienceEnd is already too late.
            if (now >= audienceEnd || !roster.contains(who) || died(who)) return false;
            double dx = at.f_82479_ - (bell.m_123341_() + 0.5), dz = at.f_82481_ - (bell.m_123343_() + 0.5);
            // The test is a circle of the ritual's radius about the bell centre, not the drawn
            // hexagon, so a villager dying just outside the figure but within the radius still
            // counts.
            if (dx * dx + dz * dz > (double) radius * radius) return false;
            // Height runs from 24 below the bell to LIFT (48) above it. For example, with the bell
            // at 64, deaths between 40 and 112 count.
            return at.f_82480_ >= bell.m_123342_() - 24 && at.f_82480_ <= bell.m_123342_() + LIFT;
        }

        /** The on-wire state as seen at a moment. */
        EquationState state(long now, boolean withPenUnused) {
            // The flag is not read, so the state built here never carries a pen trail; view() adds
            // one when needed.
            return state(now, List.of());
        }

        /**
         * Copies the vertices and lines, so a state sent out does not change with later edits.
         */
        EquationState state(long now, List<BlockPos> pen) {
            return new EquationState(id, caster, bell, radius, LIFT, phase, phaseStart, phaseEnd,
                    now, roster.size(), required, receipts.size(),
                    List.copyOf(vertices), List.copyOf(lines), pen);
        }

        /**
         * Positions, vertices, trails and drain entries are stored as packed longs through
         * m_121878_, and read() unpacks them with m_122022_.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", id);
            tag.m_128362_("Caster", caster);
            tag.m_128356_("Bell", bell.m_121878_());
            // The phase is stored by ordinal and read back through EquationPhase.of, so reordering
            // the enum would change the meaning of saved phases.
            tag.m_128405_("Phase", phase.ordinal());
            tag.m_128356_("PhaseStart", phaseStart);
            tag.m_128356_("PhaseEnd", phaseEnd);
            tag.m_128356_("CastAt", castAt);
            tag.m_128356_("AudienceEnd", audienceEnd);
            tag.m_128405_("Radius", radius);
            tag.m_128405_("Required", required);
            tag.m_128405_("Lives", lives);
            tag.m_128379_("Awarded", awarded);
            tag.m_128388_("Vertices", vertices.stream().mapToLong(BlockPos::m_121878_).toArray());
            ListTag ls = new ListTag();
            for (EquationState.Line l : lines) {
                CompoundTag lt = new CompoundTag();
                lt.m_128405_("Link", l.link());
                lt.m_128388_("Trail", l.trail().stream().mapToLong(BlockPos::m_121878_).toArray());
                ls.add(lt);
            }
            tag.m_128365_("Lines", ls);
            tag.m_128365_("Roster", uuids(roster));
            tag.m_128365_("Survivors", uuids(survivors));
            ListTag rs = new ListTag();
            for (Receipt r : receipts) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Who", r.who);
                t.m_128356_("When", r.when);
                t.m_128356_("Where", r.where.m_121878_());
                // Killer is written only when known; read() checks for the key before reading it.
                if (r.killer != null) t.m_128362_("Killer", r.killer);
                rs.add(t);
            }
            tag.m_128365_("Receipts", rs);
            tag.m_128388_("Drain", drain.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }

        /**
         * keepGround is not saved, so it is false after every load.
         */
        static Ritual read(CompoundTag tag) {
            Ritual r = new Ritual(tag.m_128342_("Id"), tag.m_128342_("Caster"),
                    BlockPos.m_122022_(tag.m_128454_("Bell")));
            // Reads the phase back by ordinal through EquationPhase.of.
            r.phase = EquationPhase.of(tag.m_128451_("Phase"));
            r.phaseStart = tag.m_128454_("PhaseStart");
            r.phaseEnd = tag.m_128454_("PhaseEnd");
            r.castAt = tag.m_128454_("CastAt");
            r.audienceEnd = tag.m_128454_("AudienceEnd");
            r.radius = tag.m_128451_("Radius");
            r.required = tag.m_128451_("Required");
            r.lives = tag.m_128451_("Lives");
            r.awarded = tag.m_128471_("Awarded");
            for (long v : tag.m_128467_("Vertices")) r.vertices.add(BlockPos.m_122022_(v));
            ListTag ls = tag.m_128437_("Lines", 10);
            for (int i = 0; i < ls.size(); i++) {
                CompoundTag lt = ls.m_128728_(i);
                List<BlockPos> trail = new ArrayList<>();
                for (long p : lt.m_128467_("Trail")) trail.add(BlockPos.m_122022_(p));
                r.lines.add(new EquationState.Line(lt.m_128451_("Link"), trail));
            }
            readUuids(tag.m_128437_("Roster", 10), r.roster);
            readUuids(tag.m_128437_("Survivors", 10), r.survivors);
            ListTag rs = tag.m_128437_("Receipts", 10);
            for (int i = 0; i < rs.size(); i++) {
                CompoundTag t = rs.m_128728_(i);
                // A receipt saved without a Killer key loads with a null killer.
                r.receipts.add(new Receipt(t.m_128342_("Who"), t.m_128454_("When"),
                        BlockPos.m_122022_(t.m_128454_("Where")), t.m_128403_("Killer") ? t.m_128342_("Killer") : null));
            }
            // Drain positions not yet handled carry over, so draining resumes after a load.
            for (long c : tag.m_128467_("Drain")) r.drain.add(c);
            // An awarded ritual loaded while still aloft resumes as granted.
            if (r.awarded && r.phase.aloft()) r.phase = EquationPhase.GRANTED;
            // A ritual that was awarded but saved while still aloft returns as GRANTED, so its
            // offer cannot be accepted a second time.
            return r;
        }

        /**
         * Each id is wrapped in a compound under Value, because the list holds compounds.
         */
        private static ListTag uuids(Set<UUID> set) {
            ListTag out = new ListTag();
            for (UUID u : set) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Value", u);
                out.add(t);
            }
            return out;
        }

        /**
         * Reads ids written by uuids; entries go into the given set, so repeats merge.
         */
        private static void readUuids(ListTag list, Set<UUID> into) {
            for (int i = 0; i < list.size(); i++) into.add(list.m_128728_(i).m_128342_("Value"));
        }

        /** A ritual already counting, on a regular hexagon round the bell. */
        public static Ritual counting(UUID caster, BlockPos bell, int radius, Set<UUID> roster, long now) {
            // Builds a ritual straight in COUNTING, skipping the drawing and ascent, with no lines
            // and no roster checks.
            Ritual r = new Ritual(UUID.randomUUID(), caster, bell);
            r.vertices.addAll(EquationInscription.hexagon(bell, radius));
            r.radius = radius;
            r.roster.addAll(roster);
            // Uses the same quota rule as cast, so adopted rituals need as many deaths as cast
            // ones with the same roster.
            r.required = Math.max(3, (int) Math.ceil(roster.size() * 0.6));
            r.castAt = now;
            r.audienceEnd = now + AUDIENCE_TICKS;
            r.phase = EquationPhase.COUNTING;
            r.phaseStart = now;
            r.phaseEnd = r.audienceEnd;
            return r;
        }
    }
}
