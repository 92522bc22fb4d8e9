/*
 * Builds the creature mark renderers from one fixed table. Each row pairs a model layer location
 * with the mesh factory registered for it and the constructor that wraps the baked part in a
 * CreatureMark. registerLayers must run during the layer-definition event so that bake can later
 * fetch each row's layer from the model set.
 */
package dev.evrevik.inkwright.client.render.mark;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * The table of creature marks: each row's layer location, its mesh, and the mark built over the baked layer.
 */
public final class CreatureMarks {
    private CreatureMarks() {}

    /** Size of the texture sheet shared by every mark. */
    public static final int SHEET = 64;

    public static final int INK_U = 0, INK_V = 0;

    public static final int BONE_U = 32, BONE_V = 0;

    public static final int FROST_U = 0, FROST_V = 32;

    public static final int GLOW_U = 32, GLOW_V = 32;

    public static final ResourceLocation SHEET_TEXTURE =
            new ResourceLocation("inkwright", "textures/entity/mark/mark_forms.png");

    private record Row(ModelLayerLocation layer, Supplier<LayerDefinition> mesh, Function<ModelPart, CreatureMark> mark) {}

    /**
     * Adding a mark means adding one row here; the order of rows is the order in which bake
     * returns the marks.
     */
    private static final List<Row> TABLE = List.of(
            new Row(WatermarkMark.LAYER, WatermarkMark::createLayer, WatermarkMark::new),
            new Row(LigatureMark.LAYER, LigatureMark::createLayer, LigatureMark::new),
            new Row(DryPointMark.LAYER, DryPointMark::createLayer, DryPointMark::new),
            new Row(ClosingHandMark.LAYER, ClosingHandMark::createLayer, ClosingHandMark::new),
            new Row(StandingColdMark.LAYER, StandingColdMark::createLayer, StandingColdMark::new));

    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The mesh supplier is passed along without being called here.
        for (var row : TABLE) event.registerLayerDefinition(row.layer(), row.mesh());
    }

    public static List<CreatureMark> bake(EntityModelSet models) {
        var marks = new java.util.ArrayList<CreatureMark>(TABLE.size());
        // Every row's layer must already be registered through registerLayers for this lookup to
        // find its part.
        for (var row : TABLE) marks.add(row.mark().apply(models.m_171103_(row.layer())));
        // List.copyOf returns an unmodifiable list, so callers cannot add or remove marks.
        return List.copyOf(marks);
    }
}
