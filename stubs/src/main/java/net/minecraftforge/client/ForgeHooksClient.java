// Stand-in for Forge 47's net.minecraftforge.client.ForgeHooksClient: only what Inkwright uses; not the real class.
package net.minecraftforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public class ForgeHooksClient {
    /** The display transform only moves what would be drawn; the stand-in draws nothing, so the model is returned as is. */
    public static BakedModel handleCameraTransforms(PoseStack poseStack, BakedModel model, ItemDisplayContext cameraTransformType, boolean applyLeftHandTransform) {
        return model;
    }
}
