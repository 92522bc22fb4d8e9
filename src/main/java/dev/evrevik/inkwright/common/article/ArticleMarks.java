package dev.evrevik.inkwright.common.article;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;
import java.util.Map;

/**
 * The seal each article is filed and revoked by: a short figure of strokes per article, keyed by
 * the article's path.
 */
public final class ArticleMarks {

    private ArticleMarks() {}

    /** The strokes of each article's seal, by article path. */
    private static final Map<String, List<Stroke>> SEALS = Map.of(
            "ashbound", List.of(
                    Stroke.polyline(-0.7F, 0.62F, 0.0F, -0.76F, 0.7F, 0.62F, -0.7F, 0.62F),
                    Stroke.polyline(-0.88F, -0.02F, 0.88F, -0.02F)),
            "nightwright", List.of(
                    Stroke.polyline(-0.85F, -0.05F, 0.85F, -0.05F),
                    Stroke.arc(0.0F, -0.05F, 0.55F, 0.0F, 180.0F)),
            "unspent", List.of(
                    Stroke.polyline(-0.8F, 0.55F, 0.8F, 0.55F),
                    Stroke.polyline(0.0F, 0.55F, 0.0F, -0.4F),
                    Stroke.polyline(-0.42F, -0.02F, 0.0F, -0.4F, 0.42F, -0.02F)),
            "openhanded", List.of(
                    Stroke.arc(0.0F, 0.3F, 0.52F, 180.0F, 180.0F),
                    Stroke.polyline(-0.37F, -0.07F, -0.55F, -0.6F),
                    Stroke.polyline(0.37F, -0.07F, 0.55F, -0.6F),
                    Stroke.polyline(0.0F, -0.22F, 0.0F, -0.78F)));

    /** The seal for an article by path, or empty if no such article is known. */
    public static List<Stroke> seal(final String articlePath) {
        // The null check matters because a Map.of map throws on a null key, even in getOrDefault.
        return articlePath == null ? List.of() : SEALS.getOrDefault(articlePath, List.of());
    }

    /** Every seal, by article path. */
    public static Map<String, List<Stroke>> all() { return SEALS; }
}
