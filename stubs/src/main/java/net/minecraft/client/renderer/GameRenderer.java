// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;

/** Holds the main camera, the far plane and the vanilla shader programs (json-less stand-ins). */
public class GameRenderer {
    private static final Map<String, ShaderInstance> BUILT_IN = new ConcurrentHashMap<>();

    private final Camera mainCamera;
    private float renderDistance = 192.0F;

    public GameRenderer() {
        this(new Camera());
    }

    public GameRenderer(Camera camera) {
        this.mainCamera = camera;
    }

    /** Host-internal: the vanilla shader of that name, made on first use. */
    public static ShaderInstance builtInShader(String name) {
        return builtInShader(name, DefaultVertexFormat.f_85812_);
    }

    private static ShaderInstance builtInShader(String name, VertexFormat format) {
        return BUILT_IN.computeIfAbsent(name, n -> ShaderInstance.builtIn(n, format));
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public float m_109152_() {
        return renderDistance * 4.0F;
    }

    /** Host-internal: sets the render distance in blocks. */
    public void setRenderDistance(float blocks) {
        this.renderDistance = blocks;
    }

    /** Position + colour shader. */
    public static ShaderInstance m_172811_() {
        return builtInShader("position_color", DefaultVertexFormat.f_85815_);
    }

    /** Position + uv shader. */
    public static ShaderInstance m_172817_() {
        return builtInShader("position_tex", DefaultVertexFormat.f_85817_);
    }

    /** Position + colour + uv shader. */
    public static ShaderInstance m_172820_() {
        return builtInShader("position_color_tex", DefaultVertexFormat.f_85818_);
    }

    /** Entity shader (by call site). */
    public static ShaderInstance m_172661_() {
        return builtInShader("entity_m_172661_", DefaultVertexFormat.f_85812_);
    }

    /** Entity shader (by call site). */
    public static ShaderInstance m_172679_() {
        return builtInShader("entity_m_172679_", DefaultVertexFormat.f_85812_);
    }

    /** Entity shader (by call site). */
    public static ShaderInstance m_172700_() {
        return builtInShader("entity_m_172700_", DefaultVertexFormat.f_85812_);
    }

    /** Entity shader (by call site). */
    public static ShaderInstance m_172749_() {
        return builtInShader("entity_m_172749_", DefaultVertexFormat.f_85812_);
    }
}
