// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.PartDefinition: only what Inkwright uses; not the real class.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    /**
     * Keeps children in the order they were added, and bake follows that order; Minecraft keeps
     * them in a HashMap with no set order.
     */
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.partPose = pose;
    }

    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.cubes(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) {
            child.children.putAll(old.children);
        }
        return child;
    }

    /** Host-internal: bakes this part and its children into a part tree. */
    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, def) -> baked.put(name, def.bake(texWidth, texHeight)));
        List<ModelPart.Cube> bakedCubes = new ArrayList<>();
        for (CubeDefinition c : cubes) {
            bakedCubes.add(c.bake(texWidth, texHeight));
        }
        ModelPart part = new ModelPart(bakedCubes, baked);
        part.loadPose(partPose);
        part.setInitialPose(partPose);
        return part;
    }
}
