// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes: only what Inkwright uses; not the real class.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla particle types the mod names, registered under minecraft:<field name> (real ids unknown here). */
public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("f_123744_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = register("f_123755_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123756_ = register("f_123756_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("f_123762_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123780_ = register("f_123780_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123783_ = register("f_123783_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123801_ = register("f_123801_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123809_ = register("f_123809_", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("f_123810_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175827_ = register("f_175827_", new SimpleParticleType(false));
    public static final SimpleParticleType f_175833_ = register("f_175833_", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123794_ = register("f_123794_", complex(BlockParticleOption.DESERIALIZER));
    /** Host-internal: the dust type behind DustParticleOptions. */
    public static final ParticleType<DustParticleOptions> DUST = register("dust", complex(DustParticleOptions.DESERIALIZER));

    /**
     * Gives each type a codec that fails on both decode and encode, while the game's block and
     * dust particle types have working codecs.
     */
    private static <T extends ParticleOptions> ParticleType<T> complex(ParticleOptions.Deserializer<T> deserializer) {
        Codec<T> none = Codec.STRING.flatXmap(
                text -> DataResult.error(() -> "this particle type has no data codec in the stand-in"),
                options -> DataResult.error(() -> "this particle type has no data codec in the stand-in"));
        return new ParticleType<>(false, deserializer) {
            @Override
            public Codec<T> m_7652_() {
                return none;
            }
        };
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        BuiltInRegistries.f_257034_.registerValue(new ResourceLocation("minecraft", name), type);
        return type;
    }
}
