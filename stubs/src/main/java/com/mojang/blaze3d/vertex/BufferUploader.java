// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.vertex;

/** Drawing does nothing here: the buffer is dropped. */
public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
