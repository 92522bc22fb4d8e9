// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.Tesselator: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator(0x200000);
    private final BufferBuilder builder;

    public Tesselator(int capacity) {
        this.builder = new BufferBuilder(capacity);
    }

    public Tesselator() {
        this(0x200000);
    }

    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    public BufferBuilder m_85915_() {
        return builder;
    }

    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }
}
