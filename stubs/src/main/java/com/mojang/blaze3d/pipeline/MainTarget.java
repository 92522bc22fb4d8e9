// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.MainTarget: the window's target, holding its size; not the real class.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        m_83941_(width, height, false);
    }

    public MainTarget() {
        this(854, 480);
    }
}
