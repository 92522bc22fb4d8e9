/*
 * Creates a custom "inkwright:glyph" registry and fills it with three families of glyphs. The six
 * bearings and six tempers are each built from a name and one float, and the eight verbs from a
 * name, a float and an int. REGISTRY is the supplier returned by makeRegistry, so it yields the
 * registry only once that registry exists. byPath reads it on every call and lists the glyphs by
 * path.
 */
package dev.evrevik.inkwright.common.registry;

import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Glyph;
import dev.evrevik.inkwright.common.glyph.Temper;
import dev.evrevik.inkwright.common.glyph.Verb;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryBuilder;
import net.minecraftforge.registries.RegistryObject;

/** The glyph vocabulary: bearings, verbs and tempers. */
public final class ModGlyphs {

    private ModGlyphs() {
    }

    /**
     * The register's own location also serves as the key of the new registry.
     */
    public static final DeferredRegister<Glyph> GLYPHS =
            DeferredRegister.create(new ResourceLocation("inkwright", "glyph"), "inkwright");

    /**
     * makeRegistry has to be called before the register is attached to the event bus. A plain
     * RegistryBuilder adds no extra options.
     */
    public static final Supplier<IForgeRegistry<Glyph>> REGISTRY = GLYPHS.makeRegistry(RegistryBuilder::new);

    // ————— bearings
    public static final RegistryObject<Glyph> BEARING_SELF = GLYPHS.register("bearing_self", () -> new Bearing("bearing_self", 0.8F));
    /**
     * Bearing floats run from 0.8 for self up to 2.2 for zone.
     */
    public static final RegistryObject<Glyph> BEARING_TOUCH = GLYPHS.register("bearing_touch", () -> new Bearing("bearing_touch", 1.0F));
    public static final RegistryObject<Glyph> BEARING_BOLT = GLYPHS.register("bearing_bolt", () -> new Bearing("bearing_bolt", 1.3F));
    public static final RegistryObject<Glyph> BEARING_RAY = GLYPHS.register("bearing_ray", () -> new Bearing("bearing_ray", 1.8F));
    public static final RegistryObject<Glyph> BEARING_ZONE = GLYPHS.register("bearing_zone", () -> new Bearing("bearing_zone", 2.2F));
    public static final RegistryObject<Glyph> BEARING_SIGIL = GLYPHS.register("bearing_sigil", () -> new Bearing("bearing_sigil", 1.5F));

    // ————— verbs
    public static final RegistryObject<Glyph> VERB_KINDLE = GLYPHS.register("verb_kindle", () -> new Verb("verb_kindle", 18F, -20448));
    /**
     * Each verb takes its name, a float and an int. The floats range from 8 for reveal to 30 for
     * unmake.
     */
    public static final RegistryObject<Glyph> VERB_SEVER = GLYPHS.register("verb_sever", () -> new Verb("verb_sever", 20F, -3386078));
    public static final RegistryObject<Glyph> VERB_BIND = GLYPHS.register("verb_bind", () -> new Verb("verb_bind", 14F, -5211574));
    public static final RegistryObject<Glyph> VERB_MEND = GLYPHS.register("verb_mend", () -> new Verb("verb_mend", 16F, -14632720));
    public static final RegistryObject<Glyph> VERB_MOVE = GLYPHS.register("verb_move", () -> new Verb("verb_move", 12F, -5711680));
    public static final RegistryObject<Glyph> VERB_REVEAL = GLYPHS.register("verb_reveal", () -> new Verb("verb_reveal", 8F, -16485122));
    public static final RegistryObject<Glyph> VERB_WARD = GLYPHS.register("verb_ward", () -> new Verb("verb_ward", 22F, -6587452));
    public static final RegistryObject<Glyph> VERB_UNMAKE = GLYPHS.register("verb_unmake", () -> new Verb("verb_unmake", 30F, -9072845));

    // ————— tempers
    public static final RegistryObject<Glyph> TEMPER_AMPLIFY = GLYPHS.register("temper_amplify", () -> new Temper("temper_amplify", 1.6F));
    /**
     * Temper floats range from 0.85 for quiet to 2.0 for chain, and only delay and quiet fall
     * below 1.
     */
    public static final RegistryObject<Glyph> TEMPER_EXTEND = GLYPHS.register("temper_extend", () -> new Temper("temper_extend", 1.4F));
    public static final RegistryObject<Glyph> TEMPER_SPLIT = GLYPHS.register("temper_split", () -> new Temper("temper_split", 1.8F));
    public static final RegistryObject<Glyph> TEMPER_DELAY = GLYPHS.register("temper_delay", () -> new Temper("temper_delay", 0.9F));
    public static final RegistryObject<Glyph> TEMPER_CHAIN = GLYPHS.register("temper_chain", () -> new Temper("temper_chain", 2.0F));
    public static final RegistryObject<Glyph> TEMPER_QUIET = GLYPHS.register("temper_quiet", () -> new Temper("temper_quiet", 0.85F));

    public static void enforceHomes() {
    }

    /** Glyphs keyed by registry path, in registry order; rebuilt on each call. */
    public static Map<String, Glyph> byPath() {
        // A LinkedHashMap keeps the order in which the registry iterates, so callers see the
        // registry order.
        Map<String, Glyph> table = new LinkedHashMap<>();
        for (Glyph glyph : REGISTRY.get()) {
            // Glyphs whose id() is null are left out of the table.
            ResourceLocation id = glyph.id();
            // Only the path is used as the key, so inkwright:verb_bind becomes "verb_bind". If two
            // ids share a path, the later put replaces the glyph but keeps the first entry's
            // position.
            if (id != null) table.put(id.m_135815_(), glyph);
        }
        // A new map is built on each call, so a caller's changes never touch the registry, and
        // every call costs a full pass.
        return table;
    }
}
