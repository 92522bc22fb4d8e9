// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.EntityModelSet: only what Inkwright uses; not the real class.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** Layer definitions by location; the vanilla player layers are present from the start. */
public class EntityModelSet {
    /**
     * Unlike the game, which fills this map with every vanilla layer on resource reload, this stub
     * holds only the six player layers set in the constructor, plus any passed to registerLayer.
     */
    private final Map<ModelLayerLocation, LayerDefinition> roots = new ConcurrentHashMap<>();

    public EntityModelSet() {
        registerLayer(ModelLayers.f_171162_, LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.NONE, false), 64, 64));
        registerLayer(ModelLayers.PLAYER_SLIM, LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.NONE, true), 64, 64));
        LayerDefinition inner = LayerDefinition.m_171565_(HumanoidArmorModel.createMesh(new CubeDeformation(0.5F)), 64, 32);
        LayerDefinition outer = LayerDefinition.m_171565_(HumanoidArmorModel.createMesh(new CubeDeformation(1.0F)), 64, 32);
        registerLayer(ModelLayers.f_171164_, inner);
        registerLayer(ModelLayers.f_171165_, outer);
        registerLayer(ModelLayers.f_171167_, inner);
        registerLayer(ModelLayers.f_171168_, outer);
    }

    /** Host-internal: what RegisterLayerDefinitions hands in. */
    public void registerLayer(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }

    /** Host-internal: whether a layer has a definition. */
    public boolean hasLayer(ModelLayerLocation location) {
        return roots.containsKey(location);
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.m_171564_();
    }
}
