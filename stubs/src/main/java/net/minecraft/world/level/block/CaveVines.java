// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CaveVines: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public interface CaveVines {
    BooleanProperty f_152949_ = BooleanProperty.create("berries");

    static boolean m_152951_(BlockState state) {
        return state.m_61138_(f_152949_) && state.m_61143_(f_152949_);
    }
}
