package dev.evrevik.inkwright.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The cards a brush stroke is stamped with — flat quads laid in the level, or turned to face the viewer. */
final class Cards {
    private Cards() {
    }

    /**
     * Corners run around the square in order; the uv table in facing pairs with them one to one.
     */
    private static final float[][] CORNERS = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};

    /** Camera-facing, for billboarded motes. {@code roll} spins the card in its own plane. */
    static void facing(final VertexConsumer buffer, final Camera camera, final float x, final float y, final float z,
                       final float half, final float roll, final TextureAtlasSprite sprite,
                       final float r, final float g, final float b, final float a, final int light) {
        // A copy, so rotateZ below spins this card and leaves the camera's rotation unchanged.
        final Quaternionf face = new Quaternionf(camera.m_253121_());
        if (roll != 0.0F) {
            face.rotateZ(roll);
        }
        final float u0 = sprite.m_118409_(), u1 = sprite.m_118410_(), v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        // Pairs with CORNERS: the (-1, -1) corner takes (u1, v1).
        final float[][] uv = {{u1, v1}, {u1, v0}, {u0, v0}, {u0, v1}};
        for (int i = 0; i < 4; i++) {
            final Vector3f corner = new Vector3f(CORNERS[i][0], CORNERS[i][1], 0.0F)
                    .rotate(face).mul(half).add(x, y, z);
            buffer.m_5483_(corner.x(), corner.y(), corner.z())
                    .m_7421_(uv[i][0], uv[i][1]).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        }
    }

    /** Laid in the level plane at a fixed yaw. Drawn on both faces so it shows from above and below. */
    static void level(final VertexConsumer buffer, final float x, final float y, final float z, final float half,
                      final float yaw, final TextureAtlasSprite sprite, final float r, final float g, final float b,
                      final float a, final int light) {
        final float c = (float) Math.cos(yaw) * half;
        final float s = (float) Math.sin(yaw) * half;
        final float u0 = sprite.m_118409_(), u1 = sprite.m_118410_(), v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        // The corners of a ±half square turned by yaw in the x-z plane; at yaw 0 they are (-half,
        // -half), (-half, half), (half, half), (half, -half).
        final float[][] p = {{-c + s, -s - c}, {-c - s, -s + c}, {c - s, s + c}, {c + s, s - c}};
        final float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};

        for (int i = 0; i < 4; i++) {
            buffer.m_5483_(x + p[i][0], y, z + p[i][1])
                    .m_7421_(uv[i][0], uv[i][1]).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        }
        // The same four corners in reverse order flip the winding, so the second face points the
        // other way.
        for (int i = 3; i >= 0; i--) {
            buffer.m_5483_(x + p[i][0], y, z + p[i][1])
                    .m_7421_(uv[i][0], uv[i][1]).m_85950_(r, g, b, a).m_85969_(light).m_5752_();
        }
    }
}
