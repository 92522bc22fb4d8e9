// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ContainerLevelAccess: only what Inkwright uses; not the real class.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> function) {
                // A null result gives an empty Optional here, whereas Minecraft uses Optional.of,
                // which throws.
                return Optional.ofNullable(function.apply(level, pos));
            }
        };
    }

    <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> function);

    default <T> T evaluate(BiFunction<Level, BlockPos, T> function, T orElse) {
        return evaluate(function).orElse(orElse);
    }
}
