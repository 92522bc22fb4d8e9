// Stand-in helper (not a Minecraft 1.20.1 class): a baked model holding a fixed quad list, used by the stand-in's ModelManager for models nobody baked (no model baking happens).
package net.minecraft.client.resources.model;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class PlainBakedModel implements BakedModel {
    private final List<BakedQuad> quads;
    private final boolean gui3d;
    private final ItemTransforms transforms = new ItemTransforms();

    public PlainBakedModel(List<BakedQuad> quads, boolean gui3d) {
        this.quads = List.copyOf(quads);
        this.gui3d = gui3d;
    }

    @Override
    public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return side == null ? quads : List.of();
    }

    @Override
    public boolean m_7521_() {
        return gui3d;
    }

    @Override
    public ItemTransforms m_7442_() {
        return transforms;
    }
}
