/*
 * Uploads each RigModel's mesh once into GPU objects (a vertex array with interleaved position,
 * normal and UV, an index buffer, and a buffer texture holding joint indices and weights), then
 * draws it with the skinning shader, recomputing the joint palette from a pose on every draw.
 * Meshes are cached per model object in a static map: get builds on first use, and reset deletes
 * every GL object and empties the cache; RigAssets calls both from the render thread. The static
 * shader field is assigned from RigClientSetup's shader callback, and the SkinData uniform
 * location is cached per shader instance. The constructor and draw both save the GL bindings they
 * change and restore them in finally blocks.
 */
package dev.evrevik.inkwright.client.render.rig;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.IdentityHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

final class GpuRigMesh {
    static ShaderInstance shader;
    private static ShaderInstance skinDataShader;
    private static int skinDataLocation;

    /**
     * Keyed by object identity rather than equals, so two distinct model objects never share GL
     * objects.
     */
    private static final IdentityHashMap<RigModel, GpuRigMesh> MESHES = new IdentityHashMap<>();

    /**
     * The constructor uploads to the GPU and may throw IllegalArgumentException; computeIfAbsent
     * then records no entry, so the next call tries again.
     */
    static GpuRigMesh get(RigModel model) {
        return MESHES.computeIfAbsent(model, GpuRigMesh::new);
    }

    /**
     * Deletes the GL objects of every cached mesh before clearing, and drops the cached shader so
     * the SkinData location is looked up again on the next draw.
     */
    static void reset() {
        for (GpuRigMesh mesh : MESHES.values()) {
            mesh.close();
        }
        MESHES.clear();
        skinDataShader = null;
    }

    /**
     * Compared by reference: when a reload assigns a new shader instance, the location is queried
     * once for it and then reused until the instance changes again.
     */
    private static int skinDataLocation() {
        if (skinDataShader != shader) {
            skinDataLocation = GL33.glGetUniformLocation(shader.m_108943_(), "SkinData");
            skinDataShader = shader;
        }
        return skinDataLocation;
    }

    private final int vao;
    private final int vertices;
    private final int indices;
    private final int skinBuffer;
    private final int skinTexture;
    private final int count;
    private final int influenceGroups;
    static final int MAX_JOINTS = 64;
    /**
     * 64 joints times 12 floats gives 768 floats; model.palette fills it on each draw, and the
     * same array is reused instead of being allocated per frame.
     */
    private final float[] palette = new float[MAX_JOINTS * 12];

    private GpuRigMesh(RigModel model) {
        // Caps the layout at 64 joints and 12 influences per vertex, which is at most three groups
        // of four.
        if (model.jointNodes.length > MAX_JOINTS || model.influences > 12) {
            throw new IllegalArgumentException("Unsupported GPU rig layout");
        }
        // Rounds up to whole groups of four; for example 5 influences gives (5 + 3) / 4 = 2
        // groups, with the second group padded by three empty slots.
        influenceGroups = (model.influences + 3) / 4;
        // Saves the current bindings so that building a mesh leaves the caller's GL state as it
        // was.
        int oldVao = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
        int oldArray = GL33.glGetInteger(GL33.GL_ARRAY_BUFFER_BINDING);
        int oldSkin = GL33.glGetInteger(GL31.GL_TEXTURE_BUFFER);
        int oldTexture = GL33.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        this.vao = GL33.glGenVertexArrays();
        this.vertices = GL33.glGenBuffers();
        this.indices = GL33.glGenBuffers();
        this.skinBuffer = GL33.glGenBuffers();
        this.skinTexture = GL33.glGenTextures();
        this.count = model.indices.length;
        // Eight floats per vertex (3 position, 3 normal, 2 UV), which is the 32-byte stride used
        // for the attribute pointers below.
        FloatBuffer data = MemoryUtil.memAllocFloat(model.positions.length / 3 * 8);
        // Each group takes 8 floats, four joint indices followed by four weights, which is two
        // RGBA32F texels; with 2 groups that is 16 floats, or 4 texels, per vertex.
        FloatBuffer weights = MemoryUtil.memAllocFloat(model.positions.length / 3 * influenceGroups * 8);
        try {
            for (int v = 0; v < model.positions.length / 3; v++) {
                data.put(model.positions, v * 3, 3).put(model.normals, v * 3, 3).put(model.uv, v * 2, 2);
                for (int group = 0; group < influenceGroups; group++) {
                    for (int k = 0; k < 4; k++) {
                        int i = group * 4 + k;
                        // Slots past the model's influence count get joint 0 with weight 0, so the
                        // padding adds nothing to the skinned result.
                        weights.put(i < model.influences ? model.joints[v * model.influences + i] : 0F);
                    }
                    for (int k = 0; k < 4; k++) {
                        int i = group * 4 + k;
                        weights.put(i < model.influences ? model.weights[v * model.influences + i] : 0F);
                    }
                }
            }
            // Flipping sets the limit to what was written, so glBufferData uploads exactly the
            // filled floats.
            data.flip();
            weights.flip();
            GL33.glBindVertexArray(vao);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertices);
            GL33.glBufferData(GL33.GL_ARRAY_BUFFER, data, GL33.GL_STATIC_DRAW);
            // Only attributes 0, 5 and 2 come from the vertex buffer, at byte offsets 0, 12 and
            // 24; attributes 1, 3 and 4 stay as constant values that draw sets.
            int[] locations = {0, 5, 2};
            int[] sizes = {3, 3, 2};
            int[] offsets = {0, 12, 24};
            for (int i = 0; i < 3; i++) {
                GL33.glEnableVertexAttribArray(locations[i]);
                GL33.glVertexAttribPointer(locations[i], sizes[i], GL33.GL_FLOAT, false, 32, offsets[i]);
            }
            // The element-buffer binding is part of the vertex array's state, so it is not
            // restored separately; rebinding the old vertex array in finally brings back the old
            // one.
            GL33.glBindBuffer(GL33.GL_ELEMENT_ARRAY_BUFFER, indices);
            GL33.glBufferData(GL33.GL_ELEMENT_ARRAY_BUFFER, model.indices, GL33.GL_STATIC_DRAW);
            GL33.glBindBuffer(GL31.GL_TEXTURE_BUFFER, skinBuffer);
            GL33.glBufferData(GL31.GL_TEXTURE_BUFFER, weights, GL33.GL_STATIC_DRAW);
            GL33.glBindTexture(GL31.GL_TEXTURE_BUFFER, skinTexture);
            // Exposes skinBuffer to the shader as RGBA32F texels, each holding either four joint
            // indices or four weights.
            GL33.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, skinBuffer);
        } finally {
            MemoryUtil.memFree(data);
            MemoryUtil.memFree(weights);
            GL33.glBindVertexArray(oldVao);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, oldArray);
            GL33.glBindBuffer(GL31.GL_TEXTURE_BUFFER, oldSkin);
            GL33.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldTexture);
        }
    }

    /**
     * Uses the RenderSystem state current at the call for matrices, fog, lights and samplers, adds
     * this mesh's palette and skin data, then draws all indices as triangles.
     */
    void draw(RigModel model, RigModel.Pose pose, Matrix4f matrix, String rig, int light, int overlay,
            float dissolve, float r, float g, float b) {
        RenderType material = AuctioneerMaterial.gpuSurface(rig);
        // Paired with material.m_110188_() in the outer finally, so it runs even when a later step
        // throws.
        material.m_110185_();
        int oldVao = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
        try {
            // Only units 0 to 4 go to Sampler0 to Sampler4, which leaves unit 5 free for the skin
            // buffer texture.
            for (int slot = 0; slot < 5; slot++) {
                shader.m_173350_("Sampler" + slot, RenderSystem.getShaderTexture(slot));
            }
            shader.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
            shader.m_173348_("ObjectMat").m_5679_(matrix);
            shader.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
            shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
            shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
            shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
            shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
            shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
            shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
            RenderSystem.setupShaderLights(shader);
            model.palette(pose, palette);
            shader.m_173348_("InfluenceGroups").m_142617_(influenceGroups);
            shader.m_173348_("Bones").m_5941_(palette);
            shader.m_173348_("Dissolve").m_5985_(dissolve);
            // Of the looked-up uniforms, only Emissive is checked for null, so a shader without it
            // still draws.
            Uniform glow = shader.m_173348_("Emissive");
            if (glow != null) {
                glow.m_5985_(model.emissive);
            }
            shader.m_173348_("DissolveColor").m_5889_(r, g, b);
            shader.m_173363_();
            // Saves the active texture unit and the buffer texture bound on unit 5 so that both
            // are restored after the draw.
            int active = GL33.glGetInteger(GL33.GL_ACTIVE_TEXTURE);
            GL33.glActiveTexture(GL33.GL_TEXTURE5);
            int oldTexture = GL33.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            try {
                GL33.glBindTexture(GL31.GL_TEXTURE_BUFFER, skinTexture);
                GL33.glUniform1i(skinDataLocation(), 5);
                GL33.glBindVertexArray(vao);
                // Attribute 1 has no array, so this constant sets it to opaque white for every
                // vertex.
                GL33.glVertexAttrib4f(1, 1F, 1F, 1F, 1F);
                // The subtraction binds before &, so the mask is 65535, giving the low and high 16
                // bits; for example 0x00F000F0 becomes (240, 240).
                GL33.glVertexAttribI2i(3, overlay & 65536 - 1, overlay >>> 16);
                GL33.glVertexAttribI2i(4, light & 65536 - 1, light >>> 16);
                // Offset 0 into the element buffer held by the vertex array; count is the model's
                // full index count.
                GL33.glDrawElements(GL33.GL_TRIANGLES, count, GL33.GL_UNSIGNED_INT, 0L);
            } finally {
                GL33.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldTexture);
                GL33.glActiveTexture(active);
                GL33.glBindVertexArray(oldVao);
                shader.m_173362_();
            }
        } finally {
            material.m_110188_();
        }
    }

    /**
     * Deletes all five GL objects; it is called only from reset, which also removes the mesh from
     * the cache.
     */
    private void close() {
        GL33.glDeleteVertexArrays(vao);
        GL33.glDeleteBuffers(vertices);
        GL33.glDeleteBuffers(indices);
        GL33.glDeleteBuffers(skinBuffer);
        GL33.glDeleteTextures(skinTexture);
    }
}
