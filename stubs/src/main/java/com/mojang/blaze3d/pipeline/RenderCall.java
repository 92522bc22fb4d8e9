// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderCall: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
