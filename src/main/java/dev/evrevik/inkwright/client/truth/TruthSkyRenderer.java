/*
 * Draws the reveal's custom sky and floor, both driven by a progress value p from
 * TruthPresentation. drawSky paints a cube that darkens from white as p rises. Once p is above
 * zero, it lays a textured sphere and billboarded stars over the cube, each fading in on its own
 * schedule. drawFloor draws a disc of rings under the room, whose veil clears from the outside in.
 * Sphere vertices and stars are built once into static arrays at class load and reused every
 * frame. Each public draw sets its own render state and puts it back in a finally block.
 */
package dev.evrevik.inkwright.client.truth;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TruthSkyRenderer {
    private static final ResourceLocation GALAXY =
            new ResourceLocation("inkwright", "textures/environment/truth/galaxy.png");
    /**
     * Sphere tessellation: 64 × 32 quads at four vertices each gives 8192 entries in PANORAMA.
     */
    private static final int LONGITUDE = 64;
    private static final int LATITUDE = 32;
    private static final int STAR_COUNT = 640;
    private static final float[][] PANORAMA = panorama();
    private static final Star[] STARS = stars();
    private static final int FLOOR_SLICES = 64;
    /**
     * Radii of the floor ring boundaries. The eight entries bound seven bands, and each band is
     * split into 64 slices, giving 448 quads.
     */
    private static final float[] FLOOR_RINGS = {0F, 5F, 11F, 20F, 38F, 72F, 144F, 256F};

    private TruthSkyRenderer() {}

    public static void drawSky(PoseStack poses, Camera camera, float partialTick) {
        float p = TruthPresentation.progress(partialTick);
        // Depth test and depth writes are off so the sky lies behind everything regardless of
        // distance. Culling is off because the camera sits inside the cube and the sphere.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        try {
            Matrix4f matrix = poses.m_85850_().m_252922_();
            drawBackground(matrix, p);
            // At p = 0 only the white cube is drawn.
            if (p > 0F) {
                drawPanorama(matrix, p);
                drawStars(matrix, camera, p, partialTick);
            }
        } finally {
            // Runs even if a draw throws, so later rendering does not inherit the sky's state.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }
    }

    /** Cube around the camera fading from white towards near-black as progress rises. */
    private static void drawBackground(Matrix4f matrix, float p) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // At p = 1 the colour reaches (0.018, 0.026, 0.054); at p = 0 it is pure white.
        float r = 1F - 0.982F * p;
        float g = 1F - 0.974F * p;
        float blue = 1F - 0.946F * p;
        // A half-size of 180 encloses the panorama sphere of radius 150 and the stars, which lie
        // at most 126 out.
        float d = 180F;
        float[][] corners = {
                {-d, -d, -d}, {d, -d, -d}, {d, d, -d}, {-d, d, -d},
                {-d, -d, d}, {d, -d, d}, {d, d, d}, {-d, d, d}
        };
        // Each row is four indices into corners forming one face, six faces in all.
        int[][] faces = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7},
                {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};
        for (int[] face : faces) {
            for (int corner : face) {
                float[] v = corners[corner];
                b.m_252986_(matrix, v[0], v[1], v[2]).m_85950_(r, g, blue, 1F).m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void drawPanorama(Matrix4f matrix, float p) {
        // Falls back to a stock shader while the registrar has no panorama shader.
        RenderSystem.setShader(() ->
                TruthPresentationRegistrars.panoramaShader() != null
                        ? TruthPresentationRegistrars.panoramaShader()
                        : GameRenderer.m_172820_());
        RenderSystem.setShaderTexture(0, GALAXY);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (float[] v : PANORAMA) {
            // v[5] staggers the fade-in per patch of sky
            float alpha = smooth(Mth.m_14036_(p * 1.65F - v[5] * 0.65F, 0F, 1F));
            b.m_252986_(matrix, v[0], v[1], v[2]).m_7421_(v[3], v[4])
                    .m_85950_(1F, 1F, 1F, alpha).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void drawStars(Matrix4f matrix, Camera camera, float p, float partialTick) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Stars use their own blend function, which is reset to the default at the end of this
        // method.
        RenderSystem.blendFunc(770, 1);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        BlockPos room = TruthPresentation.origin();
        Vec3 eye = camera.m_90583_();
        // slight parallax from the camera's offset to the room centre
        float dx = (float) Mth.m_14008_(eye.f_82479_ - room.m_123341_() - 16.5D, -32D, 32D) * 0.12F;
        float dy = (float) Mth.m_14008_(eye.f_82480_ - room.m_123342_() - 6D, -32D, 32D) * 0.12F;
        float dz = (float) Mth.m_14008_(eye.f_82481_ - room.m_123343_() - 16.5D, -32D, 32D) * 0.12F;
        // Game time in seconds, with partialTick smoothing between ticks; it drives the twinkle.
        double time = (Minecraft.m_91087_().f_91073_.m_46467_() + partialTick) / 20D;
        for (Star s : STARS) {
            // A star starts at its threshold and needs 0.23 of progress to appear. Thresholds lie
            // in 0.04..0.72, so all stars are fully out by p = 0.95, after which alpha twinkles
            // between 0.64 and 1.
            float emergence = smooth(Mth.m_14036_((p - s.threshold) / 0.23F, 0F, 1F));
            float alpha = emergence * (0.82F + 0.18F * (float) Math.sin(time * 0.65D + s.phase));
            if (alpha <= 0.001F) {
                continue;
            }
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0..3 take (side, up) of (-1,-1), (1,-1), (1,1), (-1,1), walking once
                // around the quad's centre.
                float side = corner == 0 || corner == 3 ? -1F : 1F;
                float up = corner < 2 ? -1F : 1F;
                b.m_252986_(matrix,
                                s.x - dx + s.rightX * side + s.upX * up,
                                s.y - dy + s.upY * up,
                                s.z - dz + s.rightZ * side + s.upZ * up)
                        .m_85950_(s.red, s.green, 1F, alpha).m_5752_();
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    public static void drawFloor(PoseStack poses, Camera camera, float partialTick) {
        float p = TruthPresentation.progress(partialTick);
        BlockPos room = TruthPresentation.origin();
        Vec3 eye = camera.m_90583_();
        poses.m_85836_();
        // The offset is the room centre, 1.003 above the room origin's y, measured from the
        // camera. This lets floorVertex give positions relative to that centre.
        poses.m_85837_(room.m_123341_() + 16.5D - eye.f_82479_, room.m_123342_() + 1.003D - eye.f_82480_,
                room.m_123343_() + 16.5D - eye.f_82481_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // The floor writes depth only before the reveal begins; once p passes 0.001 it stops
        // hiding what lies beneath it.
        RenderSystem.depthMask(p <= 0.001F);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        try {
            Matrix4f matrix = poses.m_85850_().m_252922_();
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (int ring = 0; ring < FLOOR_RINGS.length - 1; ring++) {
                float inner = FLOOR_RINGS[ring];
                float outer = FLOOR_RINGS[ring + 1];
                for (int slice = 0; slice < FLOOR_SLICES; slice++) {
                    double angle = Math.PI * 2D * slice / FLOOR_SLICES;
                    double next = Math.PI * 2D * (slice + 1D) / FLOOR_SLICES;
                    // Each slice emits inner, outer, outer, inner to close one quad between
                    // adjacent angles.
                    floorVertex(b, matrix, inner, angle, p);
                    floorVertex(b, matrix, outer, angle, p);
                    floorVertex(b, matrix, outer, next, p);
                    floorVertex(b, matrix, inner, next, p);
                }
            }
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            poses.m_85849_();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }
    }

    /** Outer rings clear first; a faint footing stays near the centre. */
    private static void floorVertex(BufferBuilder b, Matrix4f matrix, float radius, double angle, float p) {
        // Wider rings clear sooner. At p = 0.5, a radius of 256 gives t above 1 and a veil of 0,
        // while radius 0 gives t = 0.5 and a veil of 0.5.
        float veil = 1F - smooth(Mth.m_14036_(p * (1F + radius / 110F), 0F, 1F));
        // Footing falls to zero by radius 22 and peaks at 0.045 at the centre when p = 1. The
        // larger of veil and footing becomes the vertex alpha.
        float footing = 0.045F * p * (1F - smooth(Mth.m_14036_(radius / 22F, 0F, 1F)));
        b.m_252986_(matrix, radius * (float) Math.sin(angle), 0F, radius * (float) Math.cos(angle))
                .m_85950_(1F - p * 0.30F, 1F - p * 0.14F, 1F, Math.max(veil, footing)).m_5752_();
    }

    /**
     * Smoothstep over 0..1, so 0.25 maps to 0.15625 and 0.5 to 0.5, with zero slope at both ends.
     * Callers clamp t before passing it.
     */
    private static float smooth(float t) {
        return t * t * (3F - 2F * t);
    }

    /** Sphere vertices: x, y, z, u, v and a patch value used to stagger the fade-in. */
    private static float[][] panorama() {
        // Each entry holds x, y, z, u, v and patch for one corner.
        float[][] vertices = new float[LONGITUDE * LATITUDE * 4][6];
        int index = 0;
        for (int y = 0; y < LATITUDE; y++) {
            for (int x = 0; x < LONGITUDE; x++) {
                int[][] corners = {{x, y}, {x, y + 1}, {x + 1, y + 1}, {x + 1, y}};
                for (int[] corner : corners) {
                    // Latitude runs from −π/2 at row 0 to π/2 at row 32. Corners at column 64
                    // reach longitude 2π, closing the seam. u is column/64 and v is flipped so row
                    // 0 maps to 1.
                    double lat = -Math.PI / 2D + Math.PI * corner[1] / LATITUDE;
                    double lon = Math.PI * 2D * corner[0] / LONGITUDE;
                    float ring = (float) Math.cos(lat);
                    float px = ring * (float) Math.sin(lon);
                    float py = (float) Math.sin(lat);
                    float pz = ring * (float) Math.cos(lon);
                    // Each sine term adds at most ±0.25 around 0.5, so patch stays within 0..1.
                    float patch = 0.5F
                            + 0.25F * (float) Math.sin(px * 3.7F + py * 2.8F)
                            + 0.25F * (float) Math.sin(pz * 4.1F - py * 3.2F);
                    vertices[index++] = new float[]{
                            px * 150F, py * 150F, pz * 150F,
                            corner[0] / (float) LONGITUDE,
                            1F - corner[1] / (float) LATITUDE,
                            patch};
                }
            }
        }
        return vertices;
    }

    private static Star[] stars() {
        // A fixed seed yields the same star field every run.
        Random random = new Random(1906815143L);
        Star[] stars = new Star[STAR_COUNT];
        for (int i = 0; i < stars.length; i++) {
            // The height is limited to ±0.97, leaving a small cap around each pole without stars.
            double y = random.nextDouble() * 1.94D - 0.97D;
            double angle = random.nextDouble() * Math.PI * 2D;
            double ring = Math.sqrt(1D - y * y);
            float x = (float) (ring * Math.sin(angle));
            float z = (float) (ring * Math.cos(angle));
            float radius = 68F + random.nextFloat() * 58F;
            float size = 0.035F + random.nextFloat() * 0.095F;
            // Indices 0, 43, …, 602 (15 stars) are enlarged 1.8 times.
            if (i % 43 == 0) {
                size *= 1.8F;
            }
            // Right (cos a, 0, −sin a) and up (−y sin a, ring, −y cos a) are both perpendicular to
            // the direction (ring sin a, y, ring cos a). Each star quad therefore faces the sphere
            // centre.
            float rightX = (float) Math.cos(angle) * size;
            float rightZ = -(float) Math.sin(angle) * size;
            float upX = -(float) y * (float) Math.sin(angle) * size;
            float upY = (float) ring * size;
            float upZ = -(float) y * (float) Math.cos(angle) * size;
            // Blue is fixed at 1 in drawStars, so only red and green are varied here. Threshold
            // sets when the star emerges, and phase offsets its twinkle.
            stars[i] = new Star(x * radius, (float) y * radius, z * radius,
                    rightX, rightZ, upX, upY, upZ,
                    0.78F + random.nextFloat() * 0.22F,
                    0.86F + random.nextFloat() * 0.14F,
                    0.04F + random.nextFloat() * 0.68F,
                    random.nextFloat() * 6.2832F);
        }
        return stars;
    }

    private record Star(float x, float y, float z, float rightX, float rightZ,
                        float upX, float upY, float upZ, float red, float green,
                        float threshold, float phase) {
    }
}
