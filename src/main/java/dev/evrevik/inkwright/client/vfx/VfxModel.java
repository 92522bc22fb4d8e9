package dev.evrevik.inkwright.client.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.vfx.KeepRule;
import dev.evrevik.inkwright.common.vfx.VfxModels;
import dev.evrevik.inkwright.common.vfx.VfxNode;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws a baked model as a VFX body — the renderer behind {@link VfxNode.Body}.
 *
 * <p>
 * Small models are written vertex by vertex each frame; large ones are built once into a
 * {@link VertexBuffer} and redrawn under a matrix.
 */
public final class VfxModel {

    private VfxModel() {}

    /** The block atlas, which the models' textures are stitched into. */
    public static final ResourceLocation ATLAS = InventoryMenu.f_39692_;

    /** vanilla block-quad vertex stride, in ints: position(3) colour(1) uv(2) lightmap(1) normal(1). */
    private static final int STRIDE = 8;

    /** Full-bright packed lightmap: a VFX body lights itself. */
    private static final int FULLBRIGHT = 0xF000F0;

    /**
     * Any value other than "off", including unset, keeps the bulk path enabled.
     */
    private static final boolean BULK = !"off".equals(System.getProperty("inkwright.modelBulk"));

    /** Bytes in one position-colour-texture-lightmap vertex. */
    private static final int VERTEX_BYTES = 28;

    /** The buffer's vertex format field, found by type rather than by name. */
    private static final Field FORMAT = formatField();

    /** A model's quads unpacked into flat per-vertex arrays. */
    private record Unpacked(int count, float[] pos, double[] normal, float[] uv) {
    }

    /** A baked model's quads with their packing removed, computed once per model. */
    private static final Map<BakedModel, Unpacked> UNPACKED = new WeakHashMap<>();

    /** Quad count from which a model is kept as a built vertex buffer. */
    private static final int HELD_QUADS = 2000;

    /** The render type for the given blend. */
    public static RenderType surface(VfxNode.Colour.Blend blend) {
        // There is no default branch, so a new Blend constant must be added here before this
        // compiles.
        return switch (blend) {
            case ALPHA -> InkwrightRenderTypes.model(ATLAS);
            case ADDITIVE -> InkwrightRenderTypes.modelAdditive(ATLAS);
            case DECAL -> InkwrightRenderTypes.decal(ATLAS);
        };
    }

    /**
     * Draw one body in the given frame.
     *
     * @param light 0..1: how strongly the body is shaded by the fixed key light (0 = even).
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, RenderType surface,
            VfxMesh.Frame frame, String model, float light, int rgb, float alpha) {
        // At or below this, a8 = (int) (alpha * 255) is 0, so nothing visible would be written.
        if (alpha <= 0.003F) {
            return;
        }
        VfxModels.Model m = VfxModels.of(model);
        if (m == null) {
            return;
        }
        var baked = Minecraft.m_91087_().m_91304_().getModel(m.location());
        if (baked == null) {
            return;
        }

        // The top byte of rgb is ignored. For example, 0xFF8000 gives r = 1, g ≈ 0.502, b = 0.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        // Fetch the quads once: their count decides whether the model is stored.
        List<BakedQuad> quads = baked.m_213637_(null, null, RandomSource.m_216335_(42));

        // Large models are kept as a built vertex buffer and redrawn under a matrix.
        if (quads.size() >= HELD_QUADS && STORE && RenderSystem.isOnRenderThread()) {
            // The origin is left out of the key because a stored build is translated by it at draw
            // time. A change in axes, scale or light makes a new key and a new build.
            Stored key = new Stored(baked, frame.right(), frame.up(), frame.forward(), frame.scale(),
                    light);
            // A key that is neither stored nor admitted by RULE falls through to the per-frame
            // path.
            if (stillEnough(key)) {
                drawStored(pose, buffers, surface, frame, key, quads, light, r, g, b, alpha);
                return;
            }
        }

        VertexConsumer vc = buffers.m_6299_(surface);
        Matrix4f mat = pose.m_85850_().m_252922_();
        Unpacked model0 = unpacked(baked, quads);
        if (vc instanceof BufferBuilder out && bulk(out)) {
            write(model0, mat, frame, light, r, g, b, alpha, out, null);
        } else {
            write(model0, mat, frame, light, r, g, b, alpha, null, vc);
        }
    }

    /**
     * Whether the raw bulk path may write into this buffer: only when its format is the one
     * {@code write} lays out.
     */
    private static boolean bulk(BufferBuilder out) {
        if (!BULK || FORMAT == null) {
            return false;
        }
        try {
            // The format is compared by identity against the one format {@code write} lays out.
            // Any other format uses the per-vertex path.
            return FORMAT.get(out) == DefaultVertexFormat.f_85820_;
        } catch (IllegalAccessException denied) {
            return false;
        }
    }

    /**
     * Takes the first declared field of type VertexFormat. Returns null when there is none or it
     * cannot be made accessible, which turns the bulk path off.
     */
    private static Field formatField() {
        for (Field field : BufferBuilder.class.getDeclaredFields()) {
            if (field.getType() == VertexFormat.class) {
                try {
                    field.setAccessible(true);
                    return field;
                } catch (RuntimeException denied) {
                    // Not accessible: the per-vertex path is used instead.
                    return null;
                }
            }
        }
        return null;
    }

    private static Unpacked unpacked(BakedModel baked, List<BakedQuad> quads) {
        var known = UNPACKED.get(baked);
        // A cached entry is reused only while its vertex count matches the current quads. Entries
        // drop out once the model itself is no longer referenced.
        if (known != null && known.count() == quads.size() * 4) {
            return known;
        }
        int n = quads.size() * 4;
        float[] pos = new float[n * 3];
        double[] normal = new double[n * 3];
        float[] uv = new float[n * 2];
        int v = 0;
        for (var quad : quads) {
            int[] data = quad.m_111303_();
            for (int i = 0; i < 4; i++) {
                // Each vertex spans STRIDE ints: 0..2 position, 4..5 uv, 7 packed normal.
                int at = i * STRIDE;
                pos[v * 3] = Float.intBitsToFloat(data[at]);
                pos[v * 3 + 1] = Float.intBitsToFloat(data[at + 1]);
                pos[v * 3 + 2] = Float.intBitsToFloat(data[at + 2]);
                int packed = data[at + 7];
                // Each normal byte is signed. Dividing by 127 maps 127 to 1.0 and -127 to -1.0.
                normal[v * 3] = (byte) (packed & 0xFF) / 127.0;
                normal[v * 3 + 1] = (byte) ((packed >> 8) & 0xFF) / 127.0;
                normal[v * 3 + 2] = (byte) ((packed >> 16) & 0xFF) / 127.0;
                uv[v * 2] = Float.intBitsToFloat(data[at + 4]);
                uv[v * 2 + 1] = Float.intBitsToFloat(data[at + 5]);
                v++;
            }
        }
        Unpacked made = new Unpacked(n, pos, normal, uv);
        UNPACKED.put(baked, made);
        return made;
    }

    /**
     * Transform and shade every vertex: raw into a scratch buffer handed to {@code out} in one
     * {@code putBulkData} when {@code out} is given, otherwise vertex by vertex into
     * {@code generic}.
     */
    private static void write(Unpacked model, Matrix4f m, VfxMesh.Frame frame, float light,
            float r, float g, float b, float alpha, BufferBuilder out, VertexConsumer generic) {
        ByteBuffer to = null;
        if (out != null) {
            // VERTEX_BYTES is 28: three position floats (12), four colour bytes (4), two uv floats
            // (8) and two lightmap shorts (4). For example, 2000 quads make 8000 vertices and
            // 224000 bytes.
            int bytes = model.count() * VERTEX_BYTES;
            if (scratch == null || scratch.capacity() < bytes) {
                // The scratch buffer only grows and is at least 64 KiB, so small models never
                // reallocate. It is one static buffer shared by every call.
                scratch = ByteBuffer.allocateDirect(Math.max(bytes, 1 << 16))
                        .order(ByteOrder.nativeOrder());
            }
            to = scratch;
            to.clear();
        }
        Vec3 o = frame.origin(), right = frame.right(), up = frame.up(), fwd = frame.forward();
        Vec3 sc = frame.scale();
        Vec3 key = VfxNode.Body.KEY;

        // Hoist the matrix components and the constant lightmap out of the vertex loop.
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
        float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
        float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
        float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        // Alpha is truncated, so 1.0 gives 255. light240 written into both halves equals
        // FULLBRIGHT's 0xF000F0.
        int a8 = (int) (alpha * 255), light240 = 0xF0;
        float[] pos = model.pos();

        double[] normal = model.normal();
        float[] uv = model.uv();

        for (int v = 0; v < model.count(); v++) {
            // Model space scaled per axis. Position and direction separate here: a facing must
            // not be shrunk with the box it faces.
            double ax = pos[v * 3] * sc.f_82479_, ay = pos[v * 3 + 1] * sc.f_82480_, az = pos[v * 3 + 2] * sc.f_82481_;
            float px = (float) (o.f_82479_ + right.f_82479_ * ax + up.f_82479_ * ay + fwd.f_82479_ * az);
            float py = (float) (o.f_82480_ + right.f_82480_ * ax + up.f_82480_ * ay + fwd.f_82480_ * az);
            float pz = (float) (o.f_82481_ + right.f_82481_ * ax + up.f_82481_ * ay + fwd.f_82481_ * az);

            double nx = normal[v * 3], ny = normal[v * 3 + 1], nz = normal[v * 3 + 2];
            double dx = right.f_82479_ * nx + up.f_82479_ * ny + fwd.f_82479_ * nz;
            double dy = right.f_82480_ * nx + up.f_82480_ * ny + fwd.f_82480_ * nz;
            double dz = right.f_82481_ * nx + up.f_82481_ * ny + fwd.f_82481_ * nz;
            double ln = Math.sqrt(dx * dx + dy * dy + dz * dz);
            float lit = 1f;
            // A zero-length direction has no facing, so the vertex stays unshaded at lit 1.
            if (ln >= 1e-9) {
                // The dot with the key is mapped from -1..1 to 0..1 and squared. With light 0.5, a
                // face turned away gets 0.5 and a face toward the key gets 1. With light 0, every
                // face gets 1.
                double w = (dx * key.f_82479_ + dy * key.f_82480_ + dz * key.f_82481_) / ln * .5 + .5;
                lit = (float) (1.0 - light + light * w * w);
            }

            // Column-major: m30, m31 and m32 carry the translation.
            float tx = m00 * px + (m10 * py + (m20 * pz + m30));
            float ty = m01 * px + (m11 * py + (m21 * pz + m31));
            float tz = m02 * px + (m12 * py + (m22 * pz + m32));
            // With light in 0..1, lit stays within 1 - light .. 1, so channels stay in 0..255 for
            // r, g and b in 0..1.
            int r8 = (int) (r * lit * 255), g8 = (int) (g * lit * 255), b8 = (int) (b * lit * 255);
            if (to != null) {
                to.putFloat(tx);
                to.putFloat(ty);
                to.putFloat(tz);
                // Bytes go out in position, colour, uv, lightmap order. This matches the one
                // format {@code bulk} accepts, so the two must change together.
                to.put((byte) r8);
                to.put((byte) g8);
                to.put((byte) b8);
                to.put((byte) a8);

                to.putFloat(uv[v * 2]);
                to.putFloat(uv[v * 2 + 1]);

                to.putShort((short) light240);
                to.putShort((short) light240);
            } else {
                generic.m_5483_(tx, ty, tz).m_6122_(r8, g8, b8, a8)
                        .m_7421_(uv[v * 2], uv[v * 2 + 1]).m_85969_(FULLBRIGHT).m_5752_();
            }
        }
        if (to != null) {
            // Flip limits the buffer to exactly the bytes written this call, count * 28, so a
            // larger leftover capacity is not sent.
            to.flip();
            out.putBulkData(to);
        }
    }

    private static ByteBuffer scratch;


    // === The stored model path ===
    //
    // Large models kept as built vertex buffers, freed once idle.
    private static final boolean STORE = !"off".equals(System.getProperty("inkwright.modelStore"));

    /** How long a stored build may go undrawn before it is freed. */
    private static final long STORE_IDLE_NANOS = 5_000_000_000L;

    /** Key of a stored build: the model and the frame axes, scale and light it was built with. */
    private record Stored(BakedModel baked, Vec3 right, Vec3 up, Vec3 forward, Vec3 scale,
                          float light) {
    }

    /** A stored vertex buffer and when it was last drawn. */
    private static final class Held {

        final VertexBuffer buffer;
        long used;

        Held(VertexBuffer buffer) {
            this.buffer = buffer;
        }
    }

    private static final Map<Stored, Held> STORE_MAP = new HashMap<>();

    /** When idle stored builds were last swept. */
    private static long lastSweep;

    /** Decides which new builds may be stored. */
    private static final KeepRule<Stored> RULE = new KeepRule<>();

    /** Shared builder for stored builds, reused across builds. */
    private static BufferBuilder builder;
    private static int builds;

    /** Builds so far. */
    public static int builds() {
        return builds;
    }

    /** Whether a build under this key is already stored or may be. */
    private static boolean stillEnough(Stored key) {
        if (STORE_MAP.containsKey(key)) {
            return true;
        }
        return RULE.admit(key, STORE_MAP.size(), System.nanoTime());
    }

    public static int stored() {
        return STORE_MAP.size();
    }

	/**
	 * Draw a stored build, building it first if needed. At most once a second, builds idle
	 * longer than {@link #STORE_IDLE_NANOS} are freed.
	 */
	private static void drawStored(PoseStack pose, MultiBufferSource buffers, RenderType surface,
			VfxMesh.Frame frame, Stored key, List<BakedQuad> quads, float light,
			float r, float g, float b, float alpha) {
		long now = System.nanoTime();
		// The sweep runs at most once a second and only on this stored path. When nothing stored
		// is drawn, idle builds stay allocated.
		if (now - lastSweep > 1_000_000_000L) {
			lastSweep = now;
			Iterator<Held> it = STORE_MAP.values().iterator();
			while (it.hasNext()) {
				var held = it.next();
				if (now - held.used > STORE_IDLE_NANOS) {
					// The buffer is closed before the entry is removed, so a freed build keeps no
					// GPU memory.
					held.buffer.close();
					it.remove();
				}
			}
			RULE.sweep(now);
		}

		var held = STORE_MAP.get(key);
		if (held == null) {
			held = new Held(build(frame, quads, light));
			STORE_MAP.put(key, held);
		}
		// Marking it used after the sweep keeps this build from being freed while it is drawn each
		// frame.
		held.used = now;

		if (buffers instanceof MultiBufferSource.BufferSource source) {
			source.m_173043_();
		}

		Vec3 o = frame.origin();
		// Model-view, then pose, then the frame origin. The build holds positions relative to the
		// origin, so the origin is applied here as a translation.
		Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix())
				.mul(pose.m_85850_().m_252922_())
				.translate((float) o.f_82479_, (float) o.f_82480_, (float) o.f_82481_);
		surface.m_110185_();
		// The build baked only a grey shade with alpha 1, so tint and alpha come from the shader
		// colour. It is reset afterwards so later draws are not tinted.
		RenderSystem.setShaderColor(r, g, b, alpha);
		held.buffer.m_85921_();
		held.buffer.m_253207_(view, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
		VertexBuffer.m_85931_();
		RenderSystem.setShaderColor(1, 1, 1, 1);
		surface.m_110188_();
	}

    private static VertexBuffer build(VfxMesh.Frame frame, List<BakedQuad> quads, float light) {
        Vec3 right = frame.right(), up = frame.up(), fwd = frame.forward(), sc = frame.scale();
        Vec3 key = VfxNode.Body.KEY;
        if (builder == null) {
            // The capacity is sized from the first model built only. Later builds reuse the same
            // builder.
            builder = new BufferBuilder(quads.size() * 4 * DefaultVertexFormat.f_85820_.m_86020_());
        }
        builds++;
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);
        for (var quad : quads) {
            int[] data = quad.m_111303_();
            for (int i = 0; i < 4; i++) {
                int at = i * STRIDE;
                // Vertices are built in the frame's axes and scale, which is why the store is
                // keyed by them.
                double ax = Float.intBitsToFloat(data[at]) * sc.f_82479_;
                double ay = Float.intBitsToFloat(data[at + 1]) * sc.f_82480_;
                double az = Float.intBitsToFloat(data[at + 2]) * sc.f_82481_;
                int packed = data[at + 7];
                double nx = (byte) (packed & 0xFF) / 127.0;
                double ny = (byte) ((packed >> 8) & 0xFF) / 127.0;
                double nz = (byte) ((packed >> 16) & 0xFF) / 127.0;
                double dx = right.f_82479_ * nx + up.f_82479_ * ny + fwd.f_82479_ * nz;
                double dy = right.f_82480_ * nx + up.f_82480_ * ny + fwd.f_82480_ * nz;
                double dz = right.f_82481_ * nx + up.f_82481_ * ny + fwd.f_82481_ * nz;
                double ln = Math.sqrt(dx * dx + dy * dy + dz * dz);
                float lit = 1f;
                if (ln >= 1e-9) {
                    double w = (dx * key.f_82479_ + dy * key.f_82480_ + dz * key.f_82481_) / ln * .5 + .5;
                    lit = (float) (1.0 - light + light * w * w);
                }
                builder.m_5483_((float) (right.f_82479_ * ax + up.f_82479_ * ay + fwd.f_82479_ * az),
                                (float) (right.f_82480_ * ax + up.f_82480_ * ay + fwd.f_82480_ * az),
                                (float) (right.f_82481_ * ax + up.f_82481_ * ay + fwd.f_82481_ * az))
                        .m_85950_(lit, lit, lit, 1)
                        .m_7421_(Float.intBitsToFloat(data[at + 4]),
                                Float.intBitsToFloat(data[at + 5]))
                        .m_85969_(FULLBRIGHT)
                        .m_5752_();
            }
        }
        // STATIC usage fits a build that is redrawn across many frames.
        var buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        return buffer;
    }

}
