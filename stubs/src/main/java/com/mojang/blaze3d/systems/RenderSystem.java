// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.systems;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** No GL: setters record their values and getters give them back. */
public class RenderSystem {
    private static Thread renderThread = Thread.currentThread();
    private static final ConcurrentLinkedQueue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();

    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] fogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static FogShape fogShape = FogShape.SPHERE;
    private static final int[] shaderTextures = new int[12];
    private static ShaderInstance shader;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static final PoseStack modelViewStack = new PoseStack();
    private static Matrix3f inverseViewRotation = new Matrix3f();
    private static boolean blend;
    private static boolean depthTest;
    private static boolean cull = true;
    private static boolean depthMask = true;
    private static int depthFunc = 515;

    /** Host-internal: makes the calling thread the render thread. */
    public static void setRenderThread() {
        renderThread = Thread.currentThread();
    }

    /** Host-internal: runs the calls recorded with recordRenderCall. */
    public static void runQueuedRenderCalls() {
        Runnable r;
        while ((r = QUEUE.poll()) != null) {
            r.run();
        }
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /**
     * Ignores the init phase: the real method also returns true from any thread while the game is
     * initialising.
     */
    public static boolean isOnRenderThreadOrInit() {
        return isOnRenderThread();
    }

    public static void recordRenderCall(RenderCall call) {
        QUEUE.add(call::execute);
    }

    /**
     * Just runs the task; the real method switches fabulous graphics to fancy while the task runs.
     */
    public static void runAsFancy(Runnable r) {
        r.run();
    }

    /**
     * No setter here asserts the render thread or defers calls made from other threads, whereas
     * the real setters assert the render thread or record the call for it.
     */
    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /** Host-internal: whether blending was last turned on. */
    public static boolean isBlendEnabled() {
        return blend;
    }

    /**
     * Blend factors are dropped here; the real methods pass them to GL.
     */
    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
    }

    public static void blendFunc(int src, int dst) {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthFunc(int func) {
        depthFunc = func;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    /** Host-internal: what the (absent) fog/camera setup would set. */
    public static void setShaderFogColor(float r, float g, float b, float a) {
        fogColor[0] = r;
        fogColor[1] = g;
        fogColor[2] = b;
        fogColor[3] = a;
    }

    public static float[] getShaderFogColor() {
        return fogColor;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    /** Host-internal: what the (absent) fog/camera setup would set. */
    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    /** Host-internal: what the (absent) fog/camera setup would set. */
    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }

    public static void setShaderTexture(int slot, ResourceLocation texture) {
        if (slot >= 0 && slot < shaderTextures.length) {
            shaderTextures[slot] = TextureManager.idOf(texture);
        }
    }

    public static void setShaderTexture(int slot, int textureId) {
        if (slot >= 0 && slot < shaderTextures.length) {
            shaderTextures[slot] = textureId;
        }
    }

    public static int getShaderTexture(int slot) {
        return slot >= 0 && slot < shaderTextures.length ? shaderTextures[slot] : 0;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    /**
     * Sets no light uniforms, unlike the real method, which writes the two light directions to the
     * shader.
     */
    public static void setupShaderLights(ShaderInstance shader) {
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack.m_85850_().m_252922_());
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** Host-internal: what the (absent) fog/camera setup would set. */
    public static void setInverseViewRotationMatrix(Matrix3f matrix) {
        inverseViewRotation = new Matrix3f(matrix);
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return inverseViewRotation;
    }
}
