package dev.evrevik.inkwright.client.render.spell;

import dev.evrevik.inkwright.common.entity.spell.SpellObjectKind;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * The spell-object kinds' models, each with its <em>own</em> geometry, <em>own</em> model-layer
 * definition, and <em>own</em> texture, so they never collide on a shared surface.
 *
 * <p>The model layers are registered here, on the MOD bus ({@code RegisterLayerDefinitions}).
 * Swapping a kind's art means replacing its layer/factory/texture here, in one place.
 */
public final class SpellObjectModels {

    private SpellObjectModels() {}

    /** One kind ⇒ its layer, its own texture, and the model factory that reads that layer. */
    public record Entry(ModelLayerLocation layer, ResourceLocation texture,
                        Function<ModelPart, SpellObjectModel> factory) {}

    /**
     * Every SpellObjectKind constant needs an entry here. The renderer builds a model for each
     * value() through of(), and a missing kind leaves of() returning null there.
     */
    private static final Map<SpellObjectKind, Entry> TABLE = new EnumMap<>(SpellObjectKind.class);
    static {
        TABLE.put(SpellObjectKind.SNARE, new Entry(SnareModel.LAYER, SnareModel.TEXTURE, SnareModel::new));
        TABLE.put(SpellObjectKind.THRESHOLD, new Entry(ThresholdModel.LAYER, ThresholdModel.TEXTURE, ThresholdModel::new));
        TABLE.put(SpellObjectKind.DEADFALL, new Entry(DeadfallModel.LAYER, DeadfallModel.TEXTURE, DeadfallModel::new));
        TABLE.put(SpellObjectKind.SHIELDWALL, new Entry(ShieldwallModel.LAYER, ShieldwallModel.TEXTURE, ShieldwallModel::new));
        TABLE.put(SpellObjectKind.HELD_SKY, new Entry(HeldSkyModel.LAYER, HeldSkyModel.TEXTURE, HeldSkyModel::new));
        TABLE.put(SpellObjectKind.STILL_WATER, new Entry(StillWaterModel.LAYER, StillWaterModel.TEXTURE, StillWaterModel::new));
        TABLE.put(SpellObjectKind.STANDING_POT, new Entry(StandingPotModel.LAYER, StandingPotModel.TEXTURE, StandingPotModel::new));
        TABLE.put(SpellObjectKind.LANTERN, new Entry(LanternModel.LAYER, LanternModel.TEXTURE, LanternModel::new));
    }

    /**
     * Returns null for a kind with no entry in TABLE. Callers use the result without a null check.
     */
    public static Entry of(SpellObjectKind kind) {
        return TABLE.get(kind);
    }

    /**
     * Keep this list in step with TABLE. Each LAYER that a factory reads through the renderer
     * context must be registered here first, so adding a kind means adding a line in both places.
     */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SnareModel.LAYER, SnareModel::createLayer);
        event.registerLayerDefinition(ThresholdModel.LAYER, ThresholdModel::createLayer);
        event.registerLayerDefinition(DeadfallModel.LAYER, DeadfallModel::createLayer);
        event.registerLayerDefinition(ShieldwallModel.LAYER, ShieldwallModel::createLayer);
        event.registerLayerDefinition(HeldSkyModel.LAYER, HeldSkyModel::createLayer);
        event.registerLayerDefinition(StillWaterModel.LAYER, StillWaterModel::createLayer);
        event.registerLayerDefinition(StandingPotModel.LAYER, StandingPotModel::createLayer);
        event.registerLayerDefinition(LanternModel.LAYER, LanternModel::createLayer);
    }
}
