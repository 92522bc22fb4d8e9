/*
 * Loads the baked Stormherd skeleton from a JSON classpath resource once and keeps it for the
 * whole process, then samples any clip at any time into world matrices and surface points. Callers
 * reach everything through skeleton(), whose first call parses the resource with Gson and indexes
 * the clips by name. model() starts from every node's rest transform, overwrites it with each
 * channel of the chosen clip sampled at the requested time, and resolves world matrices
 * parent-first. Model then turns those matrices into surface points. world(), of() and drawn()
 * place the points at the dragon's feet, facing and scale.
 */
package dev.evrevik.inkwright.common.entity.stormherd;

import com.google.gson.Gson;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Stormherd's baked skeleton, and the pose of the body at any instant of any clip.
 */
public final class StormherdPose {

    /**
     * The baked joint hierarchy, clip samplers and surface bindings, as read from the resource.
     */
    public static final class Skeleton {
        public int version;
        public String rigSha256;
        public String[] names;
        public int[] jointNodes;
        /**
         * Nodes are addressed by index, both from Channel.node and from Node.parent.
         */
        public Node[] nodes;
        public Clip[] clips;
        public float mouthPush;
        public Oracle[] oracle;

        /**
         * Marked transient so Gson leaves it alone; read() builds it after parsing, so clip() can
         * only run on a skeleton returned by skeleton().
         */
        transient Map<String, Clip> byName;

        /**
         * Returns null for a name that no clip has.
         */
        public Clip clip(String name) { return this.byName.get(name); }
    }

    public static final class Node {
        /**
         * Any negative parent marks a root; a parent may have a higher index than its child,
         * because resolve() recurses into the parent first.
         */
        public int parent;
        public float[] translation;
        /**
         * Four floats in x, y, z, w order, as the Quaternionf constructor in model() takes them.
         */
        public float[] rotation;
        public float[] scale;
    }

    public static final class Clip {
        public String name;
        public float duration;
        public boolean loop;
        public float lift;
        public Channel[] channels;
    }

    public static final class Channel {
        public int node;
        public String path;
        /**
         * The times must be ascending, since model() binary-searches them.
         */
        public float[] times;
        /**
         * Samples packed back to back: four floats each for a rotation channel, three for scale or
         * translation.
         */
        public float[] values;
        /**
         * When set, the earlier sample is held until the next time instead of blending.
         */
        public boolean step;
    }

    public static final class Oracle {
        public String clip;
        public double seconds;
        public String point;
        public double fwd, left, up;
    }

    /** The skeleton, as a classpath resource. */
    public static final String RESOURCE = "/data/inkwright/stormherd/skeleton.json";

    public enum Point {
        MOUTH, SKULL, HORNS, NECK_ROOT, CHEST, BELLY, HIPS, SHOULDER_L, SHOULDER_R,
        CLAW_L, CLAW_R, THIGH_L, THIGH_R, FOOT_HL, FOOT_HR, TAIL_ROOT, TAIL_MID, TAIL_TIP,
        WING_L_ROOT, WING_L_WRIST, WING_L_TIP, WING_R_ROOT, WING_R_WRIST, WING_R_TIP;
    }

    /**
     * A single cached copy of the enum's values; its length must equal StormherdBones.POINTS,
     * which read() checks.
     */
    private static final Point[] POINTS = Point.values();

    /**
     * Volatile so that a thread which sees a non-null reference in skeleton() also sees the fully
     * built skeleton and its clip map.
     */
    private static volatile Skeleton skeleton;

    private StormherdPose() {}

    /** The parsed skeleton, read ONCE. */
    public static Skeleton skeleton() {
        Skeleton cached = skeleton;
        if (cached == null) {
            synchronized (StormherdPose.class) {
                // Checked again under the lock, so two threads racing past the first check still
                // parse only once.
                cached = skeleton;
                if (cached == null) {
                    cached = read();
                    skeleton = cached;
                }
            }
        }
        return cached;
    }

    private static Skeleton read() {
        try (InputStream in = StormherdPose.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream gives null rather than throwing when the path is absent.
            if (in == null) {
                throw new IllegalStateException(
                        "the Stormherd's skeleton " + RESOURCE + " is not on the classpath");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Skeleton skel = new Gson().fromJson(reader, Skeleton.class);
                if (skel.nodes == null || skel.nodes.length == 0 || skel.clips == null) {
                    throw new IllegalStateException("the Stormherd's skeleton is empty");
                }
                skel.byName = new HashMap<>();
                // Two clips with the same name leave the later one in the map.
                for (Clip c : skel.clips) {
                    skel.byName.put(c.name, c);
                }
                // Model walks both arrays with the same index, so a length mismatch would misplace
                // or skip points.
                if (StormherdBones.POINTS.length != POINTS.length) {
                    throw new IllegalStateException("StormherdBones has "
                            + StormherdBones.POINTS.length + " points, StormherdPose.Point "
                            + POINTS.length + ": re-run bake_skeleton.py");
                }
                return skel;
            }
        } catch (IOException e) {
            // I/O errors are rethrown as IllegalStateException, so callers only ever handle one
            // exception type.
            throw new IllegalStateException("could not read the Stormherd's skeleton", e);
        }
    }

    // ---- posing ---------------------------------------------------------------------------

    /** The whole pose at one instant: every node's world matrix, plus the surface points. */
    public static final class Model {
        private final Matrix4f[] world;
        private final Vector3f[] points;

        Model(Matrix4f[] world) {
            this.world = world;
            this.points = new Vector3f[POINTS.length];
            Vector3f scratch = new Vector3f();
            for (int i = 0; i < POINTS.length; i++) {
                Vector3f out = new Vector3f();
                // Each term is {node index, x, y, z, weight}. The point is the weighted sum of
                // those local positions carried into model space by that node's matrix. For
                // example, two terms of weight 0.5 on different joints give their midpoint.
                for (float[] term : StormherdBones.POINTS[i]) {
                    world[(int) term[0]].transformPosition(term[1], term[2], term[3], scratch);
                    out.fma(term[4], scratch);
                }
                this.points[i] = out;
            }
            // Push the mouth point a little further out along the skull-to-mouth line.
            Vector3f mouth = this.points[Point.MOUTH.ordinal()];
            Vector3f forward = new Vector3f(mouth).sub(this.points[Point.SKULL.ordinal()]);
            float length = forward.length();
            // The push adds 0.05 along the unit skull-to-mouth direction. With the skull at
            // (0,0,0) and the mouth at (0,0,2), it adds 0.025 × (0,0,2), giving (0,0,2.05). Nearly
            // coincident points are skipped so the division cannot blow up.
            if (length > 1e-6F) {
                mouth.fma(0.05F / length, forward);
            }
        }

        /**
         * Returns copies, so callers cannot alter the cached pose.
         */
        public Vector3f point(Point p) { return new Vector3f(this.points[p.ordinal()]); }

        /** A joint's world matrix in the model's own frame. */
        public Matrix4f node(int index) { return new Matrix4f(this.world[index]); }
    }

    /** The pose of {@code clip} at {@code seconds}; an unknown clip falls back to the first, looped. */
    public static Model model(String clip, double seconds, boolean loop) {
        Skeleton skel = skeleton();
        Clip chosen = skel.byName.get(clip);
        if (chosen == null) {
            // The fallback is always looped, whatever the caller asked for.
            chosen = skel.byName.get(StormherdEntity.CLIPS[0].name());
            loop = true;
        }
        int n = skel.nodes.length;
        Vector3f[] translation = new Vector3f[n];
        Vector3f[] scale = new Vector3f[n];
        Quaternionf[] rotation = new Quaternionf[n];
        // Fresh rest values on every call, so nodes without channels keep their rest transform and
        // no earlier call's sampling leaks in.
        for (int i = 0; i < n; i++) {
            Node node = skel.nodes[i];
            translation[i] = new Vector3f(node.translation[0], node.translation[1], node.translation[2]);
            scale[i] = new Vector3f(node.scale[0], node.scale[1], node.scale[2]);
            rotation[i] = new Quaternionf(node.rotation[0], node.rotation[1], node.rotation[2],
                    node.rotation[3]);
        }
        float t = (float) Math.max(0.0, seconds);
        // Negative times are clamped to 0. For example, with a duration of 2.0, t = 5.3 gives 1.3
        // when looping and 2.0 otherwise.
        t = loop ? t % chosen.duration : Math.min(t, chosen.duration);
        Quaternionf qa = new Quaternionf();
        Quaternionf qb = new Quaternionf();
        for (Channel ch : chosen.channels) {
            int last = ch.times.length - 1;
            int idx = 0;
            int hi = last;
            while (idx < hi) {                       // latest sample at or before t
                // Rounding mid up keeps the loop moving when idx = mid. For example, with times
                // {0, 0.5, 1.0} and t = 0.7, it tests mid 1 (0.5 ≤ 0.7, so idx = 1), then mid 2
                // (1.0 > 0.7, so hi = 1), and stops at idx 1. A t before the first sample leaves
                // idx at 0.
                int mid = (idx + hi + 1) / 2;
                if (ch.times[mid] <= t) idx = mid; else hi = mid - 1;
            }
            // Past the last sample, next equals idx and alpha stays 0, so the final value is held.
            int next = Math.min(idx + 1, last);
            boolean rot = ch.path.equals("rotation");
            int stride = rot ? 4 : 3;
            float alpha = 0.0F;
            if (next != idx && !ch.step) {
                // For the example above, alpha = (0.7 − 0.5) / (1.0 − 0.5) = 0.4. The clamp sends
                // a t before the first sample to 0.
                alpha = Math.max(0.0F, Math.min(1.0F, (t - ch.times[idx])
                        / (ch.times[next] - ch.times[idx])));
            }
            int ia = idx * stride;
            int ib = next * stride;
            float[] vals = ch.values;
            if (rot) {
                qa.set(vals[ia], vals[ia + 1], vals[ia + 2], vals[ia + 3]);
                qb.set(vals[ib], vals[ib + 1], vals[ib + 2], vals[ib + 3]);
                // Normalizing after the slerp keeps the quaternion at unit length for
                // translationRotateScale.
                rotation[ch.node].set(qa).slerp(qb, alpha).normalize();
            } else {
                // Any path other than "rotation" or "scale" is written to the translation.
                Vector3f target = ch.path.equals("scale") ? scale[ch.node] : translation[ch.node];
                target.set(vals[ia] + (vals[ib] - vals[ia]) * alpha,
                        vals[ia + 1] + (vals[ib + 1] - vals[ia + 1]) * alpha,
                        vals[ia + 2] + (vals[ib + 2] - vals[ia + 2]) * alpha);
            }
        }
        Matrix4f[] world = new Matrix4f[n];
        // Node state: 0 unvisited, 1 in progress, 2 finished. Reaching a node still at 1 means the
        // parent chain loops back on itself.
        byte[] done = new byte[n];
        for (int i = 0; i < n; i++) {
            resolve(i, skel, translation, rotation, scale, world, done);
        }
        return new Model(world);
    }

    private static void resolve(int i, Skeleton s, Vector3f[] t, Quaternionf[] r, Vector3f[] sc,
                                Matrix4f[] world, byte[] done) {
        if (done[i] == 2) return;
        if (done[i] == 1) throw new IllegalStateException("the Stormherd's skeleton is cyclic at node " + i);
        done[i] = 1;
        // The local matrix applies scale, then rotation, then translation.
        Matrix4f local = new Matrix4f().translationRotateScale(t[i], r[i], sc[i]);
        int parent = s.nodes[i].parent;
        if (parent >= 0) {
            resolve(parent, s, t, r, sc, world, done);
            // Stores parent × local into local, leaving the parent's matrix unchanged for its
            // other children.
            world[parent].mul(local, local);
        }
        world[i] = local;
        done[i] = 2;
    }

    // ---- the dragon in the world ------------------------------------------------------------

    /** The surface points at one instant, in world space. */
    public static final class Points {
        private final Vec3[] at;
        private final Vec3 feet;
        private final float facing;
        private final float scale;

        Points(Vec3[] at, Vec3 feet, float facing, float scale) {
            this.at = at;
            this.feet = feet;
            this.facing = facing;
            this.scale = scale;
        }

        public Vec3 get(Point p) { return this.at[p.ordinal()]; }
        public Vec3 feet() { return this.feet; }
        public float facing() { return this.facing; }
        public float scale() { return this.scale; }
    }

    /**
     * The pose of {@code clip} at {@code seconds}, scaled, lifted by the clip's lift and placed
     * at {@code feet} facing {@code facing}.
     */
    public static Points world(String clip, double seconds, boolean loop, Vec3 feet,
                               float facing, float scale) {
        Model m = model(clip, seconds, loop);
        // The lift is taken from StormherdEntity.liftOf for the requested name and multiplied by
        // scale.
        double lift = StormherdEntity.liftOf(clip) * scale;
        Vec3[] at = new Vec3[POINTS.length];
        for (int i = 0; i < POINTS.length; i++) {
            at[i] = place(m.points[i], feet, facing, scale, lift);
        }
        return new Points(at, feet, facing, scale);
    }

    /** Its runtime pose at the given clip time. */
    public static Points of(StormherdEntity dragon, double seconds) {
        return world(dragon.clip(), seconds, dragon.loop(), dragon.m_20182_(),
                dragon.facing(), dragon.renderScale());
    }

    /** Its runtime pose, the moment it was looked at. */
    public static Points of(StormherdEntity dragon) { return of(dragon, dragon.clipSeconds(0.0F)); }

    /** What the renderer draws that frame, interpolated like the drawn body. */
    public static Points drawn(StormherdEntity dragon, float partial) {
        // Each feet coordinate is built from partial and a field/getter pair of the entity. The
        // clip time and yaw below also take partial, so all three follow the same frame fraction.
        Vec3 feet = new Vec3(Mth.m_14139_(partial, dragon.f_19854_, dragon.m_20185_()),
                Mth.m_14139_(partial, dragon.f_19855_, dragon.m_20186_()),
                Mth.m_14139_(partial, dragon.f_19856_, dragon.m_20189_()));
        return world(dragon.clip(), dragon.clipSeconds(partial), dragon.loop(), feet,
                dragon.drawYaw(partial), dragon.renderScale());
    }

    /** One model point, in the world. */
    public static Vec3 place(Vector3f model, Vec3 feet, float facing, float scale, double lift) {
        // The model's z, x and y, each multiplied by scale, go to StormherdMoves.frame in that
        // order, anchored at the feet shifted by lift on the y argument.
        return StormherdMoves.frame(feet.m_82520_(0.0, lift, 0.0), facing,
                model.z * scale, model.x * scale, model.y * scale);
    }
}
