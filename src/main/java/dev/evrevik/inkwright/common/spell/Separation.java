package dev.evrevik.inkwright.common.spell;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.StrokeMatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Every figure has to be distinguishable from every other, or the matcher
 * cannot tell which spell was drawn.
 *
 * <p>This checks it against the matcher directly: for every two figures it
 * scores each against the other's guide, and refuses to start when a pair
 * scores too close.</p>
 */
public final class Separation {

    private static final Logger LOGGER = LogUtils.getLogger();

    private Separation() {}

    /**
     * Cross-match accuracy at or above which two figures with the same
     * number of strokes count as confusable.
     */
    private static final float TOO_ALIKE = 0.55F;

    /**
     * fatal marks a confusable pair. A shared cell is reported but does not stop startup.
     */
    public record Clash(Spell a, Spell b, float score, String kind, boolean fatal) {
        @Override
        public String toString() {
            // %.2f follows the default locale.
            return String.format("%s and %s: %s (%.2f)", a.id().m_135815_(), b.id().m_135815_(), kind, score);
        }
    }

    /**
     * Run the separation audit, unless a stamp in the config directory
     * shows that the same figures and matcher passed it before.
     *
     * <p>{@link #fingerprint} covers the classes which decide the verdict as
     * well as the figures, so changing either runs the audit again.</p>
     */
    public static void enforce() {
        // A null fingerprint means the audit always runs and no stamp is written.
        String print = fingerprint();

        Path stamp = FMLPaths.CONFIGDIR.get().resolve("inkwright-separation.passed");

        try {
            // trim lets a stamp that gained a trailing newline still match.
            if (print != null
                    && Files.isRegularFile(stamp)
                    && print.equals(Files.readString(stamp).trim())) {
                LOGGER.info("Inkwright: {} figures, the same book and matcher that passed the "
                        + "separation audit before; not audited again ({}).",
                        ModSpells.all().size(), stamp.getFileName());

                LOGGER.info("Inkwright: {} of {} figures carry behaviour of their own.",
                        SpellEffects.count(), ModSpells.all().size());
                return;
            }
        } catch (java.io.IOException | RuntimeException ignored) {
            // An unreadable stamp counts as no stamp: audit again.
        }

        auditAndReport();

        // Stamped only after passing: a failed audit throws before this.
        if (print != null) {
            try {
                // This overwrites any earlier stamp with the current fingerprint.
                Files.writeString(stamp, print);
            } catch (java.io.IOException | RuntimeException unwritable) {
                // Not fatal: without a stamp the audit simply runs again next launch.
                LOGGER.info("Inkwright: the separation audit's stamp could not be written: {}", unwritable.toString());
            }
        }
    }

    /**
     * Log every clash, then refuse to start if any pair is confusable.
     *
     * <p>This reports <i>before</i> it refuses, so the log says which pair
     * and by how much.</p>
     */
    private static void auditAndReport() {
        java.util.List<Clash> clashes = new java.util.ArrayList<>();
        java.util.List<Clash> fatal = new java.util.ArrayList<>();
        for (Clash clash : audit()) {
            (clash.fatal() ? fatal : clashes).add(clash);
        }

        for (Clash clash : clashes) {
            LOGGER.info("Inkwright: sharing a cell: {}", clash);
        }
        for (Clash clash : fatal) {
            LOGGER.error("Inkwright: two figures are too alike to draw: {}", clash);
        }
        if (!fatal.isEmpty()) {
            throw new IllegalStateException("Inkwright: " + fatal.size()
                    + " pair(s) of figures cannot be told apart by the matcher, so neither would ever cast. "
                    + "Give one of each pair another stroke, or redraw it. " + fatal);
        }

        LOGGER.info("Inkwright: {} figures, {} sharing a cell, none confusable.",
                ModSpells.all().size(), clashes.size());

        int bespoke = SpellEffects.count();
        LOGGER.info("Inkwright: {} of {} figures carry behaviour of their own.",
                bespoke, ModSpells.all().size());
    }

    /**
     * A digest of everything the audit's verdict follows from: the figures,
     * the threshold, and the class files of the matcher, {@link Recognition},
     * {@link Stroke} and this class.
     *
     * @return the digest as hex, or null if anything could not be read, in
     *         which case the audit runs again
     */
    static String fingerprint() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            // Sorted by id so the digest does not depend on registration order.
            java.util.List<Spell> spells = new java.util.ArrayList<>(ModSpells.all().values());
            // Sorted by the full id string, namespace included.
            spells.sort((x, y) -> x.id().toString().compareTo(y.id().toString()));

            // One reused 8-byte buffer holds a point as two floats. clear resets the position, so
            // each update gets only the current point.
            java.nio.ByteBuffer point = java.nio.ByteBuffer.allocate(8);
            for (Spell spell : spells) {
                // The '|' separators keep one field's text from running into the next.
                md.update((spell.id() + "|" + spell.bearing() + "|" + spell.verb() + "|")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                for (Stroke stroke : spell.sigil()) {
                    for (int i = 0; i < stroke.size(); i++) {
                        point.clear();
                        point.putFloat(stroke.x(i)).putFloat(stroke.y(i));
                        md.update(point.array());
                    }

                    // This marks the end of each stroke, so splitting the same points into strokes
                    // differently changes the digest.
                    md.update((byte) ';');
                }
            }

            // Changing TOO_ALIKE changes the digest and forces a new audit.
            md.update(Float.toString(TOO_ALIKE).getBytes(java.nio.charset.StandardCharsets.UTF_8));

            // The classes that decide the verdict, so a changed matcher is audited again.
            for (Class<?> part : java.util.List.of(Separation.class,
                    Recognition.class, StrokeMatcher.class, Stroke.class)) {
                // A simple name resolves beside each class's own package. If a class file cannot
                // be found as a resource, the fingerprint is null and the audit runs on every
                // launch.
                try (java.io.InputStream in = part.getResourceAsStream(part.getSimpleName() + ".class")) {
                    if (in == null) return null;

                    md.update(in.readAllBytes());
                }
            }

            return java.util.HexFormat.of().formatHex(md.digest());
        } catch (Exception unreadable) {
            // This also covers SHA-256 being unavailable.
            return null;
        }
    }

    /**
     * Every pair of figures that clashes: pairs with the same bearing and
     * verb share a cell (not fatal), and pairs with the same number of
     * strokes whose cross-match, taken in the worse direction, reaches
     * {@link #TOO_ALIKE} are confusable (fatal).
     */
    public static java.util.List<Clash> audit() {
        // Each unordered pair is visited once: n figures make n(n-1)/2 pairs, which is 45 for 10.
        java.util.List<Spell> spells = new java.util.ArrayList<>(ModSpells.all().values());

        java.util.List<Clash> clashes = new java.util.ArrayList<>();

        for (int i = 0; i < spells.size(); i++) {
            for (int j = i + 1; j < spells.size(); j++) {
                Spell a = spells.get(i);
                Spell b = spells.get(j);

                if (a.bearing() == b.bearing() && a.verb() == b.verb()) {
                    clashes.add(new Clash(a, b, 1.0F, "the same bearing and verb", false));
                    // Pairs in the same cell are never scored, so they cannot also be reported as
                    // confusable.
                    continue;
                }

                java.util.List<Stroke> sigilA = a.sigil();
                java.util.List<Stroke> sigilB = b.sigil();

                // Only figures with the same number of strokes are scored
                // against each other.
                if (sigilA.size() != sigilB.size()) continue;

                // Scoring is taken in both directions and the higher kept. For example, 0.40 one
                // way and 0.60 the other gives 0.60, which is fatal at the 0.55 threshold.
                float score = Math.max(cross(sigilA, sigilB), cross(sigilB, sigilA));

                if (score >= TOO_ALIKE) {
                    clashes.add(new Clash(a, b, score, "nearly the same figure", true));
                }
            }
        }

        return clashes;
    }

    private static float cross(java.util.List<Stroke> drawn, java.util.List<Stroke> guide) {
        StrokeMatcher.Score score = Recognition.scoreAgainst(drawn, guide);

        // A missing score counts as 0, so such a pair is never confusable.
        return score == null ? 0.0F : score.accuracy();
    }

    /**
     * The {@code limit} most alike pairs across the whole book, most alike
     * first, among figures with the same number of strokes.
     */
    public static java.util.List<Clash> closest(int limit) {
        java.util.List<Spell> spells = new java.util.ArrayList<>(ModSpells.all().values());

        java.util.List<Clash> pairs = new java.util.ArrayList<>();
        for (int i = 0; i < spells.size(); i++) {
            for (int j = i + 1; j < spells.size(); j++) {
                Spell a = spells.get(i);
                Spell b = spells.get(j);

                // Same skip as the audit.
                if (a.sigil().size() != b.sigil().size()) continue;

                float score = Math.max(cross(a.sigil(), b.sigil()), cross(b.sigil(), a.sigil()));
                // Unlike the audit, pairs in the same cell are scored here too, and every pair is
                // kept whatever its score.
                pairs.add(new Clash(a, b, score, "nearest", false));
            }
        }

        pairs.sort((x, y) -> Float.compare(y.score(), x.score()));
        // This returns a view of the sorted list. A negative limit makes subList throw.
        return pairs.subList(0, Math.min(limit, pairs.size()));
    }
}
