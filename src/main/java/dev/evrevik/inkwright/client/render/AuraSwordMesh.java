/*
 * Loads a triangle mesh from a little-endian binary resource, rebuilds a static GPU vertex buffer
 * from it on each resource reload, and draws it as a sword, either scaled around a stand point or
 * held. The reload listener reads the bytes; upload and textures then run on the render thread,
 * filling the static mesh, staging buffer and texture registrations that draw reads later. The
 * shaders handler fills the shader field, and draw does nothing until both shader and mesh exist.
 * BladeTexture loads each map as RGBA, can replace its alpha with a luminance mask, and uploads it
 * with a full mipmap chain.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AuraSwordMesh extends RenderType {
public static final float HELD_LENGTH = 1.8F;
	public static final float RIDDEN_LENGTH = 4.2F;
    public static final float STAND_X = -0.077113F;
    public static final float STAND_Y = 0.316359F;
	public static final float STAND_Z = -0.006141F;

	/**
	 * These caps keep the size check in upload inside int range: 36 + 80000*32 + 400000*4 =
	 * 4,160,036 bytes.
	 */
	private static final int MAX_VERTICES = 80_000;
	private static final int MAX_INDICES = 400_000;
	/**
	 * The first little-endian int of the mesh file must equal this value, or upload rejects the
	 * file.
	 */
	private static final int MAGIC = 0x49575031;

	/**
	 * Stays null until the shader registration callback runs; MATERIAL's supplier and draw read it
	 * lazily for this reason.
	 */
	private static ShaderInstance shader;

	private AuraSwordMesh(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean affectsCrumbling, boolean sortOnUpload,
			Runnable setup, Runnable clear) {
		super(name, format, mode, size, affectsCrumbling, sortOnUpload, setup, clear);
	}

    public static final ResourceLocation TEXTURE = new ResourceLocation("inkwright", "textures/aura/spirit_blade.jpg");
    private static final ResourceLocation GLOW_MASK = new ResourceLocation("inkwright", "textures/aura/spirit_blade_glow.png");
    private static final ResourceLocation SURFACE_MAP = new ResourceLocation("inkwright", "textures/aura/spirit_blade_surface.jpg");
    private static final ResourceLocation NORMAL_MAP = new ResourceLocation("inkwright", "textures/aura/spirit_blade_normal.jpg");
	private static final ResourceLocation MESH = new ResourceLocation("inkwright", "models/aura/spirit_blade.mesh");

	@SubscribeEvent
	public static void shaders(RegisterShadersEvent event) throws IOException {
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				new ResourceLocation("inkwright", "aura_sword"), DefaultVertexFormat.f_85812_), s -> shader = s);
	}

	/**
	 * The shader shard takes a lambda rather than the field's value, because the field is still
	 * null when this static initialiser runs.
	 */
	private static final RenderType MATERIAL = m_173215_("aura_sword_material", DefaultVertexFormat.f_85812_,
			VertexFormat.Mode.TRIANGLES, 256, false, false, CompositeState.m_110628_()
					.m_173292_(new ShaderStateShard(() -> shader))
					.m_173290_(new TextureStateShard(TEXTURE, true, true))
					.m_110671_(f_110152_)
					.m_110677_(f_110154_)
					.m_110661_(f_110110_)
					.m_110691_(false));

	private static VertexBuffer mesh;
	private static BufferBuilder staging;

	@SubscribeEvent
	public static void reload(RegisterClientReloadListenersEvent event) {
		// The file is read on the reload thread, while GPU work is either run directly or queued
		// for the render thread.
		event.registerReloadListener((ResourceManagerReloadListener) manager -> {
			byte[] bytes;
			try (InputStream stream = manager.m_215595_(MESH)) {
				bytes = stream.readAllBytes();
			} catch (IOException bad) {
				// A missing mesh fails the reload rather than leaving an old or empty buffer in
				// place.
				throw new IllegalStateException("Missing spirit blade mesh", bad);
			}
           Runnable upload = () -> { upload(bytes); textures(); };
			if (RenderSystem.isOnRenderThread()) upload.run();
			else RenderSystem.recordRenderCall(upload::run);
		});
	}

    private static void textures() {
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        for (ResourceLocation map : new ResourceLocation[]{TEXTURE, SURFACE_MAP, NORMAL_MAP}) {
            // Skips maps that already hold a BladeTexture, so repeated reloads do not register
            // duplicates; only NORMAL_MAP takes its alpha from GLOW_MASK.
            if (!(manager.m_174786_(map, null) instanceof BladeTexture))
                manager.m_118495_(map, new BladeTexture(map, map == NORMAL_MAP ? GLOW_MASK : null));
        }
    }

	private static void upload(byte[] bytes) {
		// Layout: a 36-byte header (only the first three ints are read), then count vertices of 32
		// bytes each, then indices as 4-byte ints.
		ByteBuffer source = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (source.getInt() != MAGIC) throw new IllegalArgumentException("Invalid spirit blade mesh");
		int count = source.getInt(), indices = source.getInt();
		// The exact-length check rejects truncated or padded files; for example, count=100 and
		// indices=300 require 36+3200+1200 = 4436 bytes.
		if (count < 1 || count > MAX_VERTICES || indices < 3 || indices > MAX_INDICES
				|| indices % 3 != 0 || bytes.length != 36 + count * 32 + indices * 4)
			throw new IllegalArgumentException("Invalid spirit blade bounds");

		// The staging builder is sized from the first mesh loaded and reused for every later
		// reload.
		if (staging == null) staging = new BufferBuilder(indices * DefaultVertexFormat.f_85812_.m_86020_() / 6 + 1);
		BufferBuilder buffer = staging;
		// Validates every index before the buffer begins, so a bad index throws before any vertex
		// is written.
		for (int i = 0; i < indices; i++) {
			int index = source.getInt(36 + count * 32 + i * 4);
			if (index < 0 || index >= count) throw new IllegalArgumentException("Invalid spirit blade index");
		}
		buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85812_);
		// Expands the indexed triangles into plain vertices: each index emits one full vertex, so
		// 300 indices produce 300 vertices.
		for (int i = 0; i < indices; i++) {
			int index = source.getInt(36 + count * 32 + i * 4);
			if (index < 0 || index >= count) throw new IllegalArgumentException("Invalid spirit blade index");
			// Per vertex, the floats at offsets 0-8 are the position, 12-20 the normal, and 24-28
			// the UV; colour is fixed white and light is 0.
			int offset = 36 + index * 32;
			buffer.m_5483_(source.getFloat(offset), source.getFloat(offset + 4), source.getFloat(offset + 8))
					.m_6122_(255, 255, 255, 255)
					.m_7421_(source.getFloat(offset + 24), source.getFloat(offset + 28))
					.m_86008_(OverlayTexture.f_118083_)
					.m_85969_(0)
					.m_5601_(source.getFloat(offset + 12), source.getFloat(offset + 16), source.getFloat(offset + 20))
					.m_5752_();
		}

		// Frees the previous GPU buffer before replacing it, so reloads do not accumulate buffers.
		if (mesh != null) mesh.close();
		mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
		mesh.m_85921_();
		mesh.m_231221_(buffer.m_231175_());
		VertexBuffer.m_85931_();
	}

public static void render(PoseStack pose, MultiBufferSource buffers, int light) {
		// Scale to the ridden length, then move the stand point to the origin.
        Matrix4f matrix = new Matrix4f(pose.m_85850_().m_252922_()).scale(RIDDEN_LENGTH).translate(-STAND_X, -STAND_Y, -STAND_Z);
		draw(matrix, buffers, light);
	}

	/**
	 * Held variant: the pose is applied on top of the current model-view matrix and scaled to the held length.
	 */
	public static void renderHeld(PoseStack pose, MultiBufferSource buffers, int light) {
		// No stand offset is applied here; the mesh origin sits at the pose and is scaled by 1.8.
		Matrix4f matrix = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_())
				.scale(HELD_LENGTH);
		draw(matrix, buffers, light);
		}
    private static void draw(Matrix4f modelView, MultiBufferSource buffers, int light) {
		// Before the first reload or shader registration there is nothing to draw, so the call
		// silently does nothing.
		if (mesh == null || shader == null) return;
        if (ShaderPacks.isActive()) {
            // With a shader pack active, draw through the eyes render type's shader instead of our own.
            RenderType eyes = RenderType.m_110488_(TEXTURE);
			eyes.m_110185_();
            try {
                // The shader is whatever the eyes state setup left bound; if none is bound, the
                // draw is skipped but state is still cleared.
                ShaderInstance vanilla = RenderSystem.getShader();
                if (vanilla != null) {
                    mesh.m_85921_();
                    mesh.m_253207_(modelView, RenderSystem.getProjectionMatrix(), vanilla);
                }
			} finally {
                // The finally block unbinds the buffer and clears the render state even if the
                // draw throws.
                VertexBuffer.m_85931_();
                eyes.m_110188_();
            }
			return;
		}
		MATERIAL.m_110185_();
        try {
            // Units 3 and 4 carry the extra maps, next to the base texture that the material's
            // texture shard binds.
            RenderSystem.setShaderTexture(3, SURFACE_MAP);
            RenderSystem.setShaderTexture(4, NORMAL_MAP);
            // Splits packed light into its low and high 16 bits, for example 0x00F000F0 gives
            // (240, 240).
            shader.m_173348_("LightUV").m_7971_(light & 0xFFFF, light >>> 16);
            mesh.m_85921_();
            mesh.m_253207_(modelView, RenderSystem.getProjectionMatrix(), shader);
        } finally {
            VertexBuffer.m_85931_();
            MATERIAL.m_110188_();
		}
	}

    /** RGBA image: authored colour, with alpha optionally taken from a separate luminance mask. */
    static final class BladeTexture extends AbstractTexture {
        /**
         * The image whose colour is uploaded; alpha, when set, names the mask whose luminance
         * becomes this image's alpha.
         */
        private final ResourceLocation location;
        @Nullable private final ResourceLocation alpha;

        BladeTexture(ResourceLocation location, @Nullable ResourceLocation alpha) {
            this.location = location;
            this.alpha = alpha;
        }

		@Override
        public void m_6704_(ResourceManager manager) throws IOException {
            NativeImage image;
            try (InputStream stream = manager.m_215595_(location)) {
                image = NativeImage.m_85048_(NativeImage.Format.RGBA, stream);
            }
            try {
                if (alpha != null) {
                    try (InputStream stream = manager.m_215595_(alpha);
                            NativeImage mask = NativeImage.m_85048_(NativeImage.Format.LUMINANCE, stream)) {
                        // The mask must match the colour image exactly, since it is read pixel for
                        // pixel.
                        if (mask.m_84982_() != image.m_84982_() || mask.m_85084_() != image.m_85084_())
                            throw new IOException("Spirit blade glow mask is not the base colour's size");
                        for (int y = 0; y < image.m_85084_(); y++) for (int x = 0; x < image.m_84982_(); x++) {
                            // Keeps the low 24 colour bits and puts the mask byte on top, for
                            // example 0xFF336699 with mask 0x80 becomes 0x80336699.
                            image.m_84988_(x, y, (image.m_84985_(x, y) & 0x00FFFFFF) | ((mask.m_85087_(x, y) & 0xFF) << 24));
                        }
                    }
                }
            } catch (IOException | RuntimeException bad) { image.close(); throw bad; }
            // floor(log2) of the larger side: a 1024x512 image gives 31 - 21 = 10 as the highest
            // mip level.
            int levels = 31 - Integer.numberOfLeadingZeros(Math.max(image.m_84982_(), image.m_85084_()));
            Runnable upload = () -> {
                // The image is captured by the lambda, so a queued upload still has its pixels
                // when it runs later.
                TextureUtil.prepareImage(this.m_117963_(), levels, image.m_84982_(), image.m_85084_());
                image.m_85013_(0, 0, 0, 0, 0, image.m_84982_(), image.m_85084_(), true, false, true, true);
                // Builds the lower mip levels on the GPU from level 0, which is the only level
                // uploaded.
                GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D);
                // Sets both inherited flags to true, matching the override below that always
                // passes true, true.
                this.f_117951_ = this.f_117952_ = true;
            };
            if (RenderSystem.isOnRenderThreadOrInit()) upload.run();
            else RenderSystem.recordRenderCall(upload::run);
        }

        // Always blur and mipmap, whatever filter is requested.
        @Override public void m_117960_(boolean blur, boolean mipmap) { super.m_117960_(true, true); }
    }
}
