// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.Map;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final Codec<NoneFeatureConfiguration> f_67815_ = new MapCodec<NoneFeatureConfiguration>() {
        @Override
        public <T> DataResult<NoneFeatureConfiguration> decode(DynamicOps<T> ops, Map<String, T> input) {
            return DataResult.success(INSTANCE);
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(NoneFeatureConfiguration input, DynamicOps<T> ops, Map<String, T> into) {
            return DataResult.success(into);
        }
    }.codec();
}
