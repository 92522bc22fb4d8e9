package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Glyph;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.glyph.Verb;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

/**
 * A named spell: an id, a bearing, a verb, its innate tempers and the sigil that draws it.
 */
public final class Spell {

    private final ResourceLocation id;
    // Held as a glyph or a RegistryObject and resolved on read, so a spell can be built
    // before its glyphs are registered.
    private final Object bearing;
    private final Object verb;
    private final List<Object> innate;
    private final List<Stroke> sigil;

    Spell(ResourceLocation id, Object bearing, Object verb, List<Stroke> sigil) {
        this(id, bearing, verb, List.of(), sigil);
    }

    Spell(ResourceLocation id, Object bearing, Object verb, List<Object> innate, List<Stroke> sigil) {
        this.id = id;
        this.bearing = bearing;
        this.verb = verb;
        // List.copyOf rejects null elements, and later changes to the caller's lists do not reach
        // the spell.
        this.innate = List.copyOf(innate);
        this.sigil = List.copyOf(sigil);
    }

    public ResourceLocation id() {
        return id;
    }

    public List<Stroke> sigil() {
        return sigil;
    }

    public Bearing bearing() {
        // A resolved glyph that is not a Bearing makes this cast throw. One that resolves to
        // nothing returns null.
        return (Bearing) resolve(bearing);
    }

    public Verb verb() {
        return (Verb) resolve(verb);
    }

    /**
     * The lang key for this spell, derived from its id.
     */
    public String translationKey() {
        return "spell." + id.m_135827_() + "." + id.m_135815_();
    }

    /**
     * The diagram this spell casts with the given amplifiers and no provisos.
     */
    public Diagram toDiagram(List<Temper> amplifiers) {
        return toDiagram(amplifiers, List.of());
    }

    /**
     * The diagram this spell casts: its innate tempers first, then the given amplifiers.
     */
    public Diagram toDiagram(List<Temper> amplifiers, List<Proviso> provisos) {
        List<Temper> all = new ArrayList<>();
        for (Object hand : innate) {
            // Innate entries that do not resolve to a Temper are skipped. Innate tempers always
            // come before the amplifiers.
            if (resolve(hand) instanceof Temper temper) all.add(temper);
        }
        all.addAll(amplifiers);
        return new Diagram(
                (Bearing) resolve(bearing), (Verb) resolve(verb), all, provisos);
    }

    private static Glyph resolve(Object held) {
        if (held instanceof RegistryObject<?> deferred) {
            Object value = deferred.get();
            // A deferred value that is not a glyph resolves to null, the same as any other
            // non-glyph.
            return value instanceof Glyph glyph ? glyph : null;
        }
        return held instanceof Glyph glyph ? glyph : null;
    }
}
