// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormat: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    private final int vertexSize;

    /**
     * Takes its size directly; the real class sums it from its elements.
     */
    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public int m_86020_() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        LINES(2),
        LINE_STRIP(2),
        DEBUG_LINES(2),
        DEBUG_LINE_STRIP(2),
        TRIANGLES(3),
        TRIANGLE_STRIP(3),
        TRIANGLE_FAN(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
