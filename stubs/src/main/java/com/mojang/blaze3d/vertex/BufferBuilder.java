// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Counts the vertices it is given and keeps the mode and format it was begun with; stores no data. */
public class BufferBuilder implements VertexConsumer {
    private VertexFormat format;
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private boolean building;
    private int vertices;
    private final int capacity;

    public BufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Begins even while already building, unlike the real class, which throws
     * IllegalStateException.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        this.building = true;
        this.vertices = 0;
    }

    /** Host-internal: between begin and end. */
    public boolean isBuilding() {
        return building;
    }

    /**
     * Ends even when not building; the real class throws IllegalStateException.
     */
    public RenderedBuffer m_231175_() {
        RenderedBuffer done = new RenderedBuffer(mode, format, vertices);
        building = false;
        vertices = 0;
        return done;
    }

    /** Forge: takes whole vertex records at once; counts them by the format's vertex size. */
    public void putBulkData(ByteBuffer buffer) {
        int size = format == null ? 0 : format.m_86020_();
        if (size > 0) {
            vertices += buffer.remaining() / size;
        }
    }

    /** Host-internal. */
    public int capacity() {
        return capacity;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }

    public static class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        public VertexFormat.Mode mode() {
            return mode;
        }

        public VertexFormat format() {
            return format;
        }

        public int vertexCount() {
            return vertexCount;
        }
    }
}
