package dev.evrevik.inkwright.client.render.light;

import Effekseer.swig.EffekseerEffectCore;
import Effekseer.swig.EffekseerManagerCore;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.render.Flashing;
import dev.evrevik.inkwright.client.vfx.EffekWalk;
import dev.evrevik.inkwright.common.spell.Effek;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Light for Effekseer effects played on AAA's world manager.
 *
 * A {@link Recording recording core} is swapped into the manager's {@code impl} field and keeps
 * track of every play it makes: its handle, position, scale and the first three dynamic inputs.
 * Plays that the core no longer runs are dropped on the next sweep.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EffekLights {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The most plays kept at once; beyond this the oldest are dropped. */
    static final int MOST = 512;

    /** What is known of one play: where it sits, its scale, the inputs it was last given and when it started. */
    static final class Play {
        final int handle;
        final EffekseerEffectCore effect;
        final long born = System.nanoTime();
        volatile boolean placed;
        volatile float x, y, z;
        volatile float scale = 1f;
        final float[] ink = {-1f, -1f, -1f};   // -1 until set through SetDynamicInput
        String id;                              // resolved once, lazily; "" once it has proved unresolvable

        Play(int handle, EffekseerEffectCore effect) {
            this.handle = handle;
            this.effect = effect;
        }

        float seconds(long now) {
            return (now - born) / 1_000_000_000f;
        }

        boolean inked() {
            return ink[0] >= 0f && ink[1] >= 0f && ink[2] >= 0f;
        }
    }

    /** Receives each placed live play with its id, position, start time and first three inputs. */
    public interface Sink {
        void play(String id, float x, float y, float z, long born, float r, float g, float b);
    }

    /** Receives each placed live play near a point - {@code (handle, born)}. */
    public interface Near {
        void play(int handle, long born);
    }

    private static final Map<Integer, Play> PLAYS = new ConcurrentHashMap<>();
    private static final Map<EffekseerEffectCore, String> IDS = new IdentityHashMap<>();
    private static Map<String, String> byPath;
    private static Recording installed;
    private static boolean broken;
    private static int ticks;
    private static int failures;
    static final boolean ON = !"off".equals(System.getProperty("inkwright.spellLights"));

    private EffekLights() {
    }

    /** Tries to install the recording core every 20th client tick until it is in place. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The tick counter only advances on END phases that get this far, so tries fall on every
        // 20th such tick, starting with the very first.
        if (!ON || broken || event.phase != TickEvent.Phase.END || ticks++ % 20 != 0) return;
        try {
            install();
        } catch (RuntimeException early) {
            // Allow a few failed tries before giving up for good.
            if (++failures >= 10) {
                broken = true;
                LOGGER.warn("Inkwright: could not watch AAA's world manager; Effekseer plays cast no light (cd/VFX_WIRING.md 82)", early);
            }
        } catch (ReflectiveOperationException | LinkageError bad) {
            broken = true;
            LOGGER.warn("Inkwright: could not watch AAA's world manager; Effekseer plays cast no light (cd/VFX_WIRING.md 82)", bad);
        }
    }

    /** The plays of the world left behind are forgotten. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PLAYS.clear();
    }

    private static void install() throws ReflectiveOperationException {
        EffekseerManager world = worldManager();
        if (world == null) return;            // no effect loaded yet - ask again later
        EffekseerManagerCore now = world.getImpl();
        // If a recording core is already in place, stop here so that one is never wrapped in
        // another.
        if (now instanceof Recording) return;
        Field impl = EffekseerManager.class.getDeclaredField("impl");
        impl.setAccessible(true);
        Recording recording = new Recording(now);
        impl.set(world, recording);
        // Reads the core back through the getter, because a set field is useless if the getter
        // does not return it. A mismatch gives up for good.
        if (world.getImpl() != recording) {
            broken = true;
            LOGGER.warn("Inkwright: AAA's world manager kept its own core; Effekseer plays cast no light");
            return;
        }
        installed = recording;
        // Handles recorded earlier belong to a core that is no longer watched, so they are
        // dropped.
        PLAYS.clear();
        LOGGER.info("Inkwright: Effekseer plays now light the world round them (cd/VFX_WIRING.md 82)");
    }

    /** The WORLD manager, reached through the first loaded effect definition. */
    private static EffekseerManager worldManager() {
        for (Map.Entry<ResourceLocation, EffectHolder> e : EffekWalk.loaded()) {
            EffectHolder holder = e.getValue();
            if (holder == null || !holder.isPresent()) continue;
            Optional<EffectDefinition> def = holder.lazyGet();
            if (def.isPresent()) return def.get().getManager(ParticleEmitter.Type.WORLD);
        }
        return null;
    }

    public static boolean watching() { return installed != null; }

    /**
     * The live plays. Beyond {@link #MOST} the oldest are dropped first; then every play the
     * recording core no longer runs is removed.
     */
    static Iterable<Play> live() {
        Recording core = installed;
        if (core == null || PLAYS.isEmpty()) return List.of();
        if (PLAYS.size() > MOST) {
            // Drop the oldest first, one per excess play.
            long oldest = Long.MAX_VALUE; Integer drop = null;
            // Each pass scans every play for the smallest birth time, so an excess of k costs k
            // full scans. For example, 515 plays means 3 passes. Among equal birth times, the
            // first one met is dropped.
            for (int over = PLAYS.size() - MOST; over-- > 0;) {
                for (Play p : PLAYS.values()) if (p.born < oldest) { oldest = p.born; drop = p.handle; }
                // The map may change while it is being scanned; the concurrent map tolerates this
                // without throwing.
                if (drop != null) PLAYS.remove(drop);
                oldest = Long.MAX_VALUE; drop = null;
            }
        }
        Iterator<Play> it = PLAYS.values().iterator();
        while (it.hasNext()) {
            Play p = it.next();
            // A play counts as gone once the native manager stops running it, even if Stop was
            // never called.
            if (!core.exists(p.handle)) it.remove();
        }
        // This is the map's live view rather than a copy, so plays recorded while the caller
        // iterates may or may not be seen.
        return PLAYS.values();
    }

    static int count() { return PLAYS.size(); }

    /** Every placed live play with its first three inputs; -1 on a channel means it was never set. */
    public static void eachLive(Sink sink) {
        // Unplaced plays are skipped because their position is still the default 0,0,0.
        for (Play p : live()) if (p.placed) sink.play(idOf(p), p.x, p.y, p.z, p.born, p.ink[0], p.ink[1], p.ink[2]);
    }

    /** Every placed live play within {@code reach} of the point. */
    public static void eachNear(double x, double y, double z, double reach, Near near) {
        // Squared distances are compared to avoid a square root: a reach of 4 becomes 16. A
        // negative reach squares to the same bound.
        double most = reach * reach;
        for (Play p : live()) if (p.placed && (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y) + (p.z - z) * (p.z - z) <= most) {
            near.play(p.handle, p.born);
        }
    }

    /** Pauses or resumes a play; {@code false} when nothing is installed or the play is gone. */
    public static boolean setPaused(int handle, boolean paused) {
        Recording core = installed;
        // Checked first so that a missing play reports false instead of being forwarded.
        if (core == null || !core.exists(handle)) return false;
        core.SetPaused(handle, paused);
        return true;
    }

    static String idOf(Play play) {
        // A cached "" also ends the search for this play. A null result from resolve is not put in
        // IDS, so other plays of the same effect search again.
        if (play.id != null) return play.id;
        String id = IDS.get(play.effect);
        if (id == null) {
            id = resolve(play.effect);
            if (id != null) IDS.put(play.effect, id);
        }
        return play.id = id == null ? "" : id;
    }

    /** Effect path to spell id, built once. */
    private static Map<String, String> byPath() {
        // Built on the first call only, so spell entries added later are never seen. When two ids
        // share a path, the one iterated last wins.
        if (byPath == null) {
            Map<String, String> map = new HashMap<>();
            for (String id : Effek.ids()) {
                Effek.Entry entry = Effek.entry(id);
                if (entry != null) map.put(entry.path(), id);
            }
            byPath = map;
        }
        return byPath;
    }

    /** The spell id of the loaded effect behind {@code core}; "" if its path names no spell, null if none matches. */
    private static String resolve(EffekseerEffectCore core) {
        for (Map.Entry<ResourceLocation, EffectHolder> e : EffekWalk.loaded()) {
            EffectHolder holder = e.getValue();
            if (holder == null || !holder.isPresent()) continue;
            Optional<EffectDefinition> def = holder.lazyGet();
            // The match is by identity of the native effect core, not by equality.
            if (def.isPresent() && def.get().getEffect() != null && def.get().getEffect().getImpl() == core) {
                return byPath().getOrDefault(e.getKey().m_135815_(), "");
            }
        }
        return null;
    }

    /** The recording core: passes every call on and remembers what each play was given. */
    static final class Recording extends EffekseerManagerCore {
        /** The owning core, kept reachable so that it does not free the shared native manager. */
        private final EffekseerManagerCore inner;

        Recording(EffekseerManagerCore inner) {
            // Shares the inner core's native manager without taking ownership of it.
            super(EffekseerManagerCore.getCPtr(inner), false);
            this.inner = inner;
        }

        /** Whether the native manager still runs the play. */
        boolean exists(int handle) {
            return super.Exists(handle);
        }

        @Override
        public int Play(EffekseerEffectCore effect) {
            int handle = super.Play(effect);
            // A negative handle means nothing was started, so nothing is recorded.
            if (handle >= 0) PLAYS.put(handle, new Play(handle, effect));
            return handle;
        }

        @Override
        public void SetEffectPosition(int handle, float x, float y, float z) {
            super.SetEffectPosition(handle, x, y, z);
            // Plays started before this core was installed are not in the map and are only
            // forwarded.
            Play p = PLAYS.get(handle);
            if (p != null) {
                p.x = x;
                p.y = y;
                p.z = z;
                p.placed = true;
            }
        }

        @Override
        public void SetEffectScale(int handle, float x, float y, float z) {
            super.SetEffectScale(handle, x, y, z);
            Play p = PLAYS.get(handle);
            // The largest absolute axis is kept: a scale of (1, -3, 2) gives 3.
            if (p != null) p.scale = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
        }

        @Override
        public void SetEffectTransformMatrix(int handle, float m00, float m01, float m02, float m03,
                                             float m10, float m11, float m12, float m13,
                                             float m20, float m21, float m22, float m23) {
            super.SetEffectTransformMatrix(handle, m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23);
            Play p = PLAYS.get(handle);
            if (p != null) {
                // Translation is read from the last column, m03, m13 and m23.
                p.x = m03;
                p.y = m13;
                p.z = m23;
                // Each axis scale is the length of a basis column; a uniform scale of 2 makes
                // every column 2 long.
                float sx = (float) Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20);
                float sy = (float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21);
                float sz = (float) Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22);
                p.scale = Math.max(sx, Math.max(sy, sz));
                p.placed = true;
            }
        }

        /**
         * The first three dynamic inputs are recorded as the play's ink. With reduced flashing on,
         * flashing and arcing effects are sent half the value; the recorded ink keeps the original.
         */
        @Override
        public void SetDynamicInput(int handle, int index, float value) {
            float sent = value;
            // Only the three ink channels are ever halved. The lookup may resolve and cache the
            // play's id as a side effect.
            if (index >= 0 && index < 3 && Flashing.reduced()) {
                Play q = PLAYS.get(handle);
                if (q != null) {
                    Glow glow = Glow.ofEffect(idOf(q));
                    // A value of 0.8 is sent as 0.4.
                    if (glow == Glow.FLASH || glow == Glow.ARC) { sent = value * 0.5f; Flashing.inksDarkened++; }
                }
            }
            // Every index is forwarded, including those outside 0 to 2.
            super.SetDynamicInput(handle, index, sent);
            if (index < 0 || index >= 3) return;
            Play p = PLAYS.get(handle);
            if (p == null) return;
            // The unhalved value is recorded, so the light keeps full colour.
            p.ink[index] = value;
        }

        @Override
        public void Stop(int handle) {
            super.Stop(handle);
            // Stopped plays leave the map right away rather than waiting for the next sweep.
            PLAYS.remove(handle);
        }

        @Override
        public void StopAllEffects() {
            super.StopAllEffects();
            PLAYS.clear();
        }
    }
}
