// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance (with Forge 47's ResourceLocation constructor): only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Reads the shader's json (assets/NS/shaders/core/NAME.json) for its declared uniforms and samplers; compiles
 * nothing. A missing json throws IOException, as a missing shader does.
 */
public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY = new AbstractUniform();

    private final String name;
    private final VertexFormat vertexFormat;
    private final int programId;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Object> samplers = new HashMap<>();

    public final Uniform f_173308_;
    public final Uniform f_173309_;
    public final Uniform f_173312_;
    public final Uniform f_173315_;
    public final Uniform f_173316_;
    public final Uniform f_173317_;
    public final Uniform f_202432_;
    public final Uniform f_200956_;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this(location.toString(), format, readJson(provider, location));
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this(provider, new ResourceLocation(name), format);
    }

    /** Host-internal: a vanilla shader (no json here) with the standard uniforms declared. */
    public static ShaderInstance builtIn(String name, VertexFormat format) {
        JsonObject root = new JsonObject();
        JsonArray list = new JsonArray();
        String[][] std = {{"ModelViewMat", "matrix4x4", "16"}, {"ProjMat", "matrix4x4", "16"},
                {"IViewRotMat", "matrix3x3", "9"}, {"ColorModulator", "float", "4"}, {"FogStart", "float", "1"},
                {"FogEnd", "float", "1"}, {"FogColor", "float", "4"}, {"FogShape", "int", "1"},
                {"Light0_Direction", "float", "3"}, {"Light1_Direction", "float", "3"}, {"GameTime", "float", "1"},
                {"ScreenSize", "float", "2"}, {"LineWidth", "float", "1"}, {"TextureMat", "matrix4x4", "16"}};
        for (String[] u : std) {
            JsonObject o = new JsonObject();
            o.addProperty("name", u[0]);
            o.addProperty("type", u[1]);
            o.addProperty("count", Integer.parseInt(u[2]));
            list.add(o);
        }
        root.add("uniforms", list);
        JsonArray samplers = new JsonArray();
        for (int i = 0; i < 3; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("name", "Sampler" + i);
            samplers.add(o);
        }
        root.add("samplers", samplers);
        return new ShaderInstance(name, format, root);
    }

    private static JsonObject readJson(ResourceProvider provider, ResourceLocation location) throws IOException {
        ResourceLocation json = new ResourceLocation(location.m_135827_(), "shaders/core/" + location.m_135815_() + ".json");
        try (InputStream in = provider.m_215595_(json)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("Failed to read shader " + json + ": " + e.getMessage(), e);
        }
    }

    private ShaderInstance(String name, VertexFormat format, JsonObject root) {
        this.name = name;
        this.vertexFormat = format;
        readSamplers(root);
        readUniforms(root);
        // The program id here is a fresh texture id, where the real class gets a newly created GL
        // program.
        this.programId = TextureUtil.generateTextureId();
        f_173308_ = m_173348_("ModelViewMat");
        f_173309_ = m_173348_("ProjMat");
        f_173312_ = m_173348_("ColorModulator");
        f_173315_ = m_173348_("FogStart");
        f_173316_ = m_173348_("FogEnd");
        f_173317_ = m_173348_("FogColor");
        f_202432_ = m_173348_("FogShape");
        f_200956_ = m_173348_("IViewRotMat");
    }

    private void readSamplers(JsonObject root) {
        JsonArray list = root.has("samplers") ? root.getAsJsonArray("samplers") : new JsonArray();
        for (JsonElement e : list) {
            samplerNames.add(e.getAsJsonObject().get("name").getAsString());
        }
    }

    private void readUniforms(JsonObject root) {
        JsonArray list = root.has("uniforms") ? root.getAsJsonArray("uniforms") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject u = e.getAsJsonObject();
            String uname = u.get("name").getAsString();
            // A missing type or count falls back here to float or 1, where the real class throws
            // for either.
            String type = u.has("type") ? u.get("type").getAsString() : "float";
            int count = u.has("count") ? u.get("count").getAsInt() : 1;
            Uniform uniform = new Uniform(uname, type, count);
            if (u.has("values")) {
                JsonArray values = u.getAsJsonArray("values");
                // Any number of values is taken here, where the real class rejects a values array
                // whose length is neither 1 nor the count.
                float[] v = new float[values.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = values.get(i).getAsFloat();
                }
                uniform.m_5941_(v);
            }
            uniforms.put(uname, uniform);
        }
    }

    /** Host-internal. */
    public String name() {
        return name;
    }

    /** Host-internal. */
    public VertexFormat vertexFormat() {
        return vertexFormat;
    }

    public int m_108943_() {
        return programId;
    }

    /** The declared uniform of that name, or null when the json does not declare it. */
    public Uniform m_173348_(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** The declared uniform, or one that drops what it is given. */
    public AbstractUniform m_173356_(String uniformName) {
        Uniform u = uniforms.get(uniformName);
        return u != null ? u : DUMMY;
    }

    public void m_173350_(String samplerName, Object texture) {
        samplers.put(samplerName, texture);
    }

    /** Host-internal: what was bound to a sampler name. */
    public Object samplerValue(String samplerName) {
        return samplers.get(samplerName);
    }

    public List<String> samplerNames() {
        return Collections.unmodifiableList(samplerNames);
    }

    /**
     * This method and the one below have empty bodies here, where the real class binds and unbinds
     * its GL program and textures.
     */
    public void m_173363_() {
    }

    public void m_173362_() {
    }

    /**
     * Closing frees nothing here, where the real class releases its GL program.
     */
    @Override
    public void close() {
    }
}
