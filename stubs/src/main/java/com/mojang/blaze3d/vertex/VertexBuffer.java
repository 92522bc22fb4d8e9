// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexBuffer: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Holds what was uploaded (mode, format, vertex count); no GL buffer exists. */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void m_85921_() {
    }

    public static void m_85931_() {
    }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        this.format = buffer.format();
        this.mode = buffer.mode();
        this.vertexCount = buffer.vertexCount();
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    /** Host-internal. */
    public VertexFormat format() {
        return format;
    }

    /** Host-internal. */
    public boolean isClosed() {
        return closed;
    }

    public Usage usage() {
        return usage;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
