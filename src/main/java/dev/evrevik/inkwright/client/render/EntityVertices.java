package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * A {@link VertexConsumer} decorator that writes a fixed normal on every vertex,
 * ignores the caller's normal and overlay coordinates, and (unless built with
 * {@link #block}) writes the no-overlay coordinates after each texture coordinate.
 */
public final class EntityVertices implements VertexConsumer {
    private final VertexConsumer out;
    private final float nx, ny, nz;
    /** Whether each texture coordinate is followed by the no-overlay coordinates. */
    private final boolean overlay;

    public EntityVertices(VertexConsumer out, float nx, float ny, float nz) {
        // Public instances always write the overlay coordinates.
        this(out, nx, ny, nz, true);
    }

    private EntityVertices(VertexConsumer out, float nx, float ny, float nz, boolean overlay) {
        this.overlay = overlay;
        this.out = out;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
    }

    /** Variant that writes no overlay coordinates. */
    public static EntityVertices block(VertexConsumer out, float nx, float ny, float nz) {
        return new EntityVertices(out, nx, ny, nz, false);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        out.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        out.m_6122_(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        out.m_7421_(u, v);
        // The overlay is written straight after the texture coordinate, matching the entity vertex
        // element order.
        if (overlay)
            out.m_86008_(OverlayTexture.f_118083_);
        return this;
    }

    /** Overlay coordinates from the caller are dropped. */
    @Override
    public VertexConsumer m_7122_(int u, int v) {
        // Dropping these keeps the overlay from being written twice when the decorator supplies
        // it.
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        out.m_7120_(u, v);
        return this;
    }

    /** The caller's normal is dropped; the fixed normal is written when the vertex ends. */
    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        // Dropping this keeps the normal from being written twice per vertex.
        return this;
    }

    @Override
    public void m_5752_() {
        // The fixed normal is written last, just before the vertex is ended.
        out.m_5601_(nx, ny, nz);
        out.m_5752_();
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        out.m_7404_(r, g, b, a);
    }

    @Override
    public void m_141991_() {
        out.m_141991_();
    }
}
