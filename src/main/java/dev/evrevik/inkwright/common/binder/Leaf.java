package dev.evrevik.inkwright.common.binder;

import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.spell.Amplifier;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Proviso;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A leaf: one drawn figure stored in a page of the binder, with its strokes, amplifiers, provisos,
 * author and the accuracy it was laid with.
 *
 * <p>{@link #accuracy()} is frozen at the moment of the lay. The stored accuracy then falls with age
 * ({@link #fade}) and wetness; once it drops below the figure's floor, or the leaf is marked blotted,
 * the leaf is blotted.
 */
public record Leaf(
        UUID id,
        ResourceLocation figure,
        List<Stroke> strokes,
        List<Amplifier> amplifiers,
        List<Proviso> provisos,
        UUID author,
        String authorName,
        float accuracy,
        long laidAt,
        boolean steadied,
        float wet,
        boolean blotted) {

    /**
     * These keys are the saved format. Renaming one makes existing leaves load without that field.
     */
    private static final String TAG_ID = "Id";
    private static final String TAG_FIGURE = "Figure";
    private static final String TAG_STROKES = "Strokes";
    private static final String TAG_AMPLIFIERS = "Amplifiers";
    private static final String TAG_PROVISOS = "Provisos";
    private static final String TAG_AUTHOR = "Author";
    private static final String TAG_AUTHOR_NAME = "AuthorName";
    private static final String TAG_ACCURACY = "Accuracy";
    private static final String TAG_LAID_AT = "LaidAt";
    private static final String TAG_STEADIED = "Steadied";
    private static final String TAG_WET = "Wet";
    private static final String TAG_BLOTTED = "Blotted";

    /** Stroke coordinates are stored as signed 16-bit fixed point with this many steps per unit. */
    static final float QUANTUM = 8192.0F;

    /** Ticks in one day. */
    static final long DAY_TICKS = 24000L;

    /**
     * Every leaf, including those from withWet, asBlotted and load, passes through here. The lists
     * become unmodifiable copies, accuracy is clamped to 0..1, wet cannot go negative and a null
     * name becomes "".
     */
    public Leaf {
        strokes = List.copyOf(strokes);
        amplifiers = List.copyOf(amplifiers);
        provisos = List.copyOf(provisos);
        accuracy = Mth.m_14036_(accuracy, 0F, 1F);
        wet = Math.max(0F, wet);
        authorName = authorName == null ? "" : authorName;
    }

    /** The figure as a spell, or {@code null} if no spell has that id. */
    @Nullable
    public Spell spell() { return ModSpells.byId(figure); }

    /** Loss of accuracy with age: zero for the first three days, then 0.06 per day. */
    public float fade(long now) {
        // Worked example: laid at 0, now 120000 (five days) gives past 48000, which is two days
        // and a fade of 0.12.
        long past = now - laidAt - 3 * DAY_TICKS;
        if (past <= 0) return 0F;
        // Float division makes the fade grow within a day. It has no cap here; storedAccuracy
        // stops at zero.
        return 0.06F * (past / (float) DAY_TICKS);
    }

    /** The accuracy left now: the laid accuracy less fading and wetness, never below zero. */
    public float storedAccuracy(long now) { return Math.max(0F, accuracy - fade(now) - wet); }

    /** The accuracy floor for this leaf's spell, by its sigil's stroke count. */
    public float floor() {
        Spell spell = spell();
        // An unknown figure gets a floor of 1.1, above any clamped accuracy, so the leaf is always
        // blotted.
        return spell == null ? UNRESOLVABLE_FLOOR : Recognition.floorFor(spell.sigil().size());
    }

    /** Blotted when marked so, or when the stored accuracy has fallen below the floor. */
    public boolean isBlotted(long now) { return blotted || storedAccuracy(now) < floor(); }

    /** How much of the span between the floor and the laid accuracy is left, from one down to zero. */
    public float freshness(long now) {
        if (isBlotted(now)) return 0F;
        float span = accuracy - floor();
        // A laid accuracy at or barely above the floor would divide by nearly zero, so such a leaf
        // reads as fully fresh until it blots.
        if (span <= 1.0e-4F) return 1F;
        // Worked example: accuracy 0.9, floor 0.6 and stored 0.75 give (0.75 - 0.6) / 0.3 = 0.5.
        return Mth.m_14036_((storedAccuracy(now) - floor()) / span, 0F, 1F);
    }

    /** The same leaf with its wetness set to {@code soaked}. */
    public Leaf withWet(float soaked) {
        return new Leaf(id, figure, strokes, amplifiers, provisos, author, authorName,
                accuracy, laidAt, steadied, soaked, blotted);
    }

    /** The same leaf, marked blotted. */
    public Leaf asBlotted() {
        return new Leaf(id, figure, strokes, amplifiers, provisos, author, authorName,
                accuracy, laidAt, steadied, wet, true);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(TAG_ID, id);
        tag.m_128359_(TAG_FIGURE, figure.toString());
        tag.m_128382_(TAG_STROKES, pack(strokes));
        ListTag amps = new ListTag();
        for (Amplifier amplifier : amplifiers) amps.add(StringTag.m_129297_(amplifier.name()));
        tag.m_128365_(TAG_AMPLIFIERS, amps);
        ListTag provs = new ListTag();
        for (Proviso proviso : provisos) provs.add(StringTag.m_129297_(proviso.name()));
        tag.m_128365_(TAG_PROVISOS, provs);
        tag.m_128362_(TAG_AUTHOR, author);
        tag.m_128359_(TAG_AUTHOR_NAME, authorName);
        tag.m_128350_(TAG_ACCURACY, accuracy);
        tag.m_128356_(TAG_LAID_AT, laidAt);
        tag.m_128379_(TAG_STEADIED, steadied);
        // Wet and blotted are written only when set. load reads a missing key as 0 or false.
        if (wet > 0F) tag.m_128350_(TAG_WET, wet);
        if (blotted) tag.m_128379_(TAG_BLOTTED, true);
        return tag;
    }

    /** Null for a tag that isn't a leaf at all. */
    @Nullable
    public static Leaf load(@Nullable CompoundTag tag) {
        // A leaf needs an id and a string-typed figure (tag type 8); anything else yields null.
        if (tag == null || !tag.m_128403_(TAG_ID) || !tag.m_128425_(TAG_FIGURE, 8)) return null;
        ResourceLocation figure = ResourceLocation.m_135820_(tag.m_128461_(TAG_FIGURE));
        // A figure string that does not parse yields no leaf.
        if (figure == null) return null;
        List<Amplifier> amps = new ArrayList<>();
        ListTag ampTag = tag.m_128437_(TAG_AMPLIFIERS, 8);
        // Unknown amplifier names are dropped. Order and duplicates are kept.
        for (int i = 0; i < ampTag.size(); i++) for (Amplifier amplifier : Amplifier.values())
            if (amplifier.name().equals(ampTag.m_128778_(i))) amps.add(amplifier);
        List<Proviso> provs = new ArrayList<>();
        ListTag provTag = tag.m_128437_(TAG_PROVISOS, 8);
        for (int i = 0; i < provTag.size(); i++) for (Proviso proviso : Proviso.values())
            if (proviso.name().equals(provTag.m_128778_(i))) provs.add(proviso);
        // A leaf saved without an author still loads.
        UUID author = tag.m_128403_(TAG_AUTHOR) ? tag.m_128342_(TAG_AUTHOR) : new UUID(0L, 0L);
        return new Leaf(tag.m_128342_(TAG_ID), figure, unpack(tag.m_128463_(TAG_STROKES)), amps, provs,
                author, tag.m_128461_(TAG_AUTHOR_NAME), tag.m_128457_(TAG_ACCURACY), tag.m_128454_(TAG_LAID_AT),
                tag.m_128471_(TAG_STEADIED), tag.m_128457_(TAG_WET), tag.m_128471_(TAG_BLOTTED));
    }

    // --- strokes, packed -------------------------------------------------------------------------

    /**
     * Packed layout: {@code [count]}, then per stroke a fixed {@link #SAMPLES} points of {@code (x, y)}
     * as signed 16-bit big-endian values. Strokes of another length are resampled to {@link #SAMPLES}
     * points; the stroke count is capped so the blob stays within {@link #BUDGET} bytes.
     */
    static final int SAMPLES = 20;

    /** Byte budget for the packed strokes. */
    static final int BUDGET = 6143;
    /** Bytes per packed stroke: two shorts per point. */
    static final int STROKE_BYTES = 4 * SAMPLES;

    static byte[] pack(List<Stroke> strokes) {
        // The count is capped at 255 to fit one byte and at 6143 / 80 = 76 by the budget, so the
        // blob is at most 1 + 76 * 80 = 6081 bytes. Any further strokes are dropped.
        int count = Math.min(Math.min(strokes.size(), 255), BUDGET / STROKE_BYTES);
        byte[] out = new byte[1 + count * STROKE_BYTES];
        out[0] = (byte) count;
        int at = 1;
        for (int s = 0; s < count; s++) {
            Stroke stroke = strokes.get(s);
            // Strokes already at SAMPLES points are packed as they are.
            Stroke even = stroke.size() == SAMPLES ? stroke : stroke.resample(SAMPLES);
            for (int p = 0; p < SAMPLES; p++) {
                // If a resampled stroke has fewer than SAMPLES points, its last point is repeated.
                at = putShort(out, at, quantise(even.x(Math.min(p, even.size() - 1))));
                at = putShort(out, at, quantise(even.y(Math.min(p, even.size() - 1))));
            }
        }
        return out;
    }

    static List<Stroke> unpack(byte[] bytes) {
        List<Stroke> strokes = new ArrayList<>();
        // A null or empty blob gives no strokes.
        if (bytes == null || bytes.length < 1) return strokes;
        int count = bytes[0] & 0xFF, at = 1;
        // A blob shorter than its count claims yields only the whole strokes it holds and never
        // reads past the end.
        for (int s = 0; s < count && at + STROKE_BYTES <= bytes.length; s++) {
            float[] xy = new float[2 * SAMPLES];
            for (int p = 0; p < 2 * SAMPLES; p++) {
                // Big-endian, and the cast restores the sign: bytes 0xE0 0x00 become -8192, which
                // is -1.0.
                xy[p] = dequantise(((short) ((bytes[at] & 0xFF) << 8 | (bytes[at + 1] & 0xFF))));
                at += 2;
            }
            // The points arrive interleaved as x, y.
            strokes.add(Stroke.polyline(xy));
        }
        return strokes;
    }

    /**
     * The range is about ±4.0 (32767 / 8192). Values beyond it are clamped rather than wrapped.
     */
    private static short quantise(float v) { return (short) Mth.m_14045_(Math.round(v * QUANTUM), Short.MIN_VALUE, Short.MAX_VALUE); }
    private static float dequantise(short q) { return q / QUANTUM; }
    /**
     * High byte first, matching unpack.
     */
    private static int putShort(byte[] out, int at, short v) { out[at] = (byte) (v >> 8); out[at + 1] = (byte) v; return at + 2; }

    /**
     * Floor used when the figure names no known spell: above any possible accuracy, so such a leaf is
     * always {@link #isBlotted blotted}.
     */
    private static final float UNRESOLVABLE_FLOOR = 1.1F;
}
