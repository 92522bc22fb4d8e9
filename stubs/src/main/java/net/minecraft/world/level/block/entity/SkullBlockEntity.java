// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.SkullBlockEntity: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {
    public static void m_155738_(com.mojang.authlib.GameProfile profile, java.util.function.Consumer<com.mojang.authlib.GameProfile> done) {
        done.accept(profile);
    }

    public SkullBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
