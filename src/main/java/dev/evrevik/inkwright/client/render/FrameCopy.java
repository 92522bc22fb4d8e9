package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Copies of the frame's colour and depth, kept between frames and resized only when the main target is.
 */
public final class FrameCopy {
    private FrameCopy() {
    }

    /**
     * Each copy is created on first use and then reused. It is resized only when its size no
     * longer matches its source.
     */
    private static TextureTarget colour;
    private static TextureTarget depth;

    /** Held copies, written only by {@link #hold}. */
    private static TextureTarget heldColour;
    private static TextureTarget heldDepth;

    /** Blit the main target's colour into the copy at full size. */
    public static void colour(RenderTarget main) {
        if (colour == null) {
            colour = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            colour.m_83936_(GL11.GL_LINEAR);
        } else if (colour.f_83915_ != main.f_83915_ || colour.f_83916_ != main.f_83916_) {
            colour.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, colour.f_83920_);
        // Both rectangles are the same size after the resize above, so the copy is 1:1 and
        // GL_NEAREST does no filtering.
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, colour.f_83915_, colour.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Leave the default framebuffer bound rather than the main target.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Zero before the first copy, and zero is the GL name for no texture.
     */
    public static int colourTexture() {
        return colour != null ? colour.m_83975_() : 0;
    }

    /** Copy the main target's depth, with a stencil when the main target has one, and restore the framebuffer that was bound. */
    public static void depth(RenderTarget main) {
        // Read first because the copy below may change the binding. Unlike colour(), this method
        // puts the caller's framebuffer back.
        int bound = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        if (depth == null) {
            depth = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
        } else if (depth.f_83915_ != main.f_83915_ || depth.f_83916_ != main.f_83916_) {
            depth.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        // Stencil is only ever added, never removed, so this copy keeps it even if the main target
        // later drops it.
        if (main.isStencilEnabled() && !depth.isStencilEnabled()) {
            depth.enableStencil();
        }
        depth.m_83945_(main);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, bound);
    }

    public static int depthTexture() {
        return depth != null ? depth.m_83980_() : 0;
    }

    /** Hold the main target's colour, and, when asked and a depth copy exists, that depth copy too. */
    public static void hold(RenderTarget main, boolean withDepth) {
        if (heldColour == null) {
            heldColour = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            heldColour.m_83936_(GL11.GL_LINEAR);
        } else if (heldColour.f_83915_ != main.f_83915_ || heldColour.f_83916_ != main.f_83916_) {
            heldColour.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, heldColour.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, heldColour.f_83915_, heldColour.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // The held depth comes from the depth copy, not from main. depth(main) must run earlier in
        // the frame, or the held depth is from whenever depth last ran.
        if (withDepth && depth != null) {
            if (heldDepth == null) {
                // Sized from the depth copy, which may lag behind main until depth(main) runs
                // again.
                heldDepth = new TextureTarget(depth.f_83915_, depth.f_83916_, true, Minecraft.f_91002_);
            } else if (heldDepth.f_83915_ != depth.f_83915_ || heldDepth.f_83916_ != depth.f_83916_) {
                heldDepth.m_83941_(depth.f_83915_, depth.f_83916_, Minecraft.f_91002_);
            }
            if (depth.isStencilEnabled() && !heldDepth.isStencilEnabled()) {
                heldDepth.enableStencil();
            }
            heldDepth.m_83945_(depth);
        }
        // Leaves the default framebuffer bound, not the one that was bound before the call.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** Zero until the first hold has happened. */
    public static int heldColourTexture() {
        return heldColour != null ? heldColour.m_83975_() : 0;
    }

    /**
     * Zero until a hold with withDepth has run after at least one depth copy.
     */
    public static int heldDepthTexture() {
        return heldDepth != null ? heldDepth.m_83980_() : 0;
    }
}
