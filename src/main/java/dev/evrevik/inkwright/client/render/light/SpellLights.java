package dev.evrevik.inkwright.client.render.light;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.client.render.Flashing;
import dev.evrevik.inkwright.client.vfx.EffectDetail;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.FigureVfx;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Point lights for spell effects, gathered fresh each frame.
 * <p>
 * Each light is a camera-relative position, a colour, a radius and an intensity. Lights are
 * collected from live spell effects, placed Effekseer effects, magic circles and hand-placed
 * lights; lights within a block of each other are merged, modulated by their {@link Flicker},
 * ranked, and cut down to the cap. Light objects are pooled and reused between frames.
 */
public final class SpellLights {

    private SpellLights() {}

    /**
     * How a light breathes. Picked from the glow and the element.
     * <p>
     * Every style is a pure function of {@code world time + seed}: no frame-time accumulator.
     */
    public enum Flicker {
        /** Steady light. */
        NONE,
        /** Three incommensurate frequencies: a flame guttering. */
        FIRE,
        /** Hashed random steps at 24 Hz; a slow sine when flashing is reduced. */
        ARC,
        /** A slow, shallow sine. */
        PULSE
    }

    /**
     * A mutable, reused light. Pooled so a frame allocates no new lights once the pool has grown.
     */
    public static final class Light {
        /** Position relative to the camera. */
        double x, y, z;
        /** Emitter colour, normalised so the brightest channel is 1. */
        float r, g, b;
        /** Where the contribution reaches zero, in blocks. */
        float radius;
        /** Gain before distance falloff. */
        float intensity;
        /** Phase offset of this light's flicker. */
        float seed;
        Flicker flicker = Flicker.NONE;
        /** Ambient light level at the emitter, 0..1. */
        float ambient;
        /** Ranking score: bigger wins the cap. */
        float score;

        public double x() { return x; }

        public double y() { return y; }

        public double z() { return z; }

        public float radius() { return radius; }

        public float intensity() { return intensity; }

        /**
         * A fresh array is returned on every call, so writing to it does not change the light.
         */
        public float[] colour() { return new float[]{r, g, b}; }

        public float ambient() { return ambient; }
    }

    /** Hand-placed lights, each remembering when it was born. */
    private record Added(Vec3 at, int rgb, float radius, float intensity, long born, int life, Flicker flicker, float seed) {}

    private static final List<Added> ADDED = new ArrayList<>();

    /**
     * FRAME and POOL hold the same Light objects, and used counts the pool slots handed out this
     * frame. gather returns FRAME itself, so its lights are overwritten by the next call and
     * should not be kept.
     */
    private static final List<Light> FRAME = new ArrayList<>();
    private static final List<Light> POOL = new ArrayList<>();
    private static int used;

    /** Highest intensity a light may reach, above 1 so bright spells have headroom. */
    static final float MOST_STRENGTH = 3.2f;

    /** How far from the camera, in blocks, lights are looked for. */
    static final double SEEN = 64;

    /**
     * Adds a one-off light at a point; at most 128 are kept at once.
     */
    public static void add(Vec3 at, int rgb, float radius, float intensity, int lifeTicks, Flicker flicker) {
        var mc = Minecraft.m_91087_();
        // Without a level there is no world time to age the light by.
        if (mc.f_91073_ == null || ADDED.size() >= 128) return;
        // Alpha is dropped, life is at least one tick and the flicker phase is random in 0..100.
        ADDED.add(new Added(at, rgb & 0xFFFFFF, radius, intensity, mc.f_91073_.m_46467_(),
                Math.max(1, lifeTicks), flicker, (float) Math.random() * 100f));
    }

    /**
     * The most lights handed to the shader this frame, by detail tier.
     */
    public static int cap() {
        return switch (EffectDetail.level()) {
            case FULL -> 32;
            case REDUCED -> 12;
            // No lights at all.
            case MINIMAL -> 0;
        };
    }

    /** Drops the hand-placed lights. */
    public static void forget() { ADDED.clear(); }

    /**
     * Collects this frame's lights; camera-relative. Lights outside the frustum are skipped.
     * @param cap the most lights to return; zero or less returns none
     */
    public static List<Light> gather(Minecraft mc, Vec3 camera, Frustum frustum, float partialTick, int cap) {
        FRAME.clear();
        used = 0;

        ClientLevel level = mc.f_91073_;
        // A cap of zero, as in MINIMAL detail, skips all gathering.
        if (level == null || cap <= 0) return FRAME;

        long now = level.m_46467_();
        // Placed Effekseer effects age on the system clock. Everything else ages on world time.
        long nanos = System.nanoTime();
        // World time drives the rhythms.
        double clock = (now + partialTick) / 20.0;

        // Ordinary spell effects, each lit for as long as its envelope allows.
        for (ClientEffects.Live live : ClientEffects.active(now)) {
            Sfx.Effect fx = live.effect();
            Glow glow = Glow.ofKind(fx.kind());
            if (glow == Glow.NONE) continue;

            float age = (now - live.born() + partialTick) / 20.0f;
            // The life is at least one tick, so it is never zero.
            float life = Math.max(1, fx.ticks()) / 20.0f;
            float env = envelope(glow, age, life, fx.standing() != 0);
            if (env <= 0.01f) continue;

            double x = fx.x(), y = fx.y(), z = fx.z();
            float reach = glow.radius;
            switch (fx.kind()) {
                case ARC -> {
                    // An arc is a strip, not a point: light it from its middle.
                    double yaw = Math.toRadians(fx.yaw()), pitch = Math.toRadians(fx.pitch());
                    double half = fx.radius() * 0.5;
                    x += Math.cos(yaw) * Math.cos(pitch) * half;
                    y += Math.sin(pitch) * half;
                    z += Math.sin(yaw) * Math.cos(pitch) * half;
                    // The reach always extends at least 2.5 blocks past either end of the strip.
                    reach = Math.max(glow.radius, (float) half + 2.5f);
                }
                // Reach grows with the effect's radius.
                case BURST, SHOCKWAVE -> reach = clamp(fx.radius() * 2.0f + 2.0f, 3.0f, 9.0f);
                // Lit a little above the flame's point.
                case FLAME -> { reach = clamp(fx.radius() * 2.5f + 2.5f, 3.0f, 7.0f); y += 0.4; }
                default -> { /* point emitters stay where the effect went off */ }
            }
            // Lit from 0.8 blocks above the effect's point.
            put(camera, frustum, x, y + 0.8, z, fx.colorARGB(), reach,
                    glow.intensity * Glow.elementFactor(Effek.nearestElement(fx.colorARGB())) * env,
                    Glow.flickerFor(glow, Effek.nearestElement(fx.colorARGB())),
                    fx.standing() != 0 ? fx.standing() : live.born() % 97L);
        }

        // Placed Effekseer effects.
        for (EffekLights.Play play : EffekLights.live()) {
            if (!play.placed) continue;
            String id = EffekLights.idOf(play);
            if (id.isEmpty()) continue;
            Effek.Entry entry = Effek.entry(id);
            if (entry == null) continue;
            Glow glow = Glow.ofEffect(id);
            if (glow == Glow.NONE) continue;
            // ink channels are 0..1 and are packed into 0xRRGGBB.
            int rgb = play.inked() ? (to255(play.ink[0]) << 16 | to255(play.ink[1]) << 8 | to255(play.ink[2])) : entry.colour();
            String element = elementOf(id, rgb);
            float age = play.seconds(nanos);
            // A looping entry gets life 0, which means no fade-out. Others fade over the last 2 of
            // 6 seconds unless their glow decays.
            float env = envelope(glow, age, entry.loop() ? 0.0f : 6.0f, entry.loop());
            if (env <= 0.01f) continue;
            float size = clamp(play.scale, 0.5f, 2.5f);
            // At size 1 the factor is 1.0, giving the glow's own radius. At size 2.5 it is 1.6.
            float reach = clamp(glow.radius * (0.6f + 0.4f * size), 2.5f, 8.0f);
            float strength = glow.intensity * Glow.elementFactor(element) * env;
            Flicker flicker = Glow.flickerFor(glow, element);
            if (id.startsWith("ultimate_column")) {
                // Bright foot ring plus a body above it.
                put(camera, frustum, play.x, play.y + 0.6, play.z, rgb, 7.0f, strength * 1.10f, flicker, play.handle);
                // The half offset keeps the two lights of one column from flickering in step.
                put(camera, frustum, play.x, play.y + 3.5, play.z, rgb, 8.0f, strength * 0.90f, flicker, play.handle + 0.5f);
            } else {
                put(camera, frustum, play.x, play.y + 0.8, play.z, rgb, reach, strength, flicker, play.handle);
            }
        }

        // Magic circles within sight of the camera.
        AABB near = new AABB(camera.f_82479_ - SEEN, camera.f_82480_ - SEEN, camera.f_82481_ - SEEN,
                camera.f_82479_ + SEEN, camera.f_82480_ + SEEN, camera.f_82481_ + SEEN);
        // The search box is a 128-block cube centred on the camera, matching SEEN.
        for (MagicCircleEntity circle : level.m_45976_(MagicCircleEntity.class, near)) {
            float fade = circle.getFade(partialTick);
            if (fade <= 0.01f) continue;
            int rgb = circle.getColorARGB();
            Vec3 at = circle.m_20318_(partialTick);
            float reach = clamp(2.5f + circle.getScale() * 0.6f, 3.0f, 8.0f);
            float strength = Glow.STEADY.intensity * 0.9f * fade
                    * Glow.elementFactor(Effek.nearestElement(rgb));
            put(camera, frustum, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, rgb, reach, strength,
                    Flicker.PULSE, circle.m_19879_());
        }

        // Hand-placed lights: full for the first third of their life, then fading out.
        ADDED.removeIf(a -> now - a.born() > a.life());
        // Expired lights were removed just above, so t runs from 0 to about 1.
        for (Added a : ADDED) {
            float t = (now - a.born() + partialTick) / a.life();
            // For example, at t = 0.665 the envelope is 0.5.
            float env = t < 0.33f ? 1.0f : Math.max(0.0f, 1.0f - (t - 0.33f) / 0.67f);
            // With reduced flashing, these lights also ease in over their first 0.25 s.
            if (Flashing.reduced()) env *= smooth((now - a.born() + partialTick) / 20.0f / 0.25f);
            put(camera, frustum, a.at().f_82479_, a.at().f_82480_, a.at().f_82481_, a.rgb(),
                    a.radius(), a.intensity() * env, a.flicker(), a.seed());
        }

        // With nothing gathered, merging and ranking are skipped.
        if (FRAME.isEmpty()) return FRAME;

        // Merging runs before the cap, so near-duplicates do not use up slots.
        merge();
        // Reduced flashing lowers the intensity ceiling.
        float most = Flashing.reduced() ? 2.0f : MOST_STRENGTH;
        for (Light l : FRAME) {
            // The ceiling applies before the flicker, so an ARC light can end at up to 1.3 times
            // the ceiling and a FIRE light at as little as 0.68 of it.
            l.intensity = Math.min(most, l.intensity) * flicker(l.flicker, clock, l.seed);
            // Lights very close to the camera are softened.
            double d = Math.sqrt(l.x * l.x + l.y * l.y + l.z * l.z);
            // Distance 0.5 or less halves the light and 2.5 or more leaves it whole.
            l.intensity *= 0.5f + 0.5f * smooth((float) (d - 0.5) / 2.0f);
            // Rank on brightness times reach, lowered with distance beyond half the radius.
            l.score = l.intensity * l.radius / (float) (1.0 + Math.max(0.0, d - l.radius * 0.5));
        }
        // Highest score first, so the trim below drops the weakest lights. For example, intensity
        // 2, radius 6 at distance 10 scores 12 / (1 + 7) = 1.5.
        FRAME.sort(Comparator.comparingDouble(l -> -l.score));
        while (FRAME.size() > cap) FRAME.remove(FRAME.size() - 1);

        // Only the survivors get an ambient lookup.
        for (Light l : FRAME) {
            // These block-light reads are done only for lights kept after the cap.
            l.ambient = ambientAt(mc, level, camera, l, partialTick);
        }
        return FRAME;
    }

    static float envelope(Glow glow, float age, float life, boolean standing) {
        float in = switch (glow) {
            // Flashes come on almost at once, slower when flashing is reduced.
            case FLASH, ARC -> smooth(age / (Flashing.reduced() ? 0.25f : 0.04f));
            // A steady light comes on over 0.3 seconds.
            case STEADY -> smooth(age / 0.3f);
            default -> smooth(age / 0.12f);
        };
        float out = 1.0f;
        // An exponential decay takes precedence over the life fade. Standing effects get neither
        // fade-out.
        if (glow.decay > 0 && !standing) {
            out = (float) Math.exp(-age / glow.decay);
            // Below 2% the light counts as gone, so callers skip it.
            if (out < 0.02f) return 0;
        } else if (life > 0 && !standing) {
            // The fade-out spans the last third of the life, but never less than 0.1 s. With a 3 s
            // life, light starts dropping at 2 s and is gone at 3 s.
            float left = (life - age) / Math.max(0.1f, life / 3.0f);
            out = smooth(left);
        }
        return in * out;
    }

    /**
     * Modulates a light's intensity from world time and its per-effect seed.
     */
    static float flicker(Flicker kind, double seconds, float seed) {
        return switch (kind) {
            case NONE -> 1.0f;
            // Bounded and slow.
            case PULSE -> 1.0f + 0.05f * (float) Math.sin(seconds * 2.1 + seed);
            case FIRE -> {
                // Three incommensurate frequencies, kept shallow.
                double f = 0.5 * Math.sin(seconds * 10.7 + seed)
                        + 0.3 * Math.sin(seconds * 23.3 + seed * 1.7)
                        + 0.2 * Math.sin(seconds * 4.9 + seed * 2.3);
                // The weights sum to 1, so f is in -1..1 and the factor stays within 0.68..1.0.
                yield 0.84f + 0.16f * (float) f;
            }
            case ARC -> {
                // With reduced flashing, a slow breath instead of random steps.
                if (Flashing.reduced()) {
                    // This is a 1.5 Hz sine ranging from 0.75 to 1.05.
                    yield 0.9f + 0.15f * (float) Math.sin(seconds * 1.5 * 2.0 * Math.PI + seed);
                }
                // Deterministic: a hashed random level for every 24 Hz step.
                long step = (long) Math.floor(seconds * 24.0) + (long) (seed * 131f);
                // The same step always hashes to the same level, so the flicker repeats exactly
                // for a given time and seed.
                long h = step * 0x9E3779B97F4A7C15L;
                h ^= h >>> 29;
                h *= 0xBF58476D1CE4E5B9L;
                h ^= h >>> 32;
                float u = (h & 0xFFFF) / 65535.0f;
                // u is 0..1, so the level steps between 0.35 and 1.30.
                yield 0.35f + 0.95f * u;
            }
        };
    }

    private static void put(Vec3 camera, Frustum frustum, double x, double y, double z, int argb,
                            float radius, float intensity, Flicker flicker, float seed) {
        // Near-invisible or tiny lights never take a pool slot.
        if (intensity <= 0.01f || radius <= 0.5f) return;

        // 0..1 channels; colour is stored normalised and brightness tracked separately.
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // For example, 0x804020 gives peak 0.502 and luma 0.295, so bright is about 0.81. The
        // stored colour becomes 1, 0.5, 0.25.
        float peak = Math.max(r, Math.max(g, b));
        float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        // Very dark colours give little or no light.
        float bright = smooth((Math.max(peak * 0.6f, luma) - 0.12f) / 0.25f);
        // Colours whose max of peak×0.6 and luma is 0.12 or below give bright 0 and are dropped.
        // Full brightness starts at 0.37.
        if (bright <= 0.01f || peak <= 0) return;

        // Positions are camera-relative from here on.
        double dx = x - camera.f_82479_, dy = y - camera.f_82480_, dz = z - camera.f_82481_;
        // Too far to reach anything within sight.
        if (dx * dx + dy * dy + dz * dz > (64.0 + radius) * (64.0 + radius)) return;

        // Off-screen lights are skipped.
        if (frustum != null && !frustum.m_113029_(new AABB(
                x - radius, y - radius, z - radius, x + radius, y + radius, z + radius))) {
            return;
        }

        // Reuse a pooled light when one is free, and grow the pool otherwise.
        Light l;
        if (used < POOL.size()) {
            l = POOL.get(used);
        } else {
            l = new Light();
            POOL.add(l);
        }
        used++;

        l.x = dx;
        l.y = dy;
        l.z = dz;
        l.r = r / peak;
        l.g = g / peak;
        l.b = b / peak;
        l.radius = radius;
        l.intensity = intensity * bright;
        l.flicker = flicker;
        l.seed = seed;
        FRAME.add(l);
    }

    /**
     * Folds lights within a block of each other into the brighter one, so the cap is spent on
     * lights standing in different places.
     */
    private static void merge() {
        // j walks down from the end, so removing FRAME[j] never shifts an index that is still to
        // be visited.
        for (int i = 0; i < FRAME.size(); i++) {
            Light a = FRAME.get(i);
            for (int j = FRAME.size() - 1; j > i; j--) {
                Light b = FRAME.get(j);
                double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
                if (dx * dx + dy * dy + dz * dz > 1.0) continue;

                float radius = Math.max(a.radius, b.radius);
                // The result is the brighter light plus 15% of the dimmer one, capped. For
                // example, 2.0 and 1.0 merge to 2.15.
                float strength = Math.min(MOST_STRENGTH, Math.max(a.intensity, b.intensity)
                        + 0.15f * Math.min(a.intensity, b.intensity));
                Light keep = b.intensity > a.intensity ? b : a;
                // The brighter light's position, colour, flicker and seed move into slot a, so a
                // may stand somewhere new for the rest of this inner loop.
                if (keep != a) copy(b, a);
                a.radius = radius;
                a.intensity = strength;
                // The dropped Light stays in POOL but is not handed out again until used is reset
                // by the next gather.
                FRAME.remove(j);
            }
        }
    }

    private static void copy(Light from, Light to) {
        to.x = from.x;
        to.y = from.y;
        to.z = from.z;
        to.r = from.r;
        to.g = from.g;
        to.b = from.b;
        to.radius = from.radius;
        to.intensity = from.intensity;
        to.flicker = from.flicker;
        to.seed = from.seed;
    }

    /**
     * The ambient light level at the emitter, 0..1, from the sky and block light there, the
     * sky's darkness and the player's gamma setting.
     */
    static float ambientAt(Minecraft mc, ClientLevel level, Vec3 camera, Light l, float partialTick) {
        BlockPos pos = BlockPos.m_274561_(
                camera.f_82479_ + l.x, camera.f_82480_ + l.y, camera.f_82481_ + l.z);
        // Inside a solid block, read the light from the block above.
        if (level.m_8055_(pos).m_60804_(level, pos)) pos = pos.m_7494_();

        // Light is read in the air block above when the emitter sits in a solid block, which would
        // otherwise read dark.
        int block = level.m_45517_(LightLayer.BLOCK, pos);
        int sky = level.m_45517_(LightLayer.SKY, pos);

        // Sky light is scaled by how dark the sky currently is.
        float skyDark = level.m_104805_(partialTick);
        // Even under the darkest sky, 5% of sky light still counts.
        float skyShare = skyDark * 0.95F + 0.05F;

        float skyTerm = LightTexture.m_234316_(level.m_6042_(), sky) * skyShare * (0.9278f * (skyDark + (1F - skyDark) * 0.35F) + 0.0722f);
        float blockTerm = LightTexture.m_234316_(level.m_6042_(), block);

        float value = Math.min(1.0f, skyTerm + blockTerm);

        // Gamma pulls the value towards 1 - (1 - value)^4.
        float gamma = ((Number) mc.f_91066_.m_231927_().m_231551_()).floatValue();
        // For example, value 0.5 lifts to 0.9375. Gamma 0 leaves it unchanged and gamma 1 takes it
        // fully.
        float lifted = 1f - (float) Math.pow(1f - value, 4.0);
        value += (lifted - value) * gamma;

        // A slight pull towards 0.75.
        value += (0.75f - value) * 0.04f;

        // The floor of 0.05 means a light is never treated as sitting in total darkness.
        return clamp(value, 0.05f, 1.0f);
    }

    /** Resolves the element name inside an authored effect id, then the colour as a fallback. */
    private static String elementOf(String id, int rgb) {
        // An id with no underscore, or an unknown suffix, falls back to the nearest element by
        // colour.
        int cut = id.lastIndexOf('_');
        if (cut >= 0) {
            // Locale.ROOT keeps the lower-casing the same under every default locale.
            String tail = id.substring(cut + 1).toLowerCase(Locale.ROOT);
            if (FigureVfx.ELEMENTS.contains(tail)) return tail;
        }
        return Effek.nearestElement(rgb);
    }

    /**
     * The result is clamped so out-of-range ink cannot spill into a neighbouring channel.
     */
    private static int to255(float v) { return Math.max(0, Math.min(255, Math.round(v * 255f))); }

    private static float smooth(float t) {
        t = Math.max(0, Math.min(1, t));
        // This is smoothstep: 0 at or below 0, 1 at or above 1, with flat ends.
        return t * t * (3 - 2 * t);
    }

    static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
}
