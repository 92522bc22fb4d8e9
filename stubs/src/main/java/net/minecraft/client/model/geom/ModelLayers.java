// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelLayers: only what Inkwright uses; not the real class.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    /** Player (wide arms). */
    public static final ModelLayerLocation f_171162_ = create("player", "main");
    /** Player inner armour. */
    public static final ModelLayerLocation f_171164_ = create("player", "inner_armor");
    /** Player outer armour. */
    public static final ModelLayerLocation f_171165_ = create("player", "outer_armor");
    /** Host-internal: player (slim arms). */
    public static final ModelLayerLocation PLAYER_SLIM = create("player_slim", "main");
    /** Player (slim arms) inner armour. */
    public static final ModelLayerLocation f_171167_ = create("player_slim", "inner_armor");
    /** Player (slim arms) outer armour. */
    public static final ModelLayerLocation f_171168_ = create("player_slim", "outer_armor");

    private static ModelLayerLocation create(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
