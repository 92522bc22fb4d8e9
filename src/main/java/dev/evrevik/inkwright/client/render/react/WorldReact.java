package dev.evrevik.inkwright.client.render.react;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.render.Distortion;
import dev.evrevik.inkwright.client.render.look.Shapes;
import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * The world's answer to spell effects: when an effect lands, the matter near it reacts too.
 * Blocks shed chips of their own sprite, plants shed leaves and blades, snow puffs off, water
 * sprays, dust lifts from dusty ground, fire leaves embers and smoke hazes, frost leaves glints.
 *
 * Everything here is particles - mostly {@link BlockChip}, which wears a real block's sprite - plus
 * a few smoke columns drawn after the translucent blocks.
 *
 * The cost is bounded:
 *  <ul>
 *    <li>A <b>global cap</b>: no more than {@code LIVE_CAP} bits (scaled by {@link #amount()}) are
 *        alive at once; new ones are refused while the cap is full.</li>
 *    <li>A <b>per-tick cap</b> of {@code TICK_CAP} bits across every reaction in the tick.</li>
 *    <li>Bits that would spawn right at the camera are skipped.</li>
 *    <li>The particle and effect-detail settings scale everything down, and silence it at
 *        their minimal levels.</li>
 *  </ul>
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class WorldReact {

    /** What a stroke reacts with. */
    private static final int CHIPS = 1, PLANTS = 2, DUST = 4, WAVE = 8;
    /** Global clamp on bits alive at once. */
    private static final int LIVE_CAP = 220;
    /** And per tick. */
    private static final int TICK_CAP = 72;
    /** How many smoke columns may stand at once. */
    private static final int HAZE_CAP = 6;
    /** Delayed reactions allowed to wait at once. */
    private static final int PENDING_CAP = 96;
    /** The camera's clear zone - no bit spawns this close to the eyes. */
    private static final double EYE_CLEAR = 1.6;
    /** Reactions further than this (plus their radius) from the camera are skipped. */
    private static final double SEEN_WITHIN = 48.0;
    /** Dust only lifts for reactions at least this big. */
    private static final float BIG = 4.0f;

    private WorldReact() {}

    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final BlockPos.MutableBlockPos SCRATCH = new BlockPos.MutableBlockPos();

    /** Live bits, oldest first; dead ones are trimmed from the front. */
    private static final ArrayDeque<BlockChip> LIVE = new ArrayDeque<>();
    private static int thrownThisTick;
    private static long tickNow;

    /** A reaction that waits for a later tick - a wave's front reaching it, or a staggered glint. */
    private record Pending(long due, Runnable step) {}
    private static final List<Pending> PENDING = new ArrayList<>();

    /** A column of smoke standing where fire landed; lives on the game clock. */
    private record Haze(double x, double y, double z, long born, int life, float height, float half) {}
    private static final List<Haze> HAZES = new ArrayList<>();

    /** A recent reaction near a point - so each motif is heard once, not once per particle. */
    private record Recent(double x, double y, double z, long at, float size) {}
    private static final Map<Integer, ArrayDeque<Recent>> RECENT = new HashMap<>();

    /** When each standing effect last reacted, so a stationary one reacts once; keeps the 256 most recent. */
    private static final Map<String, Long> STOOD = new LinkedHashMap<String, Long>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            // The map is in access order, so both get and put in mark refresh a key, and the entry
            // dropped past 256 is the one marked least recently.
            return size() > 256;
        }
    };

    /** The id behind each registered effect, inverted - built lazily on first use. */
    private static Map<ResourceLocation, String> ids;

    /** The probe's tracer. Off unless the system property is set at startup. */
    private static final boolean TRACE = !System.getProperty("inkwright.vfxprobe.react", "").isEmpty();
    private static final Logger LOGGER = LogUtils.getLogger();

    /** What fired the reaction being traced - set by whichever entry point called {@link #react}. */
    private static String source = "";

    /** The lend passed to every bit thrown by the current reaction. */
    private static int lendNow;

    /** The level the caches belong to; a change clears them. */
    private static ClientLevel lastLevel;

    // ---------------------------------------------------------------------------------------------
    // Counters - raw totals, read through stats().
    // ---------------------------------------------------------------------------------------------

    private static final long[] COUNT = new long[12];
    /**
     * Names must stay in the same order as the counter indices passed to count(); index 11,
     * "capped", counts both bits refused by throwBit and steps dropped by schedule.
     */
    private static final String[] NAMES = {"marks", "plays", "reactions", "chips", "bits",
            "drops", "puffs", "dust", "embers", "rime", "hazes", "capped"};
    /** Total time spent inside {@code react}, in nanoseconds. */
    private static long nanos;

    /**
     * Which must be 0 to 11; there is no bounds check.
     */
    private static void count(int which, int n) { COUNT[which] += n; }

    /**
     * One line: every counter, the live bit count and the time spent spawning.
     *
     * @param reset also clears the counters, so the caller can read per interval rather than
     *              cumulatively
     */
    public static String stats(boolean reset) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < COUNT.length; i++) out.append(NAMES[i]).append('=').append(COUNT[i]).append(' ');
        // Nanoseconds over 1e6 gives milliseconds, so 2,500,000 ns prints as spawnMs=2.50.
        out.append(String.format(Locale.ROOT, "live=%d spawnMs=%.2f", LIVE.size(), nanos / 1.0e6));
        if (reset) {
            Arrays.fill(COUNT, 0L);
            nanos = 0L;
        }
        return out.toString();
    }

    /** Disables every reaction when the system property is "off". */
    private static final boolean OFF = "off".equalsIgnoreCase(System.getProperty("inkwright.worldReact", ""));

    /** Settable at runtime, so a probe can compare runs with the reaction off and on without a relaunch. */
    private static boolean probeOff;

    public static void probeOff(boolean off) { probeOff = off; }

    /** How much to cast, by the effect detail and the player's particle setting. */
    static float amount() {
        // The result is one of 1, 0.5, 0.25 or 0; for example, REDUCED detail with DECREASED
        // particles gives 0.5 * 0.5 = 0.25.
        if (OFF || probeOff) return 0f;
        float share = switch (EffectDetail.level()) {
            case FULL -> 1f;
            case REDUCED -> 0.5f;
            case MINIMAL -> 0f;
        };
        ParticleStatus particles = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
        // Minimal particles silence everything, whatever the detail level.
        if (particles == ParticleStatus.MINIMAL) return 0f;
        if (particles == ParticleStatus.DECREASED) share *= 0.5f;
        return share;
    }

    // ---------------------------------------------------------------------------------------------
    // Entry points.
    // ---------------------------------------------------------------------------------------------

    public static void mark(Sfx.Effect fx) {
        if (fx.ticks() <= 0 || amount() <= 0f) return;
        count(0, 1);
        /** A standing effect reacts once, not again while it keeps being marked within 400 ticks. */
        if (fx.standing() != 0) {
            // The kind is part of the key, so two kinds on the same figure and standing slot are
            // gated separately.
            String key = fx.figure() + "#" + fx.standing() + "#" + fx.kind().ordinal();
            Long seen = STOOD.get(key);
            long now = now();
            // The time is stored before the check, so an effect marked every tick keeps sliding
            // its window and reacts again only after a gap of 400 ticks or more.
            STOOD.put(key, now);
            if (seen != null && now - seen < 400L) return;
        }
        // The 0.3 floor matches the lower clamp react applies.
        float r = Math.max(0.3f, fx.radius());
        Vec3 at = new Vec3(fx.x(), fx.y(), fx.z());
        source = TRACE ? "mark " + fx.kind() + " " + fx.figure() : "";
        // The element is read from the effect's colour.
        String element = Effek.nearestElement(fx.colorARGB());
        switch (fx.kind()) {
            // Plants join a burst only from radius 1.2 up.
            case BURST -> react(at, r, element, CHIPS | (r >= 1.2f ? PLANTS : 0) | DUST, fx.ticks());
            case FRACTURE -> react(at, r, element, CHIPS | DUST, fx.ticks());
            case SHOCKWAVE -> react(at, r, element, PLANTS | DUST | WAVE, fx.ticks());
            case FLAME, SCORCH -> {
                // With no channels requested, only the fire reaction runs, and only when the
                // colour reads as fire.
                if ("fire".equals(element))
                    react(at, Math.min(r, 1.5f), element, 0, fx.ticks());
            }
            // Frost reacts whatever its colour, with its radius capped at 3.
            case FROST -> react(at, Math.min(r, 3f), "frost", 0, fx.ticks());
            default -> {}
        }
    }

    /** The probe's hand: calls {@link #react} directly with every channel. Honours the same
        {@link #fresh} gate a stroke does. */
    public static void probe(Vec3 at, float radius, String element) {
        source = "probe " + element;
        // Twelve ticks only matters to plants, where it sets how far the wave front is delayed.
        react(at, radius, element, CHIPS | PLANTS | DUST | WAVE, 12);
    }

    /**
     * A played effect reacts by its id: impacts and recoil kicks chip the spot they land on,
     * {@code fig_<name>_<kind>} ids react by their last token, and other ids by their family.
     * Anything not listed makes no reaction.
     */
    public static void play(ResourceLocation effek, Vec3 at, float scale) {
        if (amount() <= 0f) return;
        String id = idOf(effek);
        if (id == null) return;
        count(1, 1);
        String family = Effek.familyOf(id);
        float s = Math.max(0.1f, scale);
        int what;
        float base;
        // These prefixes are checked before fig_, so they win when both could match.
        if (id.startsWith("impact_") || id.startsWith("recoil_kick")) {
            // A small thing - one spot chipped where it landed.
            what = CHIPS; base = 0.9f;
        } else if (id.startsWith("fig_")) {
            // The kind is the last token of the id.
            String kind = id.substring(id.lastIndexOf('_') + 1);
            switch (kind) {
                case "burst" -> { what = CHIPS | PLANTS | DUST; base = 1.4f; }
                case "fracture" -> { what = CHIPS | DUST; base = 1.2f; }
                case "shockwave" -> { what = PLANTS | DUST | WAVE; base = 2.5f; }
                // No channels, so only the element reaction can run, and only for fire or frost.
                case "flame", "scorch", "frost" -> { what = 0; base = 1.0f; }
                case "stamp", "release", "wave" -> { what = CHIPS | PLANTS | DUST | WAVE; base = 6.0f; }
                default -> { return; }
            }
        } else {
            switch (family) {
                case "burst", "mburst", "ember_shower" -> { what = CHIPS | PLANTS | DUST; base = 1.6f; }
                case "crack", "mfracture" -> { what = CHIPS | DUST; base = 1.4f; }
                case "strike" -> { what = CHIPS | PLANTS | DUST; base = 2.2f; }
                case "nova", "mring" -> { what = PLANTS | DUST | WAVE; base = 2.6f; }
                case "geyser" -> { what = CHIPS | PLANTS | DUST; base = 1.6f; }
                case "pillar" -> { what = CHIPS | DUST; base = 1.2f; }
                case "ultimate_column" -> { what = CHIPS | PLANTS | DUST | WAVE; base = 4.0f; }
                default -> { return; }
            }
        }
        /** Elemental ids name their element as the last token; otherwise the entry's colour decides. */
        Effek.Entry entry = Effek.entry(id);
        String element = Effek.isElemental(id) ? id.substring(id.lastIndexOf('_') + 1)
                : entry != null ? Effek.nearestElement(entry.colour()) : "";
        /** A frost figure always reacts as frost. */
        if (id.startsWith("fig_") && id.endsWith("_frost")) element = "frost";
        source = TRACE ? "play " + id : "";
        // Play always passes 20 ticks; plants caps the wave delay at 14, so a front from here
        // spreads over at most 14 ticks.
        react(at, base * s, element, what, 20);
    }

    private static String idOf(ResourceLocation effek) {
        // The map is filled completely before it is assigned, so ids is never seen half-built.
        if (ids == null) {
            Map<ResourceLocation, String> made = new HashMap<>();
            for (String id : Effek.ids()) {
                Effek.Entry entry = Effek.entry(id);
                if (entry != null) made.put(entry.resource(), id);
            }
            ids = made;
        }
        return ids.get(effek);
    }

    // ---------------------------------------------------------------------------------------------
    // The reaction - runs each requested channel that has not just answered nearby.
    // ---------------------------------------------------------------------------------------------

    private static void react(Vec3 at, float radius, String element, int what, int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // A reaction too far from the camera to be seen is skipped.
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Example: a range of 32 and a radius of 4 give 36 blocks; the test compares squares, 36 *
        // 36, so no square root is taken.
        double seen = Math.min(SEEN_WITHIN, EffectDetail.range()) + radius;
        if (eye.m_82557_(at) > seen * seen) return;
        // Timing starts after the distance gate, so skipped reactions add nothing to spawnMs.
        long start = System.nanoTime();

        /** Fire and storm lend their look to the bits thrown by this reaction. See lend(). */
        lendNow = switch (element) {
            // LendNow is read by throwBit when a bit spawns; delayed shakes set their own
            // reaction's lend again while they run.
            case "fire" -> 11;
            case "storm", "holy" -> 6;
            default -> 0;
        };

        // Probe does not check amount, so k may be 0 here; chips still throws at least one bit,
        // while dust, fire and frost counts round to zero.
        float k = amount();
        // Channels see the radius clamped to 0.3..10, but the distance gate above used the
        // unclamped one.
        float r = Mth.m_14036_(radius, 0.3f, 10f);
        /** Whether anything was thrown, for the reactions counter. */
        boolean any = false;
        /** No chips when the reaction sits on the player's own box - they would spawn in the camera. */
        boolean onSelf = mc.f_91074_ != null && mc.f_91074_.m_20191_().m_82400_(0.4).m_82390_(at);
        // Fresh is checked last because it records the reaction; putting it first would mark
        // channels that were never asked for. Fire and frost use ids 16 and 32, beyond the four
        // flags, so their history stays separate.
        if ((what & CHIPS) != 0 && !onSelf && fresh(CHIPS, at, r)) any |= chips(level, at, r, k);
        if ((what & PLANTS) != 0 && fresh(PLANTS, at, r)) any |= plants(level, at, r, k, (what & WAVE) != 0 ? ticks : 0);
        // Dust needs the clamped radius to reach 4, so small bursts never lift it.
        if ((what & DUST) != 0 && r >= BIG && fresh(DUST, at, r)) any |= dust(level, at, r, k);
        /** Fire leaves embers and smoke, frost leaves glints. */
        if ("fire".equals(element) && fresh(16, at, r)) any |= fire(level, at, r, k);
        else if ("frost".equals(element) && fresh(32, at, r)) any |= frost(level, at, r, k);
        if (any) count(2, 1);
        nanos += System.nanoTime() - start;
        if (TRACE) {
            LOGGER.info("REACT {} r={} el={} what={} at={} -> {}",
                    source, String.format(Locale.ROOT, "%.2f", r), element, what, at, any);
        }
    }

    /** One answer per channel per place per moment: a reaction is skipped when one at least
        80% its size landed on the same channel within its reach during the last few ticks. */
    private static boolean fresh(int channel, Vec3 at, float size) {
        // Entries older than 4 ticks are dropped before the check.
        long now = now();
        ArrayDeque<Recent> list = RECENT.computeIfAbsent(channel, c -> new ArrayDeque<>());
        while (!list.isEmpty() && now - list.peekFirst().at() > 4) list.pollFirst();
        // Example: size 6 gives a reach of 3 blocks; anything under size 3 uses the 1.5 floor.
        double near = Math.max(1.5, size * 0.5);
        for (Recent one : list) {
            double dx = one.x() - at.f_82479_, dy = one.y() - at.f_82480_, dz = one.z() - at.f_82481_;
            // A smaller earlier reaction does not block a bigger one: after a size-2 reaction, a
            // size-3 one (needing 2.4 or more) still passes.
            if (dx * dx + dy * dy + dz * dz < near * near && one.size() >= size * 0.8f) return false;
        }
        // At most 32 entries per channel; a skipped reaction is not recorded, so repeats do not
        // extend the window.
        if (list.size() >= 32) list.pollFirst();
        list.addLast(new Recent(at.f_82479_, at.f_82480_, at.f_82481_, now, size));
        return true;
    }

    private static boolean chips(ClientLevel level, Vec3 at, float r, float k) {
        BlockPos hit = struck(level, at);
        if (hit == null) return false;
        BlockState state = level.m_8055_(hit);
        /** Throw off the face of the struck block that points toward the reaction. */
        Vec3 centre = Vec3.m_82512_(hit);
        Vec3 out = at.m_82546_(centre);
        double ax = Math.abs(out.f_82479_), ay = Math.abs(out.f_82480_), az = Math.abs(out.f_82481_);
        // Normal is a unit axis; the face point sits 0.52 from the centre, just past the
        // half-width of 0.5, so bits are born outside the block.
        Vec3 normal;
        // The vertical axis wins ties.
        if (ay >= ax && ay >= az) normal = new Vec3(0, out.f_82480_ >= 0 ? 1 : -1, 0);
        /** A point near the top of the block counts as the top face even when a side axis is larger. */
        else if (at.f_82480_ > hit.m_123342_() + 0.9) normal = new Vec3(0, 1, 0);
        else if (ax >= az) normal = new Vec3(Math.signum(out.f_82479_), 0, 0);
        else normal = new Vec3(0, 0, Math.signum(out.f_82481_));
        /** Born just outside the struck face. */
        Vec3 face = centre.m_82549_(normal.m_82490_(0.52));

        boolean snow = Ground.snowy(state);
        /** Base + a slice of reach, clamped; snow throws more, lighter bits. */
        int n = Math.round((snow ? 8f : 4f) + r * 3.5f * k);
        n = Math.min(n, snow ? 22 : 18);
        // K counts twice. Example: r = 2, not snow: k = 1 gives round(4 + 7) = 11; k = 0.25 gives
        // round(5.75) = 6, then round(6 * 0.35) = 2.
        n = Math.max(1, Math.round(n * Math.max(0.35f, k)));

        int thrown = 0;
        TextureAtlasSprite sprite = Ground.sprite(state);
        int tint = Ground.tint(level, state, hit);
        /** Reach drives speed as well as count. */
        float force = Mth.m_14036_(0.5f + r * 0.22f, 0.6f, 1.5f);
        // Example: r = 2 gives force 0.94; it floors at 0.6 below r of about 0.45 and caps at 1.5
        // above r of about 4.55.
        for (int i = 0; i < n; i++) {
            float[] uv = Ground.uv(sprite, snow ? 2 : 3, RANDOM);
            if (uv == null) continue;
            double spread = 0.22 * force;
            double vx = normal.f_82479_ * 0.14 * force + (RANDOM.m_188500_() - 0.5) * spread;
            // Bits off a downward face drop slightly instead of being tossed up.
            double vy = (normal.f_82480_ >= 0 ? 0.16 + RANDOM.m_188500_() * 0.16 : -0.02) * force
                    + Math.max(0, normal.f_82480_) * 0.04;
            double vz = normal.f_82481_ * 0.14 * force + (RANDOM.m_188500_() - 0.5) * spread;
            /** Spread across the face, not only from its centre. */
            double px = face.f_82479_ + (normal.f_82479_ == 0 ? (RANDOM.m_188500_() - 0.5) * 0.8 : 0);
            // Only the two axes in the face's plane get up to 0.4 of jitter each way; the normal
            // axis stays on the face.
            double py = face.f_82480_ + (normal.f_82480_ == 0 ? (RANDOM.m_188500_() - 0.5) * 0.8 : 0);
            double pz = face.f_82481_ + (normal.f_82481_ == 0 ? (RANDOM.m_188500_() - 0.5) * 0.8 : 0);
            float size = snow ? 0.035f + RANDOM.m_188501_() * 0.03f : 0.045f + RANDOM.m_188501_() * 0.05f;
            BlockChip.Mode mode = snow ? BlockChip.Mode.PUFF : BlockChip.Mode.CHIP;
            if (throwBit(level, px, py, pz, vx, vy, vz, sprite, uv, tint, size, mode)) thrown++;
        }
        // Snow is counted as puffs and everything else as chips.
        count(snow ? 6 : 3, thrown);
        /** A grass block struck from above also sheds blades from its tinted top. */
        if (state.m_60713_(Blocks.f_50440_) && normal.f_82480_ > 0) {
            TextureAtlasSprite top = Ground.grassTop();
            int green = Ground.tintIndex(level, state, hit);
            int blades = Math.max(1, Math.round(n * 0.5f));
            for (int i = 0; i < blades; i++) {
                float[] uv = Ground.uv(top, 3, RANDOM);
                if (uv == null) continue;
                if (throwBit(level, face.f_82479_ + (RANDOM.m_188500_() - 0.5) * 0.8, face.f_82480_,
                        face.f_82481_ + (RANDOM.m_188500_() - 0.5) * 0.8,
                        (RANDOM.m_188500_() - 0.5) * 0.16, 0.10 + RANDOM.m_188500_() * 0.12,
                        (RANDOM.m_188500_() - 0.5) * 0.16,
                        top, uv, green, 0.045f + RANDOM.m_188501_() * 0.03f, BlockChip.Mode.LEAF)) count(4, 1);
            }
        }
        /** Water near the point sprays too. */
        splash(level, at, r, k);
        // Only bits from the face decide the result; blades and spray do not.
        return thrown > 0;
    }

    /** The block the point is in, else the nearest solid neighbour, else the ground below. */
    private static BlockPos struck(ClientLevel level, Vec3 at) {
        BlockPos in = BlockPos.m_274446_(at);
        if (Ground.solid(level, in) || Ground.snowy(level.m_8055_(in))) return in;
        BlockPos best = null;
        // A neighbour is taken only if its centre lies within 1.5 of the point, since 0.5 is
        // subtracted before comparing with 1.0.
        double bestD = 1.0;
        for (Direction d : Direction.values()) {
            BlockPos next = in.m_121945_(d);
            if (!Ground.solid(level, next)) continue;
            double dist = Vec3.m_82512_(next).m_82554_(at) - 0.5;
            if (dist < bestD) {
                bestD = dist;
                best = next;
            }
        }
        if (best != null) return best;
        // This may return null, and chips then throws nothing.
        return Ground.ground(level, at.f_82479_, at.f_82480_, at.f_82481_, 3);
    }

    /** Spray up off water surfaces found around the point. */
    private static void splash(ClientLevel level, Vec3 at, float r, float k) {
        // Example: r = 2 gives a reach of 2.2; it caps at 3 from r of about 3.33.
        float reach = Math.min(3f, 1f + r * 0.6f);
        int tries = 6, drops = 0;
        // The 16 limit is checked only before each try, so one try can overshoot it: at r = 10, k
        // = 1, each hit throws 13, and two hits give 26.
        for (int i = 0; i < tries && drops < 16; i++) {
            double x = at.f_82479_ + (RANDOM.m_188500_() - 0.5) * 2 * reach;
            double z = at.f_82481_ + (RANDOM.m_188500_() - 0.5) * 2 * reach;
            BlockPos top = Ground.waterTop(level, x, at.f_82480_, z);
            if (top == null) continue;
            TextureAtlasSprite water = Ground.waterSprite();
            int tint = Ground.waterTint(level, top);
            int n = Math.max(1, Math.round((3f + r) * k));
            for (int j = 0; j < n; j++) {
                float[] uv = Ground.uv(water, 2, RANDOM);
                if (uv == null) continue;
                if (throwBit(level, x + (RANDOM.m_188500_() - 0.5) * 0.5, top.m_123342_() + 0.95,
                        z + (RANDOM.m_188500_() - 0.5) * 0.5,
                        (RANDOM.m_188500_() - 0.5) * 0.12, 0.18 + RANDOM.m_188500_() * 0.16, (RANDOM.m_188500_() - 0.5) * 0.12,
                        water, uv, tint, 0.035f + RANDOM.m_188501_() * 0.03f, BlockChip.Mode.SPRAY)) drops++;
            }
        }
        count(5, drops);
    }

    /**
     * Plants around the point shed leaves, blades or snow. With a wave front ({@code front > 0})
     * samples lean toward the rim and each shake is delayed by its distance, so the shedding
     * travels outward.
     */
    private static boolean plants(ClientLevel level, Vec3 at, float r, float k, int front) {
        // Example: r = 2 gives a reach of 3.7, 22 samples, and at most 15 sheds at k = 1.
        float reach = Math.min(8f, 1.5f + r * 1.1f);
        int samples = Math.min(36, 8 + Math.round(reach * reach));
        int most = Math.max(2, Math.round(Math.min(24f, 6f + 2.5f * reach) * k));
        int shed = 0;
        for (int i = 0; i < samples && shed < most; i++) {
            double ang = RANDOM.m_188500_() * Math.PI * 2;
            // The square root spreads samples evenly over the disc rather than bunching them at
            // the centre.
            double dist = Math.sqrt(RANDOM.m_188500_()) * reach;
            // A wave front samples only the outer band, from 0.45 to 1 of the reach.
            if (front > 0) dist = reach * (0.45 + 0.55 * Math.sqrt(RANDOM.m_188500_()));
            double x = at.f_82479_ + Math.cos(ang) * dist;
            double z = at.f_82481_ + Math.sin(ang) * dist;
            BlockPos top = Ground.top(level, x, at.f_82480_ + 6.0, z, 10);
            if (top == null) continue;
            BlockState state = level.m_8055_(top);
            Ground.Plant plant = Ground.plant(state);
            if (plant == Ground.Plant.NONE) continue;
            BlockPos where = top.m_7949_();
            double ox = Math.cos(ang), oz = Math.sin(ang);
            double near = 1.0 - dist / reach;
            int lend = lendNow;
            Runnable shake = () -> {
                int was = lendNow;
                lendNow = lend;
                shed(level, where, state, plant, ox, oz, near);
                lendNow = was;
            };
            // Example: a sample at the rim with front 20 waits 14 ticks; samples within about 3.6%
            // of the reach round to zero and run at once.
            if (front > 0) schedule(Math.round(dist / reach * Math.min(front, 14)), shake);
            else shake.run();
            // This counts shakes found or scheduled, not bits thrown, so most limits found plants.
            shed++;
        }
        return shed > 0;
    }

    private static void shed(ClientLevel level, BlockPos pos, BlockState state, Ground.Plant plant, double ox,
                             double oz, double near) {
        if (plant == Ground.Plant.SNOW) {
            TextureAtlasSprite snow = Ground.sprite(state);
            for (int j = 0; j < 3; j++) {
                float[] uv = Ground.uv(snow, 2, RANDOM);
                if (uv == null) continue;
                if (throwBit(level, pos.m_123341_() + RANDOM.m_188500_(), pos.m_123342_() + 1.0,
                        pos.m_123343_() + RANDOM.m_188500_(), ox * 0.12, 0.06 + RANDOM.m_188500_() * 0.06, oz * 0.12,
                        snow, uv, 0xFFFFFF, 0.03f + RANDOM.m_188501_() * 0.03f, BlockChip.Mode.PUFF)) count(6, 1);
            }
            return;
        }
        TextureAtlasSprite sprite = plant == Ground.Plant.GRASS_TOP ? Ground.grassTop() : Ground.sprite(state);
        int tint = Ground.tintIndex(level, state, pos);
        float[] uv = Ground.uv(sprite, 3, RANDOM);
        if (uv == null) return;
        /** Closer to the centre sheds faster. */
        double speed = 0.06 + 0.1 * near;
        double y = plant == Ground.Plant.LEAVES ? pos.m_123342_() + RANDOM.m_188500_()
                : plant == Ground.Plant.GRASS_TOP ? pos.m_123342_() + 1.02
                : pos.m_123342_() + 0.3 + RANDOM.m_188500_() * 0.5;
        if (throwBit(level, pos.m_123341_() + RANDOM.m_188500_(), y, pos.m_123343_() + RANDOM.m_188500_(),
                ox * speed + (RANDOM.m_188500_() - 0.5) * 0.04, 0.05 + RANDOM.m_188500_() * 0.08,
                oz * speed + (RANDOM.m_188500_() - 0.5) * 0.04, sprite, uv, tint, 0.04f + RANDOM.m_188501_() * 0.035f,
                BlockChip.Mode.LEAF)) count(4, 1);
    }

    /** Dust lifting off dusty ground around a big reaction: small grains, then a few broad veils. */
    private static boolean dust(ClientLevel level, Vec3 at, float r, float k) {
        float reach = Math.min(6f, r * 0.8f);
        // Example: r = 4, k = 1 gives 13 grains and 2 veils. Grains and veils are split by loop
        // index, so a skipped sample still uses up its slot.
        int grains = Math.round(Math.min(18f, 5f + 2f * r) * k);
        int veils = Math.round(Math.min(4f, 1f + r / 3f) * k);
        int lifted = 0;
        for (int i = 0; i < grains + veils; i++) {
            double ang = RANDOM.m_188500_() * Math.PI * 2;
            double dist = Math.sqrt(RANDOM.m_188500_()) * reach;
            double x = at.f_82479_ + Math.cos(ang) * dist;
            double z = at.f_82481_ + Math.sin(ang) * dist;
            BlockPos ground = Ground.ground(level, x, at.f_82480_ + 1.0, z, 4);
            if (ground == null) continue;
            BlockState state = level.m_8055_(ground);
            if (!Ground.dusty(state)) continue;
            int colour = Ground.dustColour(level, state, ground);
            double out = 0.06 + RANDOM.m_188500_() * 0.08;
            double gy = ground.m_123342_() + 1.05;
            if (nearEye(x, gy, z)) continue;
            if (i < grains) {
                // Dust, embers and glints go straight to the level, so the live and per-tick caps
                // on BlockChip do not cover them.
                level.m_7106_(new MoteOptions(colour, 0.7f + RANDOM.m_188501_() * 0.5f, 0,
                        26 + RANDOM.m_188503_(14), 2),
                        x, gy, z, Math.cos(ang) * out, 0.03 + RANDOM.m_188500_() * 0.04, Math.sin(ang) * out);
            } else {
                level.m_7106_(new MoteOptions(colour & 0xffffff | 0x90000000, 1.4f + RANDOM.m_188501_(), 0,
                        40 + RANDOM.m_188503_(16), 8),
                        x, gy + 0.2, z, Math.cos(ang) * out * 0.4, 0.01, Math.sin(ang) * out * 0.4);
            }
            lifted++;
        }
        count(7, lifted);
        return lifted > 0;
    }

    /** Fire leaves embers on the ground around the point and, at enough detail, smoke columns. */
    private static boolean fire(ClientLevel level, Vec3 at, float r, float k) {
        // Example: r = 1.5 gives a reach of 1.35 and 5 embers.
        float reach = Math.min(2.5f, 0.6f + r * 0.5f);
        int embers = Math.round(Math.min(10f, 3f + r * 1.6f) * k);
        int laid = 0;
        BlockPos first = null;
        // Up to twice as many tries as embers wanted, since samples with no ground are skipped.
        for (int i = 0; i < embers * 2 && laid < embers; i++) {
            double ex = at.f_82479_ + (RANDOM.m_188500_() - 0.5) * 2 * reach;
            double ez = at.f_82481_ + (RANDOM.m_188500_() - 0.5) * 2 * reach;
            BlockPos ground = Ground.ground(level, ex, at.f_82480_ + 1, ez, 3);
            if (ground == null) continue;
            // First is set even when the ember is then skipped near the eye, so smoke can still
            // stand there.
            if (first == null) first = ground.m_7949_();
            if (nearEye(ex, ground.m_123342_() + 1.05, ez)) continue;
            /** Warm colours, moving very little. */
            int colour = RANDOM.m_188503_(3) == 0 ? 0xFFFFB050 : 0xFFFF7424;
            level.m_7106_(new MoteOptions(colour, 0.55f + RANDOM.m_188501_() * 0.35f, 0,
                    18 + RANDOM.m_188503_(18), 7),
                    ex, ground.m_123342_() + 1.05, ez,
                    (RANDOM.m_188500_() - 0.5) * 0.02, 0.01 + RANDOM.m_188500_() * 0.03, (RANDOM.m_188500_() - 0.5) * 0.02);
            laid++;
        }
        count(8, laid);
        /** Smoke rises from the ground under the point. */
        if (first != null && HAZES.size() < HAZE_CAP && k >= 0.5f) {
            /** A bigger blast adds a second column nearby, room permitting. */
            int columns = r >= 2 && HAZES.size() < HAZE_CAP - 1 ? 2 : 1;
            for (int i = 0; i < columns; i++) {
                double hx = i == 0 ? at.f_82479_ : at.f_82479_ + (RANDOM.m_188500_() - 0.5) * 2 * reach;
                double hz = i == 0 ? at.f_82481_ : at.f_82481_ + (RANDOM.m_188500_() - 0.5) * 2 * reach;
                BlockPos ground = i == 0 ? first : Ground.ground(level, hx, at.f_82480_ + 1, hz, 3);
                if (ground == null) continue;
                // Example: r = 2 gives a column 1.8 high and 0.59 wide at half, living 30 to 41
                // ticks.
                HAZES.add(new Haze(hx, ground.m_123342_() + 1.0, hz, now(), 30 + RANDOM.m_188503_(12),
                        1.1f + Math.min(1.2f, r * 0.35f), 0.35f + Math.min(0.45f, r * 0.12f)));
                count(10, 1);
            }
        }
        return laid > 0;
    }

    /** What frost leaves: still glints on the ground around the point. */
    private static boolean frost(ClientLevel level, Vec3 at, float r, float k) {
        float reach = Math.min(3f, 0.8f + r * 0.6f);
        int glints = Math.round(Math.min(14f, 4f + r * 2.5f) * k);
        int laid = 0;
        for (int i = 0; i < glints * 2 && laid < glints; i++) {
            double fx = at.f_82479_ + (RANDOM.m_188500_() - 0.5) * 2 * reach;
            double fz = at.f_82481_ + (RANDOM.m_188500_() - 0.5) * 2 * reach;
            BlockPos ground = Ground.ground(level, fx, at.f_82480_ + 1, fz, 3);
            if (ground == null) continue;
            /** Staggered over a few ticks rather than all born together. */
            double y = ground.m_123342_() + 1.02;
            // A delay of 0 runs the step at once; a dropped step is still counted in laid.
            schedule(RANDOM.m_188503_(10), () -> level.m_7106_(
                    new MoteOptions(0xFFE4F4FF, 0.28f + RANDOM.m_188501_() * 0.18f, 1,
                            8 + RANDOM.m_188503_(8), 1),
                    fx, y, fz, 0, 0, 0));
            laid++;
        }
        count(9, laid);
        return laid > 0;
    }

    private static boolean nearEye(double x, double y, double z) {
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        return eye.m_82531_(x, y, z) < EYE_CLEAR * EYE_CLEAR;
    }

    /** Spawns one bit unless a cap is full or it would sit at the camera. */
    private static boolean throwBit(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
                                    TextureAtlasSprite sprite, float[] uv, int tint, float size, BlockChip.Mode mode) {
        long now = now();
        // The tick counter resets on the first bit of each new game tick.
        if (now != tickNow) {
            tickNow = now;
            thrownThisTick = 0;
        }
        // The 0.25 floor keeps caps at or above 55 live and 18 per tick, even when amount is 0.
        float k = Math.max(0.25f, amount());
        while (!LIVE.isEmpty() && !LIVE.peekFirst().m_107276_()) LIVE.pollFirst();
        // Trimming from the front stops at the first live bit, so dead ones behind it wait for
        // this full sweep, which runs only near the cap.
        if (LIVE.size() >= LIVE_CAP * k) LIVE.removeIf(live -> !live.m_107276_());
        if (LIVE.size() >= LIVE_CAP * k || thrownThisTick >= TICK_CAP * k) {
            count(11, 1);
            return false;
        }
        // The eye test comes after the caps, so bits refused here are not counted as capped.
        if (nearEye(x, y, z)) return false;
        float shade = 0.78f + RANDOM.m_188501_() * 0.22f;
        BlockChip chip = new BlockChip(level, x, y, z, vx, vy, vz, sprite, uv, tint, shade, size, mode);
        chip.lend(lendNow);
        Minecraft.m_91087_().f_91061_.m_107344_(chip);
        LIVE.addLast(chip);
        thrownThisTick++;
        return true;
    }

    /** Runs the step after the given number of ticks, now if none; dropped when too many wait. */
    private static void schedule(long delay, Runnable step) {
        if (delay <= 0L) {
            step.run();
            return;
        }
        if (PENDING.size() >= PENDING_CAP) {
            count(11, 1);
            return;
        }
        PENDING.add(new Pending(now() + delay, step));
    }

    private static long now() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level the clock reads 0.
        return level == null ? 0L : level.m_46467_();
    }

    // ---------------------------------------------------------------------------------------------
    // Clock and drawing.
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        /** A new level starts with empty caches. */
        if (level != lastLevel) {
            // Leaving a level (level null) also clears everything.
            lastLevel = level;
            PENDING.clear();
            HAZES.clear();
            LIVE.clear();
            RECENT.clear();
            STOOD.clear();
            Ground.forgetSprites();
        }
        if (level == null) return;
        PlayTap.install();
        long now = level.m_46467_();
        if (!PENDING.isEmpty()) {
            /** Collected first, so steps may schedule more while they run. */
            List<Pending> due = new ArrayList<>();
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending one = it.next();
                if (one.due() <= now) {
                    due.add(one);
                    it.remove();
                }
            }
            // Steps run after removal; a zero-delay schedule runs inline, and any other goes to
            // the list for a later tick.
            for (Pending one : due) one.step().run();
        }
        // A haze is removed once its age exceeds its life.
        HAZES.removeIf(haze -> now - haze.born() > haze.life());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || HAZES.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float partial = event.getPartialTick();
        long now = level.m_46467_();
        Distortion.frame((double) now + partial);
        Vec3 eye = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // The pose is shifted by minus the eye, so haze positions can be given in world
        // coordinates.
        pose.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        for (Haze haze : HAZES) {
            /** Fades in over the first fifth of its life, then out. */
            float t = Mth.m_14036_((now - haze.born() + partial) / haze.life(), 0f, 1f);
            // Example: a life of 35 and an age of 7 give t = 0.2, full fade; alpha peaks at 0.8.
            float fade = t < 0.2f ? t / 0.2f : 1f - (t - 0.2f) / 0.8f;
            Shapes.shimmer(pose, new Vec3(haze.x(), haze.y(), haze.z()), eye, haze.height(), haze.half(), 0.05f,
                    fade * 0.8f);
        }
        pose.m_85849_();
    }
}
