package dev.evrevik.inkwright.common.spell;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.VfxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side spell effects: semantic world effects ({@link #shockwave}, {@link #fracture},
 * {@link #burst}, {@link #slash}, {@link #arc}, {@link #scorch}, {@link #frost}, {@link #flame},
 * {@link #smoke}, {@link #haze}, {@link #shake}, ...) sent to nearby clients, and Effekseer plays
 * through {@link Effek} addressed by handle.
 */
public final class Sfx {

    private static final int RANGE = 64;

    /** The semantic event an effect describes. */
    public enum Kind {
        SHOCKWAVE, SCORCH, FROST, FRACTURE, SLASH, FLAME, SMOKE, ARC, HAZE, SHAKE,
        BURST,
        GHOST,
        /** Glow around an entity (see {@link Outline}). */
        OUTLINE,
        /** Screen-space grade (see {@link Screen}). */
        SCREEN,
        /** Whole-body overlay on an entity (see {@link BodyShell}). */
        SHELL,
        /** Ground pattern (see {@link GroundDecal}). */
        DECAL
    }

    /**
     * A world effect as it crosses the wire. {@code radius} doubles as length for {@link Kind#ARC}.
     * {@code standing} is zero unless the effect replaces per key; {@code actor} is {@code -1} unless
     * the effect is bound to an entity.
     */
    public record Effect(Kind kind, double x, double y, double z, float yaw, float pitch, float roll,
            float radius, int colorARGB, int ticks, String figure, int standing, int actor) {

        /** Stamped with the current figure, unkeyed and targeting no entity. */
        public Effect(Kind kind, double x, double y, double z, float yaw, float pitch, float roll,
                float radius, int colorARGB, int ticks) {
            // The figure is read when the effect is built, so it reflects the cast or scope active
            // at that moment.
            this(kind, x, y, z, yaw, pitch, roll, radius, colorARGB, ticks, figureNow(), 0, -1);
        }

        /** An explicit figure, standing unkeyed and targeting no entity. */
        public Effect(Kind kind, double x, double y, double z, float yaw, float pitch, float roll,
                float radius, int colorARGB, int ticks, String figure) {
            this(kind, x, y, z, yaw, pitch, roll, radius, colorARGB, ticks, figure, 0, -1);
        }

        /** An explicit standing key, targeting no entity. */
        public Effect(Kind kind, double x, double y, double z, float yaw, float pitch, float roll,
                float radius, int colorARGB, int ticks, String figure, int standing) {
            this(kind, x, y, z, yaw, pitch, roll, radius, colorARGB, ticks, figure, standing, -1);
        }
    }

    /** Figure id stamped onto the next sends when no {@link SubArts} cast covers them; per-thread. */
    private static final ThreadLocal<String> AS = new ThreadLocal<>();

    /** Standing key (never {@code 0}), lifetime in ticks and figure applied to sends in an {@link #as} scope. */
    private record Stand(int key, int life, String figure) {}

    private static final ThreadLocal<Stand> STAND = new ThreadLocal<>();

    /** Closing scope for {@link #as}, {@link #tempered} and {@link #only}. */
    public interface As extends AutoCloseable {
        /**
         * close() declares no checked exception, so try-with-resources needs no catch.
         */
        @Override void close();
    }

    /** The figure the next sends stand under: the {@link SubArts} cast, else the {@link #as} scope, else none. */
    public static String casting() { return figureNow(); }

    /** Plays an effect at a point facing along a Minecraft yaw, at scale 1. */
    public static void vfx(ServerLevel level, String id, Vec3 at, float yaw) {
        // Minecraft yaw turns the forward vector from +Z toward -X: yaw 0 gives (0, 0, 1), yaw 90
        // gives (-1, 0, 0).
        double arc = Math.toRadians(yaw); // minecraft yaw: 0 = +Z, +90 = -X
        vfx(level, id, at, new Vec3(-Math.sin(arc), 0.0D, Math.cos(arc)), 1.0F);
    }

    public static void vfx(ServerLevel level, String id, Vec3 at, Vec3 forward) { vfx(level, id, at, forward, 1.0F); }

    /** Plays an effect at a point; its shake, if any, follows when the play succeeds. */
    public static void vfx(ServerLevel level, String id, Vec3 at, Vec3 forward, float scale) {
        float[] facing = VfxPacket.yawPitchOf(forward);
        // The packet is built and noted whether or not the play succeeds. Only the shake depends
        // on success.
        VfxPacket packet = VfxPacket.play(id, at, facing[0], facing[1],
                seedFor(level, at), scale, 0, casting());
        if (Effek.play(level, id, at, forward, scale)) felt(level, id, at);
        else unplayed(id);
        noteVfx(level, packet);
    }

    /** A segment play between two endpoints; facing and length are read off the displacement. */
    public static void vfxSegment(ServerLevel level, String id, Vec3 start, Vec3 end) {
        // When the segment fails to play, nothing is noted and no missing-effect warning is
        // logged. Scale carries the length: from (0,0,0) to (3,4,0) gives 5.
        if (!Effek.segment(level, id, start, end)) return;
        float[] facing = VfxPacket.yawPitchOf(end.m_82546_(start));
        noteVfx(level, VfxPacket.play(id, start, facing[0], facing[1],
                seedFor(level, start), (float) start.m_82554_(end), 0, casting()));
    }

    /** A vertical segment (see {@link Effek#segmentY(ServerLevel, String, Vec3, Vec3)}), noted the same way. */
    public static void vfxSegmentY(ServerLevel level, String id, Vec3 start, Vec3 end) {
        if (!Effek.segmentY(level, id, start, end)) return;
        float[] facing = VfxPacket.yawPitchOf(end.m_82546_(start));
        noteVfx(level, VfxPacket.play(id, start, facing[0], facing[1],
                seedFor(level, start), (float) start.m_82554_(end), 0, casting()));
    }

    /** The effect's registered shake, replayed as a {@link #shake}. */
    private static void felt(ServerLevel level, String id, Vec3 at) {
        // An id with no registry entry, or an entry without a shake, adds no shake.
        Effek.Entry entry = Effek.entry(id);
        Effek.Shake felt = entry == null ? null : entry.shake();
        if (felt != null) shake(level, at, felt.magnitude(), felt.carry(), felt.ticks());
    }

    /** Ids already reported: a missing effect is logged once, not per cast. */
    private static final Set<String> UNPLAYED = ConcurrentHashMap.newKeySet();

    private static void unplayed(String id) {
        // Null and empty ids are never logged. Any other id is logged once, since the set is never
        // cleared.
        if (id == null || id.isEmpty() || !UNPLAYED.add(id)) return;
        LogUtils.getLogger().warn(
                "Inkwright: effect '{}' has no Effekseer version (effeks/_index.json) and plays as nothing", id);
    }

    public static final int LIVE = 3;

    /** Listener for every noted VFX packet; see {@link #watchVfx}. */
    private static volatile BiConsumer<ServerLevel, VfxPacket> vfxWatcher;

    /** A looping play to stop once the level's game time reaches {@code until}. */
    private record Linger(ServerLevel level, Entity carrier, String id, long until) {}

    /** Looping plays with a lifetime, keyed by handle. */
    private static final Map<Integer, Linger> VFX_LINGERS = new HashMap<>();

    public static final double VFX_RANGE = 128.0D;

    /** Applies the {@link #TEMPERS} flags and hands the packet to the watcher, if any. */
    private static void noteVfx(ServerLevel level, VfxPacket packet) {
        int tampers = TEMPERS.get();
        if (tampers != 0) packet = packet.withFlags(tampers);
        var seen = vfxWatcher;
        if (seen != null) seen.accept(level, packet);
    }

    /**
     * Goes to every player in the level with no distance limit.
     */
    private static void sendVfx(ServerLevel level, VfxPacket packet) {
        int tampers = TEMPERS.get();
        if (tampers != 0) packet = packet.withFlags(tampers);
        noteVfx(level, packet);
        for (ServerPlayer player : level.m_6907_()) InkwrightNetwork.sendVfx(player, packet, false);
    }

    /** Drops every linger and standing play without sending anything. */
    public static void forgetVfx() { synchronized (VFX_LINGERS) { VFX_LINGERS.clear(); } StandingPlays.forgetAll(); }

    /** Stops every looping play whose lifetime ran out. */
    static void endLingers() {
        // Due entries are gathered first and stopped after the loop, because vfxStop removes from
        // VFX_LINGERS and removing during the iteration would throw
        // ConcurrentModificationException.
        List<Map.Entry<Integer, Linger>> due = new ArrayList<>();
        synchronized (VFX_LINGERS) {
            for (var e : VFX_LINGERS.entrySet()) if (e.getValue().level().m_46467_() >= e.getValue().until()) due.add(e);
        }
        for (var e : due) {
            Linger linger = e.getValue();
            // The stop is placed at the carrier's current position, not where the loop started.
            vfxStop(linger.level(), linger.carrier().m_20182_(), linger.id(), e.getKey());
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class LingerTick {
        private LingerTick() {}

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Runs once per server tick, at the END phase only.
            if (event.phase == TickEvent.Phase.END) endLingers();
        }
    }

    /** Installs the listener that sees every noted VFX packet. */
    public static void watchVfx(BiConsumer<ServerLevel, VfxPacket> listener) { vfxWatcher = listener; }

    /** A play that follows {@code carrier}. */
    public static void vfxFollow(ServerLevel level, Entity carrier, String id, Vec3 forward, float scale, int handle, boolean carried) {
        float[] facing = VfxPacket.yawPitchOf(forward);
        // Flag 2 is always set; carried adds 24.
        int flag = 2 | (carried ? 24 : 0);
        VfxPacket packet = VfxPacket.follow(id, carrier.m_19879_(), Vec3.f_82478_, facing[0], facing[1],
                seedFor(level, carrier.m_20182_()), scale, handle, flag, casting());
        // Only a successful play is tracked in StandingPlays; the packet is noted either way.
        if (!Effek.follow(level, carrier, id, forward, scale)) unplayed(id);
        else StandingPlays.carried(level, StandingPlays.Kind.FOLLOW, carrier, id, Vec3.f_82478_, forward, scale,
                handle, casting(), TEMPERS.get(), 0);
        noteVfx(level, packet);
    }

    /** A looping play on {@code carrier}, stopped after {@code ticks} (at least one). */
    public static void vfxLoop(ServerLevel level, Entity carrier, String id, float scale, int handle, int ticks) {
        int flag = 2;
        VfxPacket packet = VfxPacket.follow(id, carrier.m_19879_(), Vec3.f_82478_, carrier.m_146908_(), 0.0f,
                seedFor(level, carrier.m_20182_()), scale, handle, flag, casting()).withAction(VfxPacket.Action.LOOP);
        if (!Effek.loop(level, carrier, id, scale, handle)) unplayed(id);
        else StandingPlays.carried(level, StandingPlays.Kind.LOOP, carrier, id, Vec3.f_82478_, Vec3.f_82478_, scale,
                handle, casting(), TEMPERS.get(), ticks);
        noteVfx(level, packet);
        synchronized (VFX_LINGERS) {
            // Expiry is game time plus at least one tick: at time 1000 with ticks 0, until is
            // 1001. The linger is recorded even when the loop failed to play.
            VFX_LINGERS.put(handle, new Linger(level, carrier, id, level.m_46467_() + Math.max(1, ticks)));
        }
    }

    /** Stops the play with {@code handle} and tells every player in the level. */
    public static void vfxStop(ServerLevel level, Vec3 near, String id, int handle) {
        // The linger is dropped first so the next endLingers pass does not stop this handle a
        // second time.
        synchronized (VFX_LINGERS) { VFX_LINGERS.remove(handle); }
        StandingPlays.ended(level, handle);
        sendVfx(level, VfxPacket.handle(VfxPacket.Action.STOP_HANDLE, id, handle));
    }

    /** A play at a point under an explicit handle. */
    public static void vfx(ServerLevel level, String id, Vec3 at, Vec3 forward, float scale, int handle) {
        float[] facing = VfxPacket.yawPitchOf(forward);
        VfxPacket packet = new VfxPacket(VfxPacket.Action.PLAY, id, at, facing[0], facing[1],
                seedFor(level, at), -1, handle, scale, 0, casting());
        // On success the registered shake follows and the play is tracked under its handle.
        if (!Effek.playNamed(level, id, at, forward, scale, handle)) unplayed(id);
        else {
            felt(level, id, at);
            StandingPlays.placed(level, id, at, forward, scale, handle, casting(), TEMPERS.get());
        }
        noteVfx(level, packet);
    }

    /** Sets Effekseer's dynamic input {@code slot} (0..3) on the play with {@code handle}. */
    public static void vfxInput(ServerLevel level, Vec3 near, String id, int handle, int slot, float value) {
        // Handle 0 and slots outside 0..3 are ignored without a send.
        if (handle == 0 || slot < 0 || slot > 3) return;
        Effek.input(level, id, handle, slot, value);
        StandingPlays.input(level, handle, slot, value);
        noteVfx(level, VfxPacket.input(id, handle, slot, value));
    }

    /** A play riding {@code carrier} at {@code offset} (see {@link Effek#ride}). */
    public static void vfxRide(ServerLevel level, Entity carrier, String id, Vec3 offset, Vec3 forward, float scale, int handle) {
        float[] facing = VfxPacket.yawPitchOf(forward);
        Vec3 at = carrier.m_20182_().m_82549_(offset);
        VfxPacket packet = VfxPacket.follow(id, carrier.m_19879_(), offset, facing[0], facing[1],
                seedFor(level, at), scale, handle, 10, casting());
        if (!Effek.ride(level, carrier, id, offset, forward, scale, handle, casting())) unplayed(id);
        else StandingPlays.carried(level, StandingPlays.Kind.RIDE, carrier, id, offset, forward, scale,
                handle, casting(), TEMPERS.get(), 0);
        noteVfx(level, packet);
    }

    /** Removes the play with {@code handle} at once. */
    public static void vfxKill(ServerLevel level, Vec3 near, String id, int handle) {
        StandingPlays.ended(level, handle);
        sendVfx(level, VfxPacket.handle(VfxPacket.Action.KILL_HANDLE, id, handle));
    }

    /** Stops every play in the level. */
    public static void stopEveryVfx(ServerLevel level) {
        // Clears lingers in this level only, and the STOP_ALL packet goes to this level's
        // players.
        synchronized (VFX_LINGERS) { VFX_LINGERS.values().removeIf(linger -> linger.level() == level); }
        StandingPlays.endedAll(level);
        sendVfx(level, VfxPacket.of(VfxPacket.Action.STOP_ALL, ""));
    }

    /** A stable handle for a play keyed by carrier and {@code key}. */
    public static int handleFor(Entity carrier, String key) {
        // Handle 0 is treated as no handle (vfxInput ignores it), so a zero hash is moved to 1.
        int h = Objects.hash(carrier.m_20148_(), key);
        return h == 0 ? 1 : h; // handles are never 0
    }

    private static long seedFor(ServerLevel level, Vec3 at) {
        // Multiplication binds before ^, so this xors the time product with three coordinate
        // products; y enters unmultiplied. The same tick and point always give the same seed.
        return level.m_46467_() * 1_000_003L
                ^ Double.doubleToLongBits(at.f_82479_) * 31L
                ^ Double.doubleToLongBits(at.f_82481_) * 17L
                ^ Double.doubleToLongBits(at.f_82480_);
    }

    /** Flags from {@link #tempered}, applied to every VFX packet; per-thread. */
    private static final ThreadLocal<Integer> TEMPERS = ThreadLocal.withInitial(() -> 0);

    public static final int STANDING_FADE = 10;

    /** Applies {@code flags} (masked to bits 5..7) to VFX packets until the scope closes. */
    public static As tempered(int flags) {
        // The mask keeps only bits 5..7: 0xff becomes 0xe0 and 0x10 becomes 0. The new flags
        // replace earlier ones rather than adding to them.
        int before = TEMPERS.get();
        TEMPERS.set(flags & 0xe0);
        return () -> TEMPERS.set(before);
    }

    public static As as(Spell figure) {
        // A null spell stamps "" as the figure.
        return as(figure == null ? "" : figure.id().m_135815_());
    }

    /** Stamps {@code figurePath} on sends until the scope closes; clears any standing key. */
    public static As as(String figurePath) {
        // Both thread locals are saved so closing restores the outer scope exactly. Scopes must
        // close in reverse order of opening, which try-with-resources ensures.
        String before = AS.get();
        Stand stood = STAND.get();
        AS.set(figurePath == null ? "" : figurePath);
        // Dropping the key keeps an outer standing scope from stamping its key onto this figure's
        // sends.
        STAND.remove();
        return () -> restore(before, stood);
    }

    /** Stamps the figure and, when {@code standing} is not 0, a standing key and lifetime on sends. */
    public static As as(Spell figure, int standing, int life) {
        String before = AS.get();
        Stand stood = STAND.get();
        String path = figure == null ? "" : figure.id().m_135815_();
        AS.set(path);
        // Standing 0 leaves sends unkeyed. Otherwise life is raised to at least one tick.
        if (standing == 0) STAND.remove();
        else STAND.set(new Stand(standing, Math.max(1, life), path));
        return () -> restore(before, stood);
    }

    public static As as(String figurePath, int standing, int life) {
        String before = AS.get();
        Stand stood = STAND.get();
        String path = figurePath == null ? "" : figurePath;
        AS.set(path);
        if (standing == 0) STAND.remove();
        else STAND.set(new Stand(standing, Math.max(1, life), path));
        return () -> restore(before, stood);
    }

    private static void restore(String before, Stand stood) {
        // A null figure is restored as unset rather than as "", so the thread local ends exactly
        // as it was before.
        if (before == null) AS.remove();
        else AS.set(before);
        if (stood == null) STAND.remove();
        else STAND.set(stood);
    }

    /** A non-zero standing key hashed from {@code parts}, each tagged by its type. */
    public static int standingKey(Object... parts) {
        long h = 7640891576956012808L;
        // A null parts array keys to the seed alone, the same as calling with no parts.
        if (parts != null) {
            for (Object part : parts) h = keyPart(h, part);
        }
        // Folds 64 bits to 32 by xoring the halves. A zero result becomes 1, because standing 0
        // means unkeyed everywhere in this class.
        int key = (int) (h ^ h >>> 32);
        return key == 0 ? 1 : key;
    }

    /**
     * Each kind of part is tagged before its payload, so equal numbers of different kinds differ:
     * Integer 5 and Long 5 share tag 10 and collide, while Double 5.0 takes tag 9 and does not.
     */
    private static long keyPart(long h, Object part) {
        if (part == null) return stir(h, 1L);
        if (part instanceof Vec3 v) {
            long s = stir(stir(h, 2L), Double.doubleToLongBits(v.f_82479_));
            s = stir(s, Double.doubleToLongBits(v.f_82480_));
            return stir(s, Double.doubleToLongBits(v.f_82481_));
        }
        if (part instanceof Vec3i p) {
            long s = stir(stir(h, 3L), p.m_123341_());
            s = stir(s, p.m_123342_());
            return stir(s, p.m_123343_());
        }
        if (part instanceof UUID uuid) {
            long s = stir(stir(h, 4L), uuid.getMostSignificantBits());
            return stir(s, uuid.getLeastSignificantBits());
        }
        // An entity keys by its UUID, not its network id, so the key survives a reload of the same
        // entity.
        if (part instanceof Entity entity) return keyPart(stir(h, 5L), entity.m_20148_());
        if (part instanceof ResourceKey<?> resourceKey) {
            return keyPart(keyPart(stir(h, 6L), resourceKey.m_211136_()), resourceKey.m_135782_());
        }
        if (part instanceof ResourceLocation location) {
            return keyPart(keyPart(stir(h, 7L), location.m_135827_()), location.m_135815_());
        }
        // The length is stirred in first, so ("ab", "c") and ("a", "bc") give different keys.
        if (part instanceof CharSequence text) {
            long s = stir(stir(h, 8L), text.length());
            for (int i = 0; i < text.length(); i++) s = stir(s, text.charAt(i));
            return s;
        }
        if (part instanceof Double || part instanceof Float) {
            return stir(stir(h, 9L), Double.doubleToLongBits(((Number) part).doubleValue()));
        }
        if (part instanceof Long || part instanceof Integer || part instanceof Short || part instanceof Byte) {
            return stir(stir(h, 10L), ((Number) part).longValue());
        }
        if (part instanceof Boolean yes) return stir(stir(h, 11L), yes ? 1L : 0L);
        if (part instanceof Character character) return stir(stir(h, 12L), character.charValue());
        // Enums hash by declaring class name and constant name, not ordinal, so reordering
        // constants leaves keys unchanged.
        if (part instanceof Enum<?> constant) {
            return keyPart(keyPart(stir(h, 13L), constant.getDeclaringClass().getName()), constant.name());
        }
        return stir(stir(h, 15L), part.hashCode());
    }

    /** SplitMix64-style mixing step. */
    private static long stir(long h, long word) {
        // Java binds + tighter than ^, so this is (h + constant) ^ word, not h + (constant ^
        // word); regrouping it changes every standing key.
        long z = h + -7046029254386353131L ^ word;
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    /** Lifetime for a standing effect resent every {@code beat} ticks: the time left when short, else two beats plus 20. */
    public static int standingLife(int beat, long now, long until) {
        // Example with beat 20 at now 100: until 110 gives 10, and until 90 gives 1.
        // Long.MAX_VALUE means no end, giving 2 * 20 + 20 = 60. The cast is safe because left is
        // below beat.
        long left = until - now;
        if (until != Long.MAX_VALUE && left < beat) return (int) Math.max(1L, left);
        return 2 * beat + 20;
    }

    public static float standingT(float sinceLast, int life, float held) {
        // The default fade of 10 ticks equals STANDING_FADE.
        return standingT(sinceLast, life, held, 10);
    }

    /** Fade progress from {@code held} toward 1 over the last {@code fadeTicks} (at most half) of {@code life}. */
    public static float standingT(float sinceLast, int life, float held, int fadeTicks) {
        // Example: life 40, held 0.2, fade 10. The value stays 0.2 until sinceLast reaches 30, is
        // 0.6 at 35 and 1 at 40. With life 6, fade is capped at 3.
        int ticks = Math.max(1, life);
        // held is clamped to 0..1 and life to at least one tick, so the division below never uses
        // a zero fade.
        float from = Math.max(0.0F, Math.min(1.0F, held));
        float fade = Math.min(Math.max(1, fadeTicks), ticks * 0.5F);
        float into = sinceLast - (ticks - fade);
        if (into <= 0.0F) return from;
        return Math.min(1.0F, from + (1.0F - from) * into / fade);
    }

    /** Whether any player is within 64 blocks plus {@code reach} of {@code at}. */
    public static boolean watched(ServerLevel level, Vec3 at, double reach) {
        // Compares squared distances to avoid a square root. 64 matches the base range send uses.
        double carry = 64.0 + reach;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20182_().m_82557_(at) < carry * carry) return true;
        }
        return false;
    }

    public static boolean onBeat(long now, int beat, int key) {
        // A beat of 1 or less fires every tick. The key shifts the phase so keyed effects spread
        // across ticks, and floorMod keeps negative keys working: beat 20, key 7 fires at now 13,
        // 33, 53.
        return beat <= 1 || Math.floorMod(now + key, (long) beat) == 0L;
    }

    /** Ends the standing effect with key {@code standing} (a zero-tick effect under that key). */
    public static void unstand(ServerLevel level, Vec3 at, Spell figure, int standing, double reach) {
        // Key 0 marks an unkeyed effect, so there is nothing to end.
        if (standing == 0) return;
        Kind any = Kind.HAZE;
        // A zero-tick effect under the key replaces and so ends the standing one. Any kind would
        // do here, and reach widens the send range so every viewer who saw the effect receives the
        // end.
        send(level, new Effect(any, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F, 0.0F, (float) reach, 0, 0,
                figure == null ? "" : figure.id().m_135815_(), standing));
    }

    public static void unstand(ServerLevel level, Vec3 at, String name, int standing, double reach) {
        if (standing == 0) return;
        Kind any = Kind.HAZE;
        send(level, new Effect(any, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F, 0.0F, (float) reach, 0, 0,
                name == null ? "" : name, standing));
    }

    public static void outline(ServerLevel level, Entity body, Outline.Style style, Outline.Shape shape, int colorARGB,
            int ticks) {
        Vec3 at = body.m_20182_();
        // Bodies shorter than one block still get radius 1.
        float carry = Math.max(1.0F, body.m_20206_());
        // The entity id rides in yaw, style in pitch and shape in roll; radius is the body height,
        // at least 1.
        send(level, new Effect(Kind.OUTLINE, at.f_82479_, at.f_82480_, at.f_82481_, body.m_19879_(), style.ordinal(),
                shape.ordinal(), carry, colorARGB, ticks));
    }

    public static void outline(ServerLevel level, Vec3 at, int target, Outline.Style style, Outline.Shape shape,
            int colorARGB, int ticks) {
        send(level, new Effect(Kind.OUTLINE, at.f_82479_, at.f_82480_, at.f_82481_, target, style.ordinal(),
                shape.ordinal(), 1.0F, colorARGB, ticks));
    }

    public static void outline(ServerLevel level, String name, int standing, Entity body, Outline.Style style,
            Outline.Shape shape, int colorARGB, int ticks) {
        Vec3 at = body.m_20182_();
        float carry = Math.max(1.0F, body.m_20206_());
        // Unlike the other outline overloads, this one clamps ticks to at least 1.
        send(level, new Effect(Kind.OUTLINE, at.f_82479_, at.f_82480_, at.f_82481_, body.m_19879_(), style.ordinal(),
                shape.ordinal(), carry, colorARGB, Math.max(1, ticks), name == null ? "" : name, standing));
    }

    public static void screen(ServerLevel level, Vec3 at, Screen.Grade grade, double radius, int colorARGB, int ticks) {
        // The grade ordinal rides in roll.
        send(level, new Effect(Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F, grade.ordinal(),
                (float) radius, colorARGB, Math.max(1, ticks)));
    }

    public static void sky(ServerLevel level, Vec3 at, Screen.Grade grade, double radius, double height, int colorARGB,
            int ticks) {
        send(level, new Effect(Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, (float) height,
                grade.ordinal(), (float) radius, colorARGB, Math.max(1, ticks)));
    }

    public static void grade(ServerLevel level, Vec3 at, Screen.Grade grade, double radius, double height, float shape,
            int colorARGB, int ticks) {
        send(level, new Effect(Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, shape, (float) height,
                grade.ordinal(), (float) radius, colorARGB, Math.max(1, ticks)));
    }

    public static void glare(ServerLevel level, Vec3 at, Screen.Glare style, double radius, int colorARGB, int ticks) {
        // The glare style rides in yaw; roll names the GLARE grade.
        send(level, new Effect(Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, style.ordinal(), 0.0F,
                Screen.Grade.GLARE.ordinal(), (float) radius, colorARGB, Math.max(1, ticks)));
    }

    /** A screen impact, dropped when a recent one of at least its rank covers the same spot. */
    public static void impact(ServerLevel level, Vec3 at, Screen.Impact style, double carry, int colorARGB) {
        if (!impactMay(level, at, style, carry)) return;
        send(level, new Effect(Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, style.ordinal(), 0.0F,
                Screen.Grade.IMPACT.ordinal(), (float) carry, colorARGB, 10));
    }

    private record SentImpact(ResourceKey<Level> level, Vec3 at, double carry, int rank, long tick) {}

    /** Impacts sent within the last 100 ticks. */
    private static final List<SentImpact> RECENT_IMPACTS = new ArrayList<>();
    public static volatile int impactsSent;
    public static volatile int impactsDropped;

    /**
     * Synchronized on Sfx.class, which also guards RECENT_IMPACTS and the two counters.
     */
    static synchronized boolean impactMay(ServerLevel level, Vec3 at, Screen.Impact style, double carry) {
        long now = level.m_46467_();
        // Drops entries 100 or more ticks old, and entries stamped later than now, which appear if
        // the level's game time goes backwards.
        RECENT_IMPACTS.removeIf(stale -> now - stale.tick() >= 100L || now < stale.tick());
        for (SentImpact old : RECENT_IMPACTS) {
            // An impact is dropped only if an earlier one in the same level has equal or higher
            // rank and lies within the larger of the two carries. A higher rank always gets
            // through and is recorded.
            if (old.level() == level.m_46472_() && style.rank <= old.rank()
                    && old.at().m_82554_(at) < Math.max(old.carry(), carry)) {
                impactsDropped++;
                return false;
            }
        }
        // Only impacts that pass are recorded, so dropped ones never extend the suppression
        // window.
        RECENT_IMPACTS.add(new SentImpact(level.m_46472_(), at, carry, style.rank, now));
        impactsSent++;
        return true;
    }

    public static synchronized void forgetImpacts() {
        RECENT_IMPACTS.clear();
    }

    /** A screen grade bound to {@code viewer}. */
    public static void screenOn(ServerLevel level, Entity viewer, Screen.Grade grade, Vec3 facing, double length,
            int colorARGB, int ticks) {
        Vec3 at = viewer.m_146892_();
        // A null facing sends yaw and pitch of 0.
        float yaw = facing == null ? 0.0F : yaw(facing);
        float pitch = facing == null ? 0.0F : pitch(facing);
        // Setting the actor binds the grade to the viewer entity.
        send(level, new Effect(Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch, grade.ordinal(),
                (float) length, colorARGB, Math.max(1, ticks), figureNow(), 0, viewer.m_19879_()));
    }

    public static void screenOn(ServerLevel level, String name, int standing, Entity viewer, Screen.Grade grade,
            int colorARGB, int ticks) {
        Vec3 at = viewer.m_146892_();
        send(level, new Effect(Kind.SCREEN, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F, grade.ordinal(), 1.0F,
                colorARGB, Math.max(1, ticks), name == null ? "" : name, standing, viewer.m_19879_()));
    }

    public static void shell(ServerLevel level, Entity body, BodyShell.Mode mode, int colorARGB, int ticks) {
        Vec3 at = body.m_20182_();
        float carry = Math.max(1.0F, body.m_20206_());
        send(level, new Effect(Kind.SHELL, at.f_82479_, at.f_82480_, at.f_82481_, body.m_19879_(), mode.ordinal(),
                0.0F, carry, colorARGB, Math.max(1, ticks)));
    }

    public static void shell(ServerLevel level, Vec3 at, int target, BodyShell.Mode mode, int colorARGB, int ticks) {
        send(level, new Effect(Kind.SHELL, at.f_82479_, at.f_82480_, at.f_82481_, target, mode.ordinal(), 0.0F, 2.0F,
                colorARGB, Math.max(1, ticks)));
    }

    public static void decal(ServerLevel level, Vec3 centre, GroundDecal.Pattern pattern, double radius, int grow,
            int colorARGB, int ticks) {
        // Pattern rides in yaw and grow (at least 0) in pitch; roll takes the position-derived
        // spin.
        send(level, new Effect(Kind.DECAL, centre.f_82479_, centre.f_82480_, centre.f_82481_, pattern.ordinal(),
                Math.max(0, grow), spin(centre), (float) radius, colorARGB, Math.max(1, ticks)));
    }

    /**
     * A running SubArts cast overrides any as scope. With neither present, the figure is "".
     */
    static String figureNow() {
        Spell casting = SubArts.casting();
        if (casting != null) return casting.id().m_135815_();
        String as = AS.get();
        return as == null ? "" : as;
    }

    /** Sound gain for an effect's voice. */
    public enum Voice {
        SILENT(0.0F),
        HUSHED(0.45F),
        SPEAK(1.0F);

        public final float gain;

        Voice(float gain) {
            this.gain = gain;
        }
    }

    public static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private Sfx() {}

    public static void shockwave(ServerLevel level, Vec3 at, double radius, int colorARGB) {
        shockwave(level, at, UP, radius, colorARGB);
    }

    public static void shockwave(ServerLevel level, Vec3 at, double radius, int colorARGB, Voice voice) {
        shockwave(level, at, UP, radius, colorARGB, voice);
    }

    public static void shockwave(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB) {
        shockwave(level, at, normal, radius, colorARGB, Voice.SILENT);
    }

    public static void shockwave(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB, Voice voice) {
        // Shockwaves always last 12 ticks.
        send(level, new Effect(Kind.SHOCKWAVE, at.f_82479_, at.f_82480_, at.f_82481_, yaw(normal), pitch(normal),
                spin(at), (float) radius, colorARGB, 12));
        SfxVoice.speak(level, Kind.SHOCKWAVE, at, radius, voice);
    }

    public static void fracture(ServerLevel level, Vec3 at, double radius, int colorARGB) {
        fracture(level, at, UP, radius, colorARGB);
    }

    public static void fracture(ServerLevel level, Vec3 at, double radius, int colorARGB, Voice voice) {
        fracture(level, at, UP, radius, colorARGB, voice);
    }

    public static void fracture(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB) {
        fracture(level, at, normal, radius, colorARGB, Voice.SILENT);
    }

    /** A fracture, sent only when a solid block backs {@code at} against {@code normal}. */
    public static void fracture(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB, Voice voice) {
        // With no non-air block behind the point, nothing is sent and no sound plays.
        if (!backed(level, at, normal)) return;
        send(level, new Effect(Kind.FRACTURE, at.f_82479_, at.f_82480_, at.f_82481_, yaw(normal), pitch(normal),
                spin(at), (float) radius, colorARGB, 90));
        SfxVoice.speak(level, Kind.FRACTURE, at, radius, voice);
    }

    public static void fractureInAir(ServerLevel level, Vec3 at, double radius, int colorARGB) {
        send(level, new Effect(Kind.FRACTURE, at.f_82479_, at.f_82480_, at.f_82481_, yaw(UP), pitch(UP), spin(at),
                (float) radius, colorARGB, 90));
        SfxVoice.speak(level, Kind.FRACTURE, at, radius, Voice.SILENT);
    }

    /** Whether a non-air block lies at {@code at} or a short way behind it along {@code normal}. */
    private static boolean backed(ServerLevel level, Vec3 at, Vec3 normal) {
        // A near-zero normal falls back to UP. Samples are floored to the block containing them,
        // from 0 up to 0.72 blocks behind the point.
        Vec3 back = normal.m_82556_() < 1e-06 ? UP : normal.m_82541_();
        for (double step : BACKING) {
            Vec3 sample = at.m_82546_(back.m_82490_(step));
            BlockPos pos = BlockPos.m_274446_(sample);
            if (!level.m_8055_(pos).m_60795_()) return true;
        }
        return false;
    }

    /** Depths behind a surface point sampled by {@link #backed}. */
    private static final double[] BACKING = {0.0, 0.34, 0.72};

    private static volatile BiConsumer<ServerLevel, Effect> watcher;

    public static void burst(ServerLevel level, Vec3 at, double radius, int colorARGB) {
        burst(level, at, UP, radius, colorARGB);
    }

    public static void burst(ServerLevel level, Vec3 at, double radius, int colorARGB, Voice voice) {
        burst(level, at, UP, radius, colorARGB, voice);
    }

    public static void burst(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB) {
        burst(level, at, normal, radius, colorARGB, Voice.SILENT);
    }

    /** A burst with a wider shockwave, and a scorch when a surface backs it. */
    public static void burst(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB, Voice voice) {
        send(level, new Effect(Kind.BURST, at.f_82479_, at.f_82480_, at.f_82481_, yaw(normal), pitch(normal),
                spin(at), (float) radius, colorARGB, 44));
        SfxVoice.speak(level, Kind.BURST, at, radius, voice);
        // Example with radius 4: a silent shockwave of 5.4, and a 260-tick scorch of 3.8 only when
        // a surface backs the point.
        shockwave(level, at, normal, radius * 1.35, colorARGB);
        if (backed(level, at, normal)) scorch(level, at, normal, radius * 0.95, colorARGB, 260);
    }

    public static void slash(ServerLevel level, Vec3 at, Vec3 facing, float roll, double reach, int colorARGB) {
        slash(level, at, facing, roll, reach, colorARGB, Voice.SILENT);
    }

    public static void slash(ServerLevel level, Vec3 at, Vec3 facing, float roll, double reach, int colorARGB,
            Voice voice) {
        send(level, new Effect(Kind.SLASH, at.f_82479_, at.f_82480_, at.f_82481_, yaw(facing), pitch(facing), roll,
                (float) reach, colorARGB, 7));
        SfxVoice.speak(level, Kind.SLASH, at, reach, voice);
    }

    public static void arc(ServerLevel level, Vec3 from, Vec3 to, int colorARGB) {
        arc(level, from, to, colorARGB, Voice.SILENT);
    }

    public static void arc(ServerLevel level, Vec3 from, Vec3 to, int colorARGB, Voice voice) {
        Vec3 along = to.m_82546_(from);
        double length = along.m_82553_();
        // A zero-length arc has no direction and is skipped.
        if (length < 0.0001) return;
        send(level, new Effect(Kind.ARC, from.f_82479_, from.f_82480_, from.f_82481_, yaw(along), pitch(along), 0.0F,
                (float) length, colorARGB, 5));
        SfxVoice.speak(level, Kind.ARC, from, length, voice);
    }

    public static void arc(ServerLevel level, Vec3 from, Vec3 to, int colorARGB, int ticks, Voice voice) {
        Vec3 along = to.m_82546_(from);
        double length = along.m_82553_();
        if (length < 0.0001) return;
        send(level, new Effect(Kind.ARC, from.f_82479_, from.f_82480_, from.f_82481_, yaw(along), pitch(along), 0.0F,
                (float) length, colorARGB, Math.max(1, ticks)));
        SfxVoice.speak(level, Kind.ARC, from, length, voice);
    }

    public static void arc(ServerLevel level, Vec3 from, Vec3 to, int colorARGB, float roll) {
        Vec3 along = to.m_82546_(from);
        double length = along.m_82553_();
        if (length < 0.0001) return;
        // This overload never plays a sound.
        send(level, new Effect(Kind.ARC, from.f_82479_, from.f_82480_, from.f_82481_, yaw(along), pitch(along), roll,
                (float) length, colorARGB, 5));
    }

    public static void scorch(ServerLevel level, Vec3 at, double radius, int colorARGB) {
        scorch(level, at, radius, colorARGB, 300);
    }

    public static void scorch(ServerLevel level, Vec3 at, double radius, int colorARGB, Voice voice) {
        scorch(level, at, radius, colorARGB, 300, voice);
    }

    public static void scorch(ServerLevel level, Vec3 at, double radius, int colorARGB, int ticks) {
        scorch(level, at, UP, radius, colorARGB, ticks);
    }

    public static void scorch(ServerLevel level, Vec3 at, double radius, int colorARGB, int ticks, Voice voice) {
        scorch(level, at, UP, radius, colorARGB, ticks, voice);
    }

    public static void scorch(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB, int ticks) {
        scorch(level, at, normal, radius, colorARGB, ticks, Voice.SILENT);
    }

    public static void scorch(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB, int ticks,
            Voice voice) {
        send(level, new Effect(Kind.SCORCH, at.f_82479_, at.f_82480_, at.f_82481_, yaw(normal), pitch(normal),
                spin(at), (float) radius, colorARGB, ticks));
        SfxVoice.speak(level, Kind.SCORCH, at, radius, voice);
    }

    public static void decal(ServerLevel level, Vec3 at, Vec3 normal, double radius, Ground ground, int colorARGB,
            int ticks) {
        decal(level, at, normal, radius, ground, spin(at), colorARGB, ticks);
    }

    public static void decal(ServerLevel level, Vec3 at, Vec3 normal, double radius, Ground ground, int colorARGB,
            int ticks, Voice voice) {
        decal(level, at, normal, radius, ground, spin(at), colorARGB, ticks);
        SfxVoice.speak(level, Kind.SCORCH, at, radius, voice);
    }

    /** A scorch-kind decal whose roll carries the spin (wrapped into [0, 360)) plus the ground's turns. */
    public static void decal(ServerLevel level, Vec3 at, Vec3 normal, double radius, Ground ground, float spinDeg,
            int colorARGB, int ticks) {
        // Java's % keeps the sign, so -30 wraps to 330 and 750 to 30. The ground's turns are added
        // after wrapping, so the roll can exceed 360.
        float spin = spinDeg % 360.0F;
        if (spin < 0.0F) spin += 360.0F;
        send(level, new Effect(Kind.SCORCH, at.f_82479_, at.f_82480_, at.f_82481_, yaw(normal), pitch(normal),
                spin + ground.turns(), (float) radius, colorARGB, ticks));
    }

    public static void frost(ServerLevel level, Vec3 at, double radius, int colorARGB) {
        frost(level, at, UP, radius, colorARGB);
    }

    public static void frost(ServerLevel level, Vec3 at, double radius, int colorARGB, Voice voice) {
        frost(level, at, UP, radius, colorARGB, voice);
    }

    public static void frost(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB) {
        frost(level, at, normal, radius, colorARGB, Voice.SILENT);
    }

    public static void frost(ServerLevel level, Vec3 at, Vec3 normal, double radius, int colorARGB, Voice voice) {
        send(level, new Effect(Kind.FROST, at.f_82479_, at.f_82480_, at.f_82481_, yaw(normal), pitch(normal),
                spin(at), (float) radius, colorARGB, 260));
        SfxVoice.speak(level, Kind.FROST, at, radius, voice);
    }

    public static void flame(ServerLevel level, Vec3 at, double size, int colorARGB, int ticks) {
        flame(level, at, size, colorARGB, ticks, Voice.SILENT);
    }

    public static void flame(ServerLevel level, Vec3 at, double size, int colorARGB, int ticks, Voice voice) {
        send(level, new Effect(Kind.FLAME, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F, spin(at), (float) size,
                colorARGB, ticks));
        SfxVoice.speak(level, Kind.FLAME, at, size, voice);
    }

    public static void smoke(ServerLevel level, Vec3 at, double size, int colorARGB, int ticks) {
        smoke(level, at, size, colorARGB, ticks, Voice.SILENT);
    }

    public static void smoke(ServerLevel level, Vec3 at, double size, int colorARGB, int ticks, Voice voice) {
        send(level, new Effect(Kind.SMOKE, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F, spin(at), (float) size,
                colorARGB, ticks));
        SfxVoice.speak(level, Kind.SMOKE, at, size, voice);
    }

    public static void haze(ServerLevel level, Vec3 at, double size, int colorARGB, int ticks) {
        haze(level, at, size, colorARGB, ticks, Voice.SILENT);
    }

    public static void haze(ServerLevel level, Vec3 at, double size, int colorARGB, int ticks, Voice voice) {
        send(level, new Effect(Kind.HAZE, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F, spin(at), (float) size,
                colorARGB, ticks));
        SfxVoice.speak(level, Kind.HAZE, at, size, voice);
    }

    /** A ghost of entity {@code actor} at {@code feet}. */
    public static void ghost(ServerLevel level, Vec3 feet, float yaw, int actor, int colorARGB, int ticks) {
        send(level, new Effect(Kind.GHOST, feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0.0F, 0.0F, 0.0F,
                colorARGB, ticks, figureNow(), 0, actor));
    }

    /** A ghost of an entity type; the type's registry id rides in {@code roll}. */
    public static void ghostOf(ServerLevel level, Vec3 feet, float yaw, EntityType<?> type, int colorARGB, int ticks) {
        // The entity type's numeric registry id rides as a float in roll.
        int id = BuiltInRegistries.f_256780_.m_7447_(type);
        send(level, new Effect(Kind.GHOST, feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0.0F, id, 0.0F,
                colorARGB, ticks, figureNow(), 0, -1));
    }

    /** A ghost sliding horizontally from {@code from} toward {@code to}: heading in {@code pitch}, distance in {@code radius}. */
    public static void ghostSliding(ServerLevel level, Vec3 from, Vec3 to, float yaw, int actor, int colorARGB,
            int ticks) {
        Vec3 along = to.m_82546_(from);
        // Heading uses the same atan2(z, x) convention as yaw(); the vertical part of the move is
        // ignored. A move of (0, 3, 5) gives heading 90 and distance 5.
        float heading = (float) Math.toDegrees(Math.atan2(along.f_82481_, along.f_82479_));
        float distance = (float) Math.sqrt(along.f_82479_ * along.f_82479_ + along.f_82481_ * along.f_82481_);
        send(level, new Effect(Kind.GHOST, from.f_82479_, from.f_82480_, from.f_82481_, yaw, heading, 0.0F, distance,
                colorARGB, ticks, figureNow(), 0, actor));
    }

    public static void orbit(ServerLevel level, Vec3 at, Orbit.Look look, double radius, int colorARGB, int ticks) {
        orbit(level, at, UP, look, radius, colorARGB, ticks);
    }

    public static void orbit(ServerLevel level, Vec3 at, Vec3 normal, Orbit.Look look, double radius, int colorARGB,
            int ticks) {
        Orbit.around(level, at, normal, look, radius, colorARGB, ticks);
    }

    public static void orbit(ServerLevel level, Entity carrier, Orbit.Look look, double radius, int colorARGB,
            int ticks) {
        orbit(level, carrier, UP, look, radius, colorARGB, ticks);
    }

    public static void orbit(ServerLevel level, Entity carrier, Vec3 normal, Orbit.Look look, double radius,
            int colorARGB, int ticks) {
        Orbit.following(level, carrier, normal, look, radius, colorARGB, ticks);
    }

    /** A camera shake: magnitude rides in {@code roll}, reach in {@code radius}. */
    public static void shake(ServerLevel level, Vec3 at, float magnitude, double carry, int ticks) {
        // The colour is 0 because a shake carries none.
        send(level, new Effect(Kind.SHAKE, at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F, magnitude,
                (float) carry, 0, ticks));
    }

    /** Installs the listener that sees every sent world effect. */
    public static void watch(BiConsumer<ServerLevel, Effect> listener) {
        watcher = listener;
    }

    /**
     * Sends a world effect: applies the standing scope (except to shakes), notifies the watcher, then
     * delivers to the {@link #only} viewer or to players within 64 blocks plus the effect's radius.
     */
    private static void send(ServerLevel level, Effect effect) {
        Stand stand = STAND.get();
        // The scope replaces ticks and figure with its own and keeps the actor. Effects that
        // already carry a key, and all shakes, pass through unchanged.
        if (stand != null && effect.standing() == 0 && effect.kind() != Kind.SHAKE) {
            effect = new Effect(effect.kind(), effect.x(), effect.y(), effect.z(), effect.yaw(), effect.pitch(),
                    effect.roll(), effect.radius(), effect.colorARGB(), stand.life(), stand.figure(), stand.key(),
                    effect.actor());
        }
        // The volatile field is read once, so a concurrent watch() cannot swap listeners between
        // the null check and the call.
        BiConsumer<ServerLevel, Effect> seen = watcher;
        if (seen != null) seen.accept(level, effect);
        ServerPlayer only = ONLY.get();
        // An only scope bypasses the range check entirely; the effect reaches that viewer wherever
        // they stand.
        if (only != null) {
            InkwrightNetwork.worldEffectTo(only, effect);
            return;
        }
        // Range grows with radius: a radius-10 effect reaches players within 74 blocks.
        InkwrightNetwork.worldEffect(level, effect, 64.0F + effect.radius());
    }

    /** Single viewer world effects go to while an {@link #only} scope is open; per-thread. */
    private static final ThreadLocal<ServerPlayer> ONLY = new ThreadLocal<>();

    public static As only(ServerPlayer viewer) {
        // Nested only scopes restore the outer viewer on close, or clear the slot if there was
        // none.
        ServerPlayer before = ONLY.get();
        ONLY.set(viewer);
        return () -> {
            if (before == null) ONLY.remove();
            else ONLY.set(before);
        };
    }

    /** A stable rotation in [0, 360) derived from the horizontal position. */
    private static float spin(Vec3 at) {
        // Multiplication binds before ^. Only x and z feed the hash, so points stacked vertically
        // share a spin.
        long hash = Double.doubleToLongBits(at.f_82479_) * 31L ^ Double.doubleToLongBits(at.f_82481_) * 17L;
        // The unsigned shift keeps the hash non-negative, so the remainder always lies in 0..359.
        return (hash >>> 8) % 360L;
    }

    private static float yaw(Vec3 direction) {
        // This yaw runs from +X toward +Z, which is not Minecraft's yaw: (1, 0, 0) gives 0 and (0,
        // 0, 1) gives 90.
        return (float) Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_));
    }

    private static float pitch(Vec3 direction) {
        // Pitch is positive upward, so UP gives 90. A zero vector gives 0, because atan2(0, 0) is
        // 0.
        double flat = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        return (float) Math.toDegrees(Math.atan2(direction.f_82480_, flat));
    }
}
