// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.HumanoidArmorModel: only what Inkwright uses; not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorModel<T extends LivingEntity> extends HumanoidModel<T> {
    public HumanoidArmorModel(ModelPart root) {
        super(root);
    }

    /** Host-internal: the armour mesh, inflated by {@code grow}. */
    public static MeshDefinition createMesh(CubeDeformation grow) {
        return HumanoidModel.createMesh(grow, 0.0F);
    }
}
