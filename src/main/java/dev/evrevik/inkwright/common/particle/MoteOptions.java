package dev.evrevik.inkwright.common.particle;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.evrevik.inkwright.common.registry.ModParticles;

import java.awt.Color;
import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Options for one mote: colour, scale, motion style, lifetime and sheet. The sheet picks the
 * particle type; a sheet outside the {@link #SHEETS} known ones falls back to {@link #SOFT}.
 *
 * <p>{@link #DARK_BELOW} and {@link #PALE} are the thresholds read by {@link #isDark} and
 * {@link #earthen}.
 */
public class MoteOptions implements ParticleOptions {

    public static final int DRIFT = 0, STILL = 1, GLIDE = 2, SPARK = 3, SINK = 4;
    public static final int SOFT = 0, SHARD = 1, GRAIN = 2, MARK = 3, SCRIPT = 4,
            BEAD = 5, FILING = 6, EMBER = 7, VEIL = 8;

    /**
     * Must equal the number of sheet constants. A new sheet needs this raised and a case added in
     * m_6012_.
     */
    private static final int SHEETS = 9;

    public static final Codec<MoteOptions> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("color").forGetter(m -> m.color),
            Codec.FLOAT.fieldOf("scale").forGetter(m -> m.scale),
            Codec.INT.fieldOf("style").forGetter(m -> m.style),
            Codec.INT.fieldOf("life").forGetter(m -> m.life),
            Codec.INT.fieldOf("sheet").forGetter(m -> m.sheet)
    ).apply(i, (c, s, y, l, e) -> new MoteOptions(c, s, y, l, e)));

    @SuppressWarnings("deprecation")
    public static final ParticleOptions.Deserializer<MoteOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Override
        public MoteOptions m_5739_(ParticleType<MoteOptions> type, StringReader reader) throws CommandSyntaxException {
            // Fields come in the same order m_5942_ prints them after the type key, each after one
            // space.
            reader.expect(' ');
            int color = reader.readInt();
            reader.expect(' ');
            float scale = reader.readFloat();
            reader.expect(' ');
            int style = reader.readInt();
            reader.expect(' ');
            int life = reader.readInt();
            reader.expect(' ');
            int sheet = reader.readInt();
            return new MoteOptions(color, scale, style, life, sheet);
        }

        @Override
        public MoteOptions m_6507_(ParticleType<MoteOptions> type, FriendlyByteBuf buf) {
            // Arguments evaluate left to right, matching the write order in m_7711_.
            return new MoteOptions(buf.readInt(), buf.readFloat(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }
    };

    private final int color;
    private final float scale;
    private final int style;
    private final int life;
    private final int sheet;

    public static final int DARK_BELOW = 96;

    public MoteOptions(int colorARGB, float scale, int style, int lifetime, int sheet) {
        this.color = colorARGB;
        this.scale = scale;
        this.style = style;
        this.life = lifetime;
        // Any sheet outside 0–8 becomes SOFT, so a built mote always holds a known sheet.
        this.sheet = sheet < 0 || sheet >= SHEETS ? SOFT : sheet;
    }

    /** A {@link #SOFT} mote with style {@link #DRIFT} and life 0. */
    public MoteOptions(int colorARGB, float scale) {
        this(colorARGB, scale, DRIFT, 0, SOFT);
    }

    /** All three channels below {@link #DARK_BELOW}. */
    public static boolean isDark(int col) {
        // Alpha is ignored. 0xFF5F5F5F (95 per channel) is dark; 0xFF606060 (96) is not.
        return ((col >> 16) & 0xff) < DARK_BELOW
                && ((col >> 8) & 0xff) < DARK_BELOW
                && (col & 0xff) < DARK_BELOW;
    }

    public static final float PALE = 0.80f;

    /** Every channel below {@link #DARK_BELOW} as a fraction of 255; the float form of {@link #isDark(int)}. */
    public static boolean isDark(float r, float g, float b) {
        // 96 / 255 ≈ 0.376, the same cut as the int form.
        float t = DARK_BELOW / 255f;
        return r < t && g < t && b < t;
    }

    /** Whether this colour's own channels hold it below {@link #DARK_BELOW}. */
    public boolean dark() {
        return isDark(color);
    }

    /** Luminance with BT.709 weights, from 0 to 1. */
    public static float luma(int colorARGB) {
        float r = ((colorARGB >> 16) & 0xFF) / 255f;
        float g = ((colorARGB >> 8) & 0xFF) / 255f;
        float b = (colorARGB & 0xFF) / 255f;
        // Pure green 0xFF00FF00 gives 0.7152; white gives 1.
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

    /**
     * Whether this colour reads as earth: not brighter than {@link #PALE}, and either nearly grey
     * or a brown hue that is muted or dark.
     */
    public static boolean earthen(int colorARGB) {
        float[] hsb = Color.RGBtoHSB((colorARGB >> 16) & 0xff, (colorARGB >> 8) & 0xff,
                colorARGB & 0xff, null);
        float h = hsb[0] * 360f, s = hsb[1], b = hsb[2];
        // HSB brightness is the largest channel over 255, so any channel of 204 or more fails.
        if (b >= PALE) return false;       // too bright
        if (s < 0.18f) return true;        // nearly grey
        // The hue band runs from 10° to 60°, inclusive at both ends.
        boolean brown = h >= 10f && h <= 60f;
        return brown && (s < 0.65f || b < 0.52f);
    }

    /**
     * Whether this mote reads as matter. {@link #VEIL}, {@link #BEAD} and {@link #GRAIN} always do,
     * {@link #MARK} never does, {@link #EMBER} only when dark, and every other sheet when its colour
     * is dark or {@link #earthen}.
     */
    public boolean matter() {
        return switch (sheet) {
            default -> isDark(color) || earthen(color);
            case EMBER -> isDark(color);
            case MARK -> false;
            case VEIL, BEAD, GRAIN -> true;
        };
    }

    /** A {@link #MARK}, or any mote that reads as matter. */
    public boolean covers() {
        return sheet == MARK || matter();
    }

    /** Alpha as carried in the high byte, or opaque when none was packed in. */
    public float opacity() {
        // A zero alpha byte counts as opaque, so plain 0xRRGGBB colours draw fully opaque and full
        // transparency cannot be expressed. 0x80 gives about 0.502.
        int a = (color >>> 24) & 0xFF;
        return a == 0 ? 1f : a / 255f;
    }

    public int color() { return color; }
    public float red() { return ((color >> 16) & 0xFF) / 255f; }
    public float green() { return ((color >> 8) & 0xFF) / 255f; }
    public float blue() { return (color & 0xFF) / 255f; }
    public float scale() { return scale; }
    public int style() { return style; }
    public int life() { return life; }
    public int sheet() { return sheet; }

    @Override
    public ParticleType<?> m_6012_() {
        return switch (sheet) {
            case SHARD -> ModParticles.SHARD.get();
            case GRAIN -> ModParticles.GRAIN.get();
            case MARK -> ModParticles.MARK.get();
            case SCRIPT -> ModParticles.SCRIPT.get();
            case BEAD -> ModParticles.BEAD.get();
            case FILING -> ModParticles.FILING.get();
            case EMBER -> ModParticles.EMBER.get();
            case VEIL -> ModParticles.VEIL.get();
            default -> ModParticles.MOTE.get();
        };
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        // The order int, float, then three values must match m_6507_.
        buf.writeInt(color);
        buf.writeFloat(scale);
        buf.m_130130_(style);
        buf.m_130130_(life);
        buf.m_130130_(sheet);
    }

    @Override
    public String m_5942_() {
        // Locale.ROOT keeps '.' as the decimal mark so the text parses back. The scale keeps only
        // two decimals.
        return String.format(Locale.ROOT, "%s %d %.2f %d %d %d",
                ForgeRegistries.PARTICLE_TYPES.getKey(m_6012_()), color, scale, style, life, sheet);
    }
}
