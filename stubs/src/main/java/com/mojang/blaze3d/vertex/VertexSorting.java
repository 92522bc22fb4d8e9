// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexSorting: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    /** Sorts by distance from the origin. */
    VertexSorting f_276450_ = v -> -v.lengthSquared();

    float sortKey(Vector3f vertex);
}
