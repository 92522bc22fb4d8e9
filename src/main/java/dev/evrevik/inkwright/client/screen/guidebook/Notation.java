/*
 * Builds the guidebook's tabs once and hands the same list to every caller of contents(). build()
 * asks one method per tab for its entries, in a fixed order; most entries are prose made by
 * plain() from a translation-key path. Spell, amplifier, proviso and article entries also carry
 * strokes from their own sources and a caption giving the stroke count. Those entries, along with
 * the school and law entries, come from the values of their enums or, for spells, from
 * ModSpells.all(), so their number follows those sources and not this class.
 */
package dev.evrevik.inkwright.client.screen.guidebook;

import dev.evrevik.inkwright.common.article.Article;
import dev.evrevik.inkwright.common.article.ArticleMarks;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.spell.Amplifier;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Proviso;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.work.Law;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The notation — the reference book's contents: its tabs and the entries under each.
 * Spells, schools, amplifiers, provisos, articles and laws are read from their own registries
 * and enums, so every one of them gets an entry; a spell's sigil is drawn from {@link ModSpells}.
 */
public final class Notation {

    /**
     * Null until the first contents() call, then holds the built list for the rest of the run, so
     * entries reflect the registries and enums as they stood at that first call.
     */
    private static List<Category> contents;

    private Notation() {}

    /**
     * Every tab of the book, built on first use.
     */
    public static List<Category> contents() {
        // Building reads ModSpells and the enums, so it waits until the book is first opened
        // rather than running at class load.
        if (contents == null) {
            contents = build();
        }
        return contents;
    }

    private static List<Category> build() {
        List<Category> tabs = new ArrayList<>();
        // The order of these adds is the order of the tabs; materials comes before works here even
        // though the methods are declared the other way round.
        tabs.add(new Category(head("initiation"), initiation()));
        tabs.add(new Category(head("weft"), weft()));
        tabs.add(new Category(head("casting"), casting()));
        tabs.add(new Category(head("spells"), spells()));
        tabs.add(new Category(head("forms"), forms()));
        tabs.add(new Category(head("schools"), schools()));
        tabs.add(new Category(head("provisos"), provisos()));
        tabs.add(new Category(head("articles"), articles()));
        tabs.add(new Category(head("body"), body()));
        tabs.add(new Category(head("aura"), aura()));
        tabs.add(new Category(head("materials"), materials()));
        tabs.add(new Category(head("works"), works()));
        tabs.add(new Category(head("conjuring"), conjuring()));
        tabs.add(new Category(head("equation"), equation()));
        // The tab list is unmodifiable, and each Category copies its entries too, so the cached
        // contents cannot be altered by a caller.
        return List.copyOf(tabs);
    }

    // ─── the tabs ────────────────────────────────────────────────────────────────────────────

    private static List<Entry> initiation() {
        // Each plain entry's path names both its title key and its body key, as plain() shows.
        return List.of(
                plain("initiation.what"), plain("initiation.mat"), plain("initiation.sitting"), plain("initiation.archive"));
    }

    private static List<Entry> weft() {
        // Six prose entries, shown in this order.
        return List.of(
                plain("weft.current"),
                plain("weft.instrument"),
                plain("weft.capacity"),
                plain("weft.balance"),
                plain("weft.fallow"),
                plain("weft.recoil"));
    }

    private static List<Entry> casting() {
        return List.of(
                plain("casting.surface"),
                plain("casting.recognition"),
                plain("casting.accuracy"),
                plain("casting.failure"),
                plain("casting.ceremony"),
                plain("casting.binder"));
    }

    /** Every registered spell, drawn with its sigil. */
    private static List<Entry> spells() {
        // The explanatory prose entry comes first, ahead of every spell.
        List<Entry> entries = new ArrayList<>();
        entries.add(plain("spells.learning"));
        // Spells appear in whatever order the values of the map from ModSpells.all() iterate; the
        // caption takes the sigil's size, so a three-stroke sigil is captioned with 3.
        for (Spell spell : ModSpells.all().values()) {
            entries.add(Entry.drawn(
                    Component.m_237115_(spell.translationKey()),
                    spell.sigil(),
                    strokeCount(spell.sigil().size()),
                    List.of(Component.m_237115_("guide.inkwright.spell." + spell.id().m_135815_()))));
        }
        return List.copyOf(entries);
    }

    /** The forms tab; it has no entries. */
    private static List<Entry> forms() {
        // The tab still exists with a heading but shows nothing under it.
        return List.of();
    }

    private static List<Entry> schools() {
        List<Entry> entries = new ArrayList<>();
        entries.add(plain("schools.four"));
        entries.add(plain("schools.amplifiers"));
        // Names are lowercased with Locale.ROOT so the key is the same under any default locale; a
        // constant EXAMPLE gives "guide.inkwright.school.example".
        for (School school : School.values()) {
            entries.add(Entry.of(
                    Component.m_237115_(school.translationKey()),
                    Component.m_237115_("guide.inkwright.school." + school.name().toLowerCase(Locale.ROOT))));
        }
        // Each amplifier's body is two lines: a gold line naming its owner through the owner's
        // translation key, then its own description keyed by its lowercased name.
        for (Amplifier amplifier : Amplifier.values()) {
            entries.add(Entry.drawn(
                    Component.m_237115_(amplifier.translationKey()),
                    amplifier.mark(),
                    strokeCount(amplifier.mark().size()),
                    List.of(
                            Component.m_237110_(
                                            "guide.inkwright.amplifier.owner",
                                            Component.m_237115_(amplifier.owner().translationKey()))
                                    .m_130940_(ChatFormatting.GOLD),
                            Component.m_237115_("guide.inkwright.amplifier."
                                    + amplifier.name().toLowerCase(Locale.ROOT)))));
        }
        return List.copyOf(entries);
    }

    private static List<Entry> provisos() {
        List<Entry> entries = new ArrayList<>();
        entries.add(plain("provisos.what"));
        for (Proviso proviso : Proviso.values()) {
            // A proviso whose mark has no strokes gets no entry at all, so this tab lists only the
            // drawn provisos after the opening prose.
            if (proviso.mark().isEmpty()) {
                continue;
            }
            entries.add(Entry.drawn(
                    Component.m_237115_(proviso.translationKey()),
                    proviso.mark(),
                    strokeCount(proviso.mark().size()),
                    List.of(Component.m_237115_(
                            "guide.inkwright.proviso." + proviso.name().toLowerCase(Locale.ROOT)))));
        }
        return List.copyOf(entries);
    }

    /** Every article, drawn with its seal. */
    private static List<Entry> articles() {
        List<Entry> entries = new ArrayList<>();
        entries.add(plain("articles.what"));
        entries.add(plain("articles.filing"));
        entries.add(plain("articles.revocation"));
        for (Article article : Article.values()) {
            // The seal is looked up by the article's path, and the same path forms the description
            // key below, so both must agree with the article's path.
            List<Stroke> seal = ArticleMarks.seal(article.path());
            entries.add(Entry.drawn(
                    Component.m_237115_(article.translationKey()),
                    seal,
                    strokeCount(seal.size()),
                    List.of(Component.m_237115_("guide.inkwright.article." + article.path()))));
        }
        return List.copyOf(entries);
    }

    private static List<Entry> body() {
        return List.of(plain("body.crests"), plain("body.carving"), plain("body.cost"));
    }

    /**
     * The percentages and numbers are passed as arguments to the translated text, so the language
     * files decide where they appear.
     */
    private static List<Entry> aura() {
        return List.of(
                plain("aura.what"),
                Entry.of(
                        Component.m_237115_("guide.inkwright.aura.rungs.title"),
                        Component.m_237110_(
                                "guide.inkwright.aura.rungs",
                                percent(0.35f),
                                percent(0.55f),
                                percent(0.75f),
                                percent(0.9f),
                                percent(0.92f),
                                percent(0.94f),
                                percent(0.96f))),
                Entry.of(
                        Component.m_237115_("guide.inkwright.aura.key.title"),
                        Component.m_237110_(
                                "guide.inkwright.aura.key",
                                percent(0.9f),
                                percent(0.55f),
                                percent(0.75f))),
                plain("aura.kinds"),
                Entry.of(
                        Component.m_237115_("guide.inkwright.aura.summit.title"),
                        Component.m_237110_(
                                "guide.inkwright.aura.summit",
                                Math.round(AuraSelf.senseReachOf(0.92f)),
                                5,
                                3,
                                20)));
    }

    /** A control fraction as a whole percent, rounded to the nearest. */
    private static int percent(float control) {
        // Scaling by 100 then rounding turns 0.35 into 35 and 0.9 into 90, so a float such as
        // 0.55f that is not exact in binary still prints as 55.
        return Math.round(control * 100f);
    }

    private static List<Entry> conjuring() {
        // Seven prose entries, in this fixed order.
        List<Entry> entries = new ArrayList<>();
        entries.add(plain("conjuring.what"));
        entries.add(plain("conjuring.gate"));
        entries.add(plain("conjuring.seal"));
        entries.add(plain("conjuring.cost"));
        entries.add(plain("conjuring.old"));
        entries.add(plain("conjuring.warden"));
        entries.add(plain("conjuring.ruptured"));
        return List.copyOf(entries);
    }

    private static List<Entry> works() {
        // The three opening prose entries come before the laws, and breaking and loomglass come
        // after them.
        List<Entry> entries = new ArrayList<>();
        entries.add(plain("works.what"));
        entries.add(plain("works.frame"));
        entries.add(plain("works.consecration"));
        // Each law entry has three lines: its title, its rule in gold from ruleKey(), and a
        // description keyed by law.id().
        for (Law law : Law.values()) {
            entries.add(Entry.of(
                    Component.m_237115_(law.translationKey()),
                    Component.m_237115_(law.ruleKey()).m_130940_(ChatFormatting.GOLD),
                    Component.m_237115_("guide.inkwright.work." + law.id())));
        }
        entries.add(plain("works.breaking"));
        entries.add(plain("works.loomglass"));
        return List.copyOf(entries);
    }

    private static List<Entry> equation() {
        // Twelve prose entries, shown in this order.
        return List.of(
                plain("equation.what"),
                plain("equation.notes"),
                plain("equation.stylus"),
                plain("equation.figure"),
                plain("equation.circle"),
                plain("equation.count"),
                plain("equation.gate"),
                plain("equation.stone"),
                plain("equation.imprints"),
                plain("equation.reprieve"),
                plain("equation.cold"),
                plain("equation.price"));
    }

    private static List<Entry> materials() {
        return List.of(
                plain("materials.inks"), plain("materials.form"), plain("materials.salt"), plain("materials.slates"));
    }

    // ─── page text ───────────────────────────────────────────────────────────────────────────

    private static Entry plain(String path) {
        // A path such as "weft.current" yields the title key "guide.inkwright.weft.current.title"
        // and one body line under "guide.inkwright.weft.current".
        return Entry.of(Component.m_237115_("guide.inkwright." + path + ".title"), Component.m_237115_("guide.inkwright." + path));
    }

    private static Component head(String path) {
        // For example, "spells" gives "guide.inkwright.category.spells".
        return Component.m_237115_("guide.inkwright.category." + path);
    }

    private static Component strokeCount(int strokes) {
        // The count is a format argument, so the translation decides how the number is worded.
        return Component.m_237110_("screen.inkwright.notation.strokes", strokes);
    }
}
