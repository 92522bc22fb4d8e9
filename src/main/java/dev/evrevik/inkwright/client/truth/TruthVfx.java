/*
 * Plays three particle effects for the reveal, tied to one client level and visit. observe records
 * the visit being shown and whether the unsolved room was seen. tick, called repeatedly, preloads
 * the effects one at a time; after solving, it starts each effect once, then stops them all 160
 * ticks into the reveal. Running emitters are kept in LIVE so they can be stopped later. clear
 * resets all per-visit state when the level or the visit changes.
 */
package dev.evrevik.inkwright.client.truth;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.toll.TruthSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class TruthVfx {
    private static final String[] EFFECTS = {
            "truth_realm_gate_awaken", "truth_realm_veil_release", "truth_realm_star_motes"
    };
    /**
     * Parallel to EFFECTS. A flag is set once that effect has been started, or has failed to
     * start, so each one runs at most once per visit.
     */
    private static final boolean[] played = new boolean[EFFECTS.length];
    private static final List<Playing> LIVE = new ArrayList<>(EFFECTS.length);
    private static ClientLevel level;
    /**
     * Null means no visit is tracked, and tick then does nothing.
     */
    private static UUID visit;
    private static boolean witnessedWhiteRoom;
    /**
     * Index in EFFECTS where warmOne resumes its search.
     */
    private static int warmCursor;
    private static int started;
    private static boolean reportedFailure;

    private TruthVfx() {}

    private record Playing(String id, EffectDefinition definition, ParticleEmitter emitter) {}

    static void observe(UUID taking, boolean solved) {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Moving to another level or visit id stops running emitters and drops per-visit flags
        // before the new values are stored.
        if (current != level || !taking.equals(visit)) {
            clear();
            level = current;
            visit = taking;
        }
        // Once set, this stays true until clear, even after the room is solved.
        if (!solved) {
            witnessedWhiteRoom = true;
        }
    }

    static void tick() {
        if (visit == null) {
            return;
        }
        // The world changed or the presentation no longer shows this visit, so everything
        // belonging to it is torn down.
        if (level != Minecraft.m_91087_().f_91073_ || !TruthPresentation.isVisit(visit)) {
            clear();
            return;
        }
        if (!TruthPresentation.solved()) {
            warmOne();
            return;
        }
        // effects only play if the unsolved room was seen during this visit
        if (!witnessedWhiteRoom) {
            return;
        }
        float elapsed = TruthPresentation.elapsedTicks(0F);
        // Past 160 ticks, stopLive runs on every call. No effect restarts, because its played flag
        // stays set.
        if (elapsed >= 160F) {
            stopLive();
            return;
        }
        warmOne();
        for (int i = 0; i < EFFECTS.length; i++) {
            if (played[i]) continue;
            EffectHolder holder = holder(EFFECTS[i]);
            if (holder == null) continue;
            Optional<EffectDefinition> ready = holder.lazyGet();
            if (ready.isEmpty()) continue;
            // Marked before the attempt so that an effect which throws is not retried every tick.
            played[i] = true;
            try {
                EffectDefinition definition = ready.get();
                ParticleEmitter emitter = definition.play(ParticleEmitter.Type.WORLD);
                BlockPos room = TruthPresentation.origin();
                // The first effect sits at the gate; the others sit at the room centre, one block
                // above the origin.
                Vec3 origin = i == 0
                        ? TruthSpace.gatePosition(room)
                        : new Vec3(room.m_123341_() + 16.5D, room.m_123342_() + 1D, room.m_123343_() + 16.5D);
                // Row-major 3×4 matrix: identity rotation with the position in the last column.
                emitter.setTransformMatrix(new float[]{
                        1F, 0F, 0F, (float) origin.f_82479_,
                        0F, 1F, 0F, (float) origin.f_82480_,
                        0F, 0F, 1F, (float) origin.f_82481_
                });
                // catch up when the effect starts late
                if (elapsed > 0F) {
                    // For example, an effect starting 20 ticks late is set to progress 60.
                    emitter.setProgress(elapsed * 3F);
                }
                LIVE.add(new Playing(EFFECTS[i], definition, emitter));
                started++;
            } catch (RuntimeException failure) {
                report(failure);
            }
        }
    }

    /** Starts loading at most one not-yet-loaded effect per call. */
    private static void warmOne() {
        // Looks at each effect at most once, beginning where the last call stopped. The cursor has
        // already moved past the effect being loaded, so the next call starts at the following
        // one.
        for (int checked = 0; checked < EFFECTS.length; checked++) {
            String id = EFFECTS[warmCursor];
            warmCursor = (warmCursor + 1) % EFFECTS.length;
            EffectHolder holder = holder(id);
            if (holder != null && holder.lazyGet().isEmpty()) {
                try {
                    holder.load();
                } catch (RuntimeException failure) {
                    report(failure);
                }
                return;
            }
        }
    }

    private static EffectHolder holder(String id) {
        Effek.Entry entry = Effek.entry(id);
        return entry == null ? null : EffectRegistry.get(entry.resource());
    }

    /** Whether the emitter still belongs to the currently loaded definition. */
    private static boolean current(Playing playing) {
        EffectHolder holder = holder(playing.id());
        // Compares by identity. After a reload replaces the definition, old emitters no longer
        // match and are not stopped.
        return holder != null && holder.lazyGet().orElse(null) == playing.definition();
    }

    private static void stopLive() {
        for (Playing playing : LIVE) {
            if (current(playing)) {
                playing.emitter().stop();
            }
        }
        LIVE.clear();
    }

    static void clear() {
        stopLive();
        level = null;
        visit = null;
        witnessedWhiteRoom = false;
        Arrays.fill(played, false);
        warmCursor = 0;
        started = 0;
    }

    static void resourceReloaded() {
        // Emitters from before the reload are dropped without stop(). Their played flags are kept,
        // so those effects do not start again during this visit.
        LIVE.clear();
        warmCursor = 0;
    }

    static int startedCount() {
        return started;
    }

    static int liveCount() {
        return LIVE.size();
    }

    private static void report(RuntimeException failure) {
        // Only the first failure is ever logged, since clear does not reset this flag.
        if (!reportedFailure) {
            reportedFailure = true;
            LogUtils.getLogger().error("Truth reveal effect could not play", failure);
        }
    }
}
