package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Glyph;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/**
 * A diagram: a bearing, a verb, its tempers and the cast-wide provisos.
 *
 * <p>A diagram is pure data; it carries no caster authority and no level
 * reference.
 */
public final class Diagram {
    private static final String TAG_BEARING = "Bearing";
    private static final String TAG_VERB = "Verb";
    private static final String TAG_TEMPERS = "Tempers";
    private static final String TAG_PROVISOS = "Provisos";

    private final Bearing bearing;
    private final Verb verb;
    private final List<Temper> tempers;

    /** The cast-wide provisos sealed into the diagram. Never {@code null}. */
    private final List<Proviso> provisos;

    public Diagram(Bearing bearing, Verb verb, List<Temper> tempers) {
        this(bearing, verb, tempers, Collections.emptyList());
    }

    public Diagram(Bearing bearing, Verb verb, List<Temper> tempers, List<Proviso> provisos) {
        this.bearing = bearing;
        this.verb = verb;
        // List.copyOf rejects null lists and null elements. It makes immutable copies, so the
        // accessors can return these lists directly.
        this.tempers = List.copyOf(tempers);
        this.provisos = List.copyOf(provisos);
    }

    /** A valid diagram has both a bearing and a verb. */
    public boolean isValid() {
        return bearing != null && verb != null;
    }

    /** The diagram's bearing. Null only when invalid. */
    public Bearing bearing() {
        return bearing;
    }

    /** The diagram's verb. Null only when invalid. */
    public Verb verb() {
        return verb;
    }

    /** The diagram's tempers. Never null. */
    public List<Temper> tempers() {
        return tempers;
    }

    /** The cast-wide provisos. Never null. */
    public List<Proviso> provisos() {
        return provisos;
    }

    /** Writes the glyph ids and the cast-wide provisos. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // A null bearing or verb is written as no key at all. Lookup reads that back as null, so
        // an invalid diagram stays invalid after a round trip.
        if (bearing != null) tag.m_128359_(TAG_BEARING, bearing.id().toString());
        if (verb != null) tag.m_128359_(TAG_VERB, verb.id().toString());
        ListTag list = new ListTag();
        for (Temper temper : tempers) list.add(StringTag.m_129297_(temper.id().toString()));
        tag.m_128365_(TAG_TEMPERS, list);
        ListTag provisoList = new ListTag();
        // Provisos are stored by enum constant name, so renaming a constant makes saved diagrams
        // drop it on load.
        for (Proviso proviso : provisos) provisoList.add(StringTag.m_129297_(proviso.name()));
        tag.m_128365_(TAG_PROVISOS, provisoList);
        return tag;
    }

    public static Diagram load(CompoundTag tag) {
        Bearing bearing = lookup(tag.m_128461_(TAG_BEARING), Bearing.class);
        Verb verb = lookup(tag.m_128461_(TAG_VERB), Verb.class);
        List<Temper> tempers = new ArrayList<>();
        // 8 is the NBT string tag type, matching the StringTags written by save.
        ListTag list = tag.m_128437_(TAG_TEMPERS, 8);
        for (int i = 0; i < list.size(); i++) {
            Temper temper = lookup(list.m_128778_(i), Temper.class);
            // Unknown or wrongly typed temper ids are skipped. Duplicates and order are kept.
            if (temper != null) tempers.add(temper);
        }
        List<Proviso> provisos = new ArrayList<>();
        ListTag provisoList = tag.m_128437_(TAG_PROVISOS, 8);
        for (int i = 0; i < provisoList.size(); i++) {
            Proviso proviso = provisoByName(provisoList.m_128778_(i));
            // Unlike tempers, provisos are deduplicated on load, and unknown names are skipped.
            if (proviso != null && !provisos.contains(proviso)) provisos.add(proviso);
        }
        return new Diagram(bearing, verb, tempers, provisos);
    }

    /**
     * A linear scan rather than valueOf, so an unknown name returns null instead of throwing.
     */
    private static Proviso provisoByName(String name) {
        for (Proviso proviso : Proviso.values()) {
            if (proviso.name().equals(name)) return proviso;
        }
        return null;
    }

    /** Resolves a glyph id in the glyph registry; null if it is empty, malformed, unknown or of another type. */
    private static <T extends Glyph> T lookup(String id, Class<T> type) {
        if (id == null || id.isEmpty()) return null;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return null;
        Glyph glyph = ModGlyphs.REGISTRY.get().getValue(key);
        // isInstance is false for null, so an unregistered id also yields null.
        return type.isInstance(glyph) ? type.cast(glyph) : null;
    }

    /** An empty (invalid) diagram — the parchment before any drawing. */
    public static Diagram empty() {
        return new Diagram(null, null, Collections.emptyList());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Diagram that)) return false;
        // Glyphs are compared by identity, which also matches two null bearings or verbs. Temper
        // order matters for equality.
        return bearing == that.bearing && verb == that.verb && tempers.equals(that.tempers)
                && provisos.equals(that.provisos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bearing, verb, tempers, provisos);
    }
}
