package dev.evrevik.inkwright.client.render.serpent;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.render.BulkEntity;
import dev.evrevik.inkwright.common.entity.serpent.SerpentSpine;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Poses the serpent head mesh (jaw and tongue) and emits it through a given transform.
 */
public final class SerpentHead {
    // packed 6-wide position + normal
    private float[] local = new float[0];
    private int[] moving = new int[0];

    private SerpentAssets.Model model;
    private float[] scratch = new float[0];

    private final Vector3f point = new Vector3f();
    private final Vector3f nrm = new Vector3f();
    private final BulkEntity bulk = new BulkEntity();

    /**
     * Copies the model's rest positions and normals into the local buffer and records
     * which vertices carry a jaw or tongue weight. Does nothing if the model is unchanged.
     */
    void rest(SerpentAssets.Model look) {
        // Identity check only, so an equal but distinct model instance still rebuilds both
        // buffers.
        if (model == look) return;
        model = look;
        // Every vertex gets its rest copy here because pose rewrites only the moving ones and
        // leaves the rest untouched.
        local = new float[look.verts * 6];
        // The first pass counts so that moving can be allocated at its exact size before the
        // second pass fills it.
        int count = 0;

        for (int i = 0; i < look.verts; i++) {
            System.arraycopy(look.vertex, i * 10, local, i * 6, 6);
            if (look.vertex[i * 10 + 8] > 0 || look.vertex[i * 10 + 9] > 0) count++;
        }

        moving = new int[count];
        count = 0;
        for (int i = 0; i < look.verts; i++) {
            if (look.vertex[i * 10 + 8] > 0 || look.vertex[i * 10 + 9] > 0) moving[count++] = i;
        }
    }

    /** The posed local positions and normals, six floats per vertex. */
    float[] local() {
        return local;
    }

    /** Indices of the vertices with a jaw or tongue weight. */
    int[] moving() {
        return moving;
    }

    /**
     * Writes the posed moving vertices into the local buffer: jaw-weighted vertices
     * rotate about the hinge, tongue-weighted vertices scale toward it by the tongue
     * extension.
     */
    void pose(SerpentAssets.Model look, double mouth, double tongue) {
        // This is in radians, scaled by each vertex's jaw weight. With jawOpen 0.3 and mouth 1,
        // the jaw turns to -0.6.
        double close = look.jawOpen - 0.9 * mouth;
        // Below mouth 0.15 the tongue sits at tongueShut times tongue, and above 0.85 at the full
        // tongue value. With tongueShut 0.2 and mouth 0.5 this gives 0.6 times tongue.
        double grow = (look.tongueShut + (1 - look.tongueShut) * smooth(0.15, 0.85, mouth)) * tongue;
        double hingeY = look.hinge[1];
        double hingeZ = look.hinge[2];

        float[] vertex = look.vertex;
        float[] dest = local;
        // Indices come from the last rest call, so rest must have run with this same model first.
        for (int i : moving) {
            int base = i * 10;
            double x = vertex[base];
            double y = vertex[base + 1];
            double z = vertex[base + 2];
            double nx = vertex[base + 3];
            double ny = vertex[base + 4];
            double nz = vertex[base + 5];
            double ang = close * vertex[base + 8];

            if (ang != 0) {
                double c = Math.cos(ang);
                double s = Math.sin(ang);
                double dy = y - hingeY;
                double dz = z - hingeZ;
                // This rotates about the x axis through the hinge. The normal gets the same
                // rotation without the offset.
                y = hingeY + dy * c + dz * s;
                z = hingeZ + dz * c - dy * s;
                // ny is held in a temporary because the nz line still needs the unrotated value.
                double nyNew = ny * c + nz * s;
                nz = nz * c - ny * s;
                ny = nyNew;
            }

            // tongue weight blends between the rest position and the scaled one
            double t = vertex[base + 9];
            if (t > 0) {
                // Weight 1 gives the full grow and weight 0 leaves the vertex alone. With weight
                // 0.5 and grow 0.6, k is 0.8. x scales about zero, while y and z scale about the
                // hinge.
                double k = 1 - t + t * grow;
                x *= k;
                y = hingeY + (y - hingeY) * k;
                z = hingeZ + (z - hingeZ) * k;
            }

            dest[i * 6] = (float) x;
            dest[i * 6 + 1] = (float) y;
            dest[i * 6 + 2] = (float) z;
            dest[i * 6 + 3] = (float) nx;
            dest[i * 6 + 4] = (float) ny;
            dest[i * 6 + 5] = (float) nz;
        }
    }

    /**
     * Builds the head basis for the given facing; its columns are the right, up and
     * forward axes.
     */
    static Matrix3f frame(Vec3 forward) {
        Vec3 fwd = forward.m_82541_();
        Vec3 up = SerpentSpine.headUp(fwd);
        Vec3 right = up.m_82537_(fwd);

        return new Matrix3f(
            (float) right.f_82479_, (float) right.f_82480_, (float) right.f_82481_,
            (float) up.f_82479_, (float) up.f_82480_, (float) up.f_82481_,
            (float) fwd.f_82479_, (float) fwd.f_82480_, (float) fwd.f_82481_);
    }

    /**
     * Transforms the posed vertices and writes the given quads, with the fire value in
     * the alpha channel. Uses the bulk path when the consumer accepts it.
     */
    void emit(VertexConsumer consumer, Matrix4f matrix, Matrix3f normalMatrix,
              SerpentAssets.Model look, int[] quads, float fire, int light, int overlay) {
        float[] vertex = look.vertex;
        float[] src = local;

        if (BulkEntity.takes(consumer)) {
            bulk.begin(look.verts);

            int color = BulkEntity.color(1f, 1f, 1f, fire);

            // Every vertex is transformed, even those no quad refers to, because quads holds
            // vertex indices.
            for (int i = 0; i < look.verts; i++) {
                matrix.transformPosition(src[i * 6], src[i * 6 + 1], src[i * 6 + 2], point);
                normalMatrix.transform(src[i * 6 + 3], src[i * 6 + 4], src[i * 6 + 5], nrm);

                bulk.put(i, point.x(), point.y(), point.z(), color,
                    vertex[i * 10 + 6], vertex[i * 10 + 7],
                    overlay, light, nrm.x(), nrm.y(), nrm.z());
            }

            for (int k = 0; k < quads.length; k++) {
                bulk.corner(quads[k]);
            }

            // The cast relies on takes having accepted this consumer.
            bulk.flush((BufferBuilder) consumer);

            return;
        }

        // transform each vertex once; the quads below index into the result
        if (scratch.length < look.verts * 6) {
            scratch = new float[look.verts * 6];
        }
        float[] buf = scratch;

        for (int i = 0; i < look.verts; i++) {
            matrix.transformPosition(src[i * 6], src[i * 6 + 1], src[i * 6 + 2], point);
            normalMatrix.transform(src[i * 6 + 3], src[i * 6 + 4], src[i * 6 + 5], nrm);
            buf[i * 6] = point.x();
            buf[i * 6 + 1] = point.y();
            buf[i * 6 + 2] = point.z();
            buf[i * 6 + 3] = nrm.x();
            buf[i * 6 + 4] = nrm.y();
            buf[i * 6 + 5] = nrm.z();
        }

        for (int k = 0; k < quads.length; k++) {
            int i = quads[k];
            // Each entry of quads is one corner, written in array order, with fire carried in
            // alpha.
            consumer.m_5954_(buf[i * 6], buf[i * 6 + 1], buf[i * 6 + 2], 1f, 1f, 1f,
                fire, vertex[i * 10 + 6], vertex[i * 10 + 7], overlay,
                light, buf[i * 6 + 3], buf[i * 6 + 4], buf[i * 6 + 5]);
        }
    }

    /**
     * Smoothstep: 0 up to e0, 1 from e1 on, and 3t² − 2t³ in between. e0 and e1 must differ.
     */
    private static double smooth(double e0, double e1, double x) {
        double t = Mth.m_14008_((x - e0) / (e1 - e0), 0, 1);
        return t * t * (3 - 2 * t);
    }
}
