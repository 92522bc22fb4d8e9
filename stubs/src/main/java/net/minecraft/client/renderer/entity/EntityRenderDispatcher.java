// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Holds one renderer per entity type and the two player skins; rendering dispatches to them. */
public class EntityRenderDispatcher {
    public Camera f_114358_ = new Camera();
    private boolean shouldRenderShadow = true;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    private Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new LinkedHashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final EntityRenderer<Entity> fallback;

    public EntityRenderDispatcher() {
        this.fallback = new NoopRenderer<>(new EntityRendererProvider.Context(this, null, null, itemInHandRenderer, null, null));
    }

    /**
     * Host-internal: builds every registered renderer and the player renderers (what a resource reload does);
     * call after the renderer and layer-definition registrations and before Forge's AddLayers.
     */
    public void createRenderers() {
        Minecraft mc = Minecraft.m_91087_();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, mc.m_91291_(),
                mc.m_91289_(), itemInHandRenderer, mc.m_91098_(), mc.m_167973_());
        this.renderers = EntityRenderers.createEntityRenderers(context);
        this.playerRenderers = EntityRenderers.createPlayerRenderers(context);
    }

    /** Host-internal: the renderers by entity type (for Forge's AddLayers). */
    public Map<EntityType<?>, EntityRenderer<?>> renderers() {
        return Collections.unmodifiableMap(renderers);
    }

    /** Forge: the player renderers by skin model name ("default", "slim"). */
    public Map<String, EntityRenderer<? extends AbstractClientPlayer>> getSkinMap() {
        return Collections.unmodifiableMap(playerRenderers);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends AbstractClientPlayer> r = playerRenderers.get(player.m_108564_());
            if (r == null) {
                r = playerRenderers.get("default");
            }
            if (r != null) {
                return (EntityRenderer<? super T>) r;
            }
        }
        EntityRenderer<?> r = renderers.get(entity.m_6095_());
        return r != null ? (EntityRenderer<? super T>) r : fallback;
    }

    /** Host-internal: the camera the renderers read (f_114358_). */
    public void setCamera(Camera camera) {
        this.f_114358_ = camera;
    }

    public void m_114468_(boolean render) {
        this.shouldRenderShadow = render;
    }

    /** Host-internal: whether shadows are on. */
    public boolean shouldRenderShadow() {
        return shouldRenderShadow;
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }
}
