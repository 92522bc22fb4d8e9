// Stand-in for Forge 47's net.minecraftforge.client.event.RenderLevelStageEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix4f;

/** Fired for each stage of drawing the level (the stand-in draws nothing, but the client still fires the stages). */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final LevelRenderer levelRenderer;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final int renderTick;
    private final float partialTick;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, PoseStack poseStack, Matrix4f projectionMatrix,
                                 int renderTick, float partialTick, Camera camera, Frustum frustum) {
        this.stage = stage;
        this.levelRenderer = levelRenderer;
        this.poseStack = poseStack;
        this.projectionMatrix = projectionMatrix;
        this.renderTick = renderTick;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() {
        return stage;
    }

    public LevelRenderer getLevelRenderer() {
        return levelRenderer;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public int getRenderTick() {
        return renderTick;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    public static class Stage {
        /**
         * Keyed by ResourceLocation in a LinkedHashMap, so all() yields the stages in the order
         * the constants below are declared; registering the same name twice would replace the
         * earlier entry.
         */
        private static final Map<ResourceLocation, Stage> STAGES = new LinkedHashMap<>();

        public static final Stage AFTER_SKY = register("after_sky");
        public static final Stage AFTER_SOLID_BLOCKS = register("after_solid_blocks");
        public static final Stage AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS = register("after_cutout_mipped_blocks");
        public static final Stage AFTER_CUTOUT_BLOCKS = register("after_cutout_blocks");
        public static final Stage AFTER_ENTITIES = register("after_entities");
        public static final Stage AFTER_BLOCK_ENTITIES = register("after_block_entities");
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = register("after_translucent_blocks");
        public static final Stage AFTER_TRIPWIRE_BLOCKS = register("after_tripwire_blocks");
        public static final Stage AFTER_PARTICLES = register("after_particles");
        public static final Stage AFTER_WEATHER = register("after_weather");
        public static final Stage AFTER_LEVEL = register("after_level");

        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        private static Stage register(String name) {
            Stage stage = new Stage(name);
            STAGES.put(new ResourceLocation(name), stage);
            return stage;
        }

        /** Host-internal: every stage, in drawing order. */
        public static Iterable<Stage> all() {
            // Returns the map's live values view rather than a copy, in registration order.
            return STAGES.values();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
