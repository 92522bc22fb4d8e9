// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockModelShaper: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.block;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /** Host-internal: the model of a block state (the missing model: no block models are baked). */
    public BakedModel blockModel(BlockState state) {
        return modelManager.m_119409_();
    }

    /** The particle sprite of a block: its id's sprite on the block atlas. */
    public TextureAtlasSprite m_110882_(BlockState state) {
        TextureAtlas atlas = (TextureAtlas) Minecraft.m_91087_().m_91097_().m_118506_(TextureAtlas.f_118260_);
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return atlas.m_118316_(id == null ? MissingTextureAtlasSprite.m_118071_()
                : new ResourceLocation(id.m_135827_(), "block/" + id.m_135815_()));
    }
}
