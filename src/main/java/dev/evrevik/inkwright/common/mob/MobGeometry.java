package dev.evrevik.inkwright.common.mob;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Geometry for creature models, computed once and shared by the server and the client.
 *
 * <p>Definitions are written in Blockbench coordinates: each bone turns about its own pivot.
 * They are read into Java model space mirrored, with x and y negated, and the ground at
 * {@link #GROUND} units. The rest pose can be measured back in blocks.
 */
public final class MobGeometry {
    /** Height of the ground in model units (one block is 16). */
    public static final float GROUND = 24f;

    /** How large a creature is, judged by its largest extent in blocks. */
    public enum SizeClass {
        SWARM, SMALL, MEDIUM, LARGE, BOSS;
        public static SizeClass of(float span) {
            // Each bound belongs to the larger class: a span of exactly 1.3 blocks is MEDIUM, and
            // exactly 4 is BOSS.
            return span < 0.7f ? SWARM : span < 1.3f ? SMALL : span < 2.6f ? MEDIUM : span < 4f ? LARGE : BOSS;
        }
    }

    public static SizeClass sizeClass(float width, float height) {
        // Depth is not considered; only the larger of width and height decides.
        return SizeClass.of(Math.max(width, height));
    }

    private MobGeometry() {
    }

    /** A Blockbench rotation in degrees, as Java radians with x and y mirrored. */
    public static float[] javaRotation(float[] rotation) {
        // Degrees to radians, with x and y changing sign for the mirror and z kept. 90 degrees on
        // x gives about -1.5708.
        return new float[]{-rotation[0] * 0.017453292F, -rotation[1] * 0.017453292F,
                rotation[2] * 0.017453292F};
    }

    /** The pivot offset that applies to a root bone, in Java coordinates. */
    public static float[] rootOffset(float[] pivot) {
        // A root is placed against the ground line: pivot (2, 8, -1) gives (-2, 16, -1).
        return new float[]{-pivot[0], GROUND - pivot[1], pivot[2]};
    }

    /** The pivot offset that applies to a child bone, in Java coordinates. */
    public static float[] childOffset(float[] pivot, float[] parentPivot) {
        // The offset is relative to the parent's pivot, with no ground term, since the parent's
        // offset already carries it. Pivot (3, 10, 0) under parent (1, 8, 0) gives (-2, -2, 0).
        return new float[]{-(pivot[0] - parentPivot[0]), -(pivot[1] - parentPivot[1]),
                pivot[2] - parentPivot[2]};
    }

    /** Where a point written in blockbench coordinates lands in a bone's own frame, in Java axes. */
    public static float[] localPoint(float[] point, float[] bonePivot) {
        // Same mirror as childOffset, with the bone's pivot as the origin.
        return new float[]{-(point[0] - bonePivot[0]), -(point[1] - bonePivot[1]), point[2] - bonePivot[2]};
    }

    /** A cube in the baked rig, in Java units and in the bone's own frame. */
    public record BakedCube(float[] corners, float[] normals, float red, float green, float blue,
                            boolean glow, float[] eyes, MobDefinition.Cube cube) {
        /**
         * Which corners bound each face. Corner {@code i * 4 + j * 2 + k} takes the low or high
         * value on x, y and z by i, j and k.
         */
        private static final int[][] FACES = {
                {1, 5, 7, 3}, // +z
                {4, 0, 2, 6}, // -z
                {5, 4, 6, 7}, // +x
                {0, 1, 3, 2}, // -x
                {0, 4, 5, 1}, // -y
                {3, 7, 6, 2} // +y
        };

        /**
         * Returns the shared array itself, so callers must not write to it.
         */
        public static int[] face(int face){
            return FACES[face];
        }

        /**
         * Whether a face of this cube has any area; a face collapsed by a taper keeps a zero
         * normal and is not drawn.
         */
        public boolean drawn(int face) {
            // Three floats per face, in FACES order.
            int at = face * 3;
            return this.normals[at] != 0f || this.normals[at + 1] != 0f || this.normals[at + 2] != 0f;
        }
    }

    /**
     * A bone in the baked rig: its index, its parent (-1 for a root), its children, its rest
     * transform (three rotations, then the offset that gives the bone its place) and its cubes.
     */
    public record BakedBone(int index, int parent, int[] children, float[] rest, BakedCube[] cubes,
                            MobDefinition.Bone bone) {
    }

    /** A baked model: the creature, its bones, the bones with no parent, and the number of quads to draw. */
    public record Baked(MobDefinition definition, BakedBone[] bones, int[] roots, int quads) {
    }

    // --- the hierarchy, read once ---

    /**
     * Bakes a definition into the rig the world draws.
     *
     * <p>Children are collected under their parent first, so a parent need not be written before
     * the bones it carries. A bone whose parent is missing is a root.
     */
    public static Baked bake(MobDefinition definition) {
        List<MobDefinition.Bone> bones = definition.bones();
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < bones.size(); i++) {
            // Names should be unique. A repeated name maps to the last bone bearing it, and every
            // child naming it hangs from that one.
            index.put(bones.get(i).name(), i);
        }
        List<List<Integer>> kids = new ArrayList<>();
        for (int i = 0; i < bones.size(); i++) kids.add(new ArrayList<>());
        List<Integer> roots = new ArrayList<>();
        for (int i = 0; i < bones.size(); i++) {
            MobDefinition.Bone bone = bones.get(i);
            Integer parent = bone.parent().isEmpty() ? null : index.get(bone.parent());
            // A parent name that matches no bone makes the bone a root rather than an error.
            if (parent == null) roots.add(i);
            else kids.get(parent).add(i);
        }
        BakedBone[] baked = new BakedBone[bones.size()];
        int quads = 0;
        for (int i = 0; i < bones.size(); i++) {
            MobDefinition.Bone bone = bones.get(i);
            // The parent is resolved the same way as above, so the offsets and the roots list
            // agree.
            Integer parent = bone.parent().isEmpty() ? null : index.get(bone.parent());
            float[] offset = parent == null
                    ? rootOffset(bone.pivot())
                    : childOffset(bone.pivot(), bones.get(parent).pivot());
            float[] turn = javaRotation(bone.rotation());
            // Rotations come first, then the offset; Matrix4fStack.push reads this layout.
            float[] rest = { turn[0], turn[1], turn[2], offset[0], offset[1], offset[2]};
            BakedCube[] cubes = new BakedCube[bone.cubes().size()];
            for (int c = 0; c < cubes.length; c++) {
                cubes[c] = bakeCube(definition, bone, bone.cubes().get(c));
                // One quad per face with area, plus two for the eyes. Collapsed faces and an eye
                // face with no area cost nothing.
                for (int f = 0; f < 6; f++) if (cubes[c].drawn(f)) quads++;
                if (cubes[c].eyes() != null) quads += 2;
            }
            int[] children = new int[kids.get(i).size()];
            for (int k = 0; k < children.length; k++) children[k] = kids.get(i).get(k);
            baked[i] = new BakedBone(i, parent == null ? -1 : parent, children, rest, cubes, bone);
        }
        int[] rootArray = new int[roots.size()];
        for (int i = 0; i < rootArray.length; i++) rootArray[i] = roots.get(i);
        return new Baked(definition, baked, rootArray, quads);
    }

    /** One cube: its corners in the bone's own frame, its face normals, its colour and its eyes. */
    private static BakedCube bakeCube(MobDefinition definition, MobDefinition.Bone bone,
                                      MobDefinition.Cube cube) {
        float[] pivot = bone.pivot();
        float inflate = cube.inflate();
        // The mirror swaps the ends on x and y, so x0 comes from "to" and x1 from "from", keeping
        // x0 <= x1. From 2, to 6, pivot 0 and inflate 0.5 give x0 = -6.5 and x1 = -1.5.
        float x0 = -(cube.to()[0] - pivot[0]) - inflate;
        float x1 = -(cube.from()[0] - pivot[0]) + inflate;
        float y0 = -(cube.to()[1] - pivot[1]) - inflate;
        float y1 = -(cube.from()[1] - pivot[1]) + inflate;
        float z0 = cube.from()[2] - pivot[2] - inflate;
        float z1 = cube.to()[2] - pivot[2] + inflate;

        float[] corners = new float[24];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 2; k++) {
                    // Corner i * 4 + j * 2 + k, three floats each, matching the numbering FACES
                    // uses.
                    int at = ((i * 4) + (j * 2) + k) * 3;
                    corners[at] = i == 0 ? x0 : x1;
                    corners[at + 1] = j == 0 ? y0 : y1;
                    corners[at + 2] = k == 0 ? z0 : z1;
                }
            }
        }
        // The taper runs before the turn because it scales along the box's own axes, which line up
        // with x, y and z only before turning.
        if (cube.taper() != null) {
            taper(corners, cube.taper());
        }
        if (cube.turns()){
            // The turn centre is mapped into the bone's frame with the same mirror as the corners.
            turn(corners, localPoint(cube.turnsAbout(), pivot), javaRotation(cube.rotation()));
        }

        // Each face's normal, left zero where the face has collapsed
        float[] normals = new float[18];
        for (int f = 0; f < 6; f++) {
            int[] q = BakedCube.FACES[f];
            Vector3f o = corner(corners, q[0]);
            Vector3f a = corner(corners, q[1]).sub(o);
            Vector3f b = corner(corners, q[3]).sub(o);
            // The normal runs from the face's first corner towards its second and its last, so the
            // FACES winding sets which way it points.
            Vector3f n = a.cross(b);
            // A squared length at or below 1e-8 counts as collapsed and leaves the normal zero,
            // which drawn() reads.
            if (n.lengthSquared() > 1.0e-8f) {
                n.normalize();
                normals[f * 3] = n.x();
                normals[f * 3 + 1] = n.y();
                normals[f * 3 + 2] = n.z();
            }
        }

        // rgb is packed as 0xRRGGBB, and shade scales each channel. 0x804020 at shade 1.5 gives
        // about 0.753, 0.376 and 0.188 before the Mth call.
        int rgb = definition.colourOf(bone, cube);
        float shade = cube.shade();
        float red = Mth.m_14036_(((rgb >> 16) & 0xFF) / 255f * shade, 0f, 1f);
        float green = Mth.m_14036_(((rgb >> 8) & 0xFF) / 255f * shade, 0f, 1f);
        float blue = Mth.m_14036_((rgb & 0xFF) / 255f * shade, 0f, 1f);

        float[] eyes = eyesOf(corners, cube);
        return new BakedCube(corners, normals, red, green, blue, cube.glow(), eyes, cube);
    }

    /**
     * Where the eye quads are laid over a face, in the bone's frame, lifted clear of it.
     *
     * <p>The face is the box's -z face; its normal is measured rather than assumed, since a
     * taper or a turn may have tilted it.
     */
    private static float[] eyesOf(float[] corners, MobDefinition.Cube cube) {
        if (!cube.eyes()) {
            return null;
        }
        // Face 1 is the -z face in FACES.
        int[] q = BakedCube.FACES[1];
        Vector3f a = corner(corners, q[1]).sub(corner(corners, q[0]));
        Vector3f b = corner(corners, q[3]).sub(corner(corners, q[0]));
        Vector3f out = a.cross(b, new Vector3f());
        // A -z face with no area gets no eyes, and bake then counts no eye quads.
        if (out.lengthSquared() < 1.0e-8f) {
            return null;
        }
        // The eyes sit 0.02 units off the face along the same normal drawing uses, so they do not
        // share its depth.
        out.normalize().mul(0.02f);
        // Two eye quads, a quarter and three quarters across the face
        float[] eyes = new float[24];
        // Each eye is 0.2 wide and spans 0.3 to 0.52 up the face. The 24 floats are two quads of
        // four corners.
        float[] uvs = {0.25f, 0.75f};
        int at = 0;
        for (float u : uvs) {
            for (float[] uv : new float[][]{{u - 0.1f, 0.3f}, {u + 0.1f, 0.3f}, {u + 0.1f, 0.52f}, {u - 0.1f, 0.52f}}) {
                Vector3f p = bilinear(corners, q, uv[0], uv[1]).add(out);
                eyes[at++] = p.x();
                eyes[at++] = p.y();
                eyes[at++] = p.z();
            }
        }
        return eyes;
    }

    private static Vector3f bilinear(float[] corners, int[] q, float u, float v) {
        Vector3f p0 = corner(corners, q[0]);
        Vector3f p1 = corner(corners, q[1]);
        Vector3f p2 = corner(corners, q[2]);
        Vector3f p3 = corner(corners, q[3]);
        // u runs from q[0] to q[1] and from q[3] to q[2]; v runs from the first of those edges to
        // the second.
        Vector3f bottom = p0.lerp(p1, u, new Vector3f());
        Vector3f top = p3.lerp(p2, u, new Vector3f());
        return bottom.lerp(top, v, new Vector3f());
    }

    private static Vector3f corner(float[] corners, int i) {
        return new Vector3f(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2]);
    }

    /**
     * Scales one end of an axis-aligned box along its other two axes, about the box's centre,
     * by the taper's two factors.
     */
    private static void taper(float[] corners, MobDefinition.Taper spec) {
        int axis = spec.axis();
        // Which end along the axis is scaled; x and y are mirrored, z is not
        int wanted = switch (axis) {
            case 2 -> spec.sign() > 0 ? 1 : 0;
            default -> spec.sign() > 0 ? 0 : 1;};
        // The two other axes, in the order the factors are listed
        int[] scaled = switch (axis) {
            case 0 -> new int[]{1, 2};
            case 1 -> new int[]{0, 2};
            default -> new int[]{0, 1};};
        float[] factors = {spec.first(), spec.second()};
        // The centre of the box, about which the end is scaled
        float[] centre = new float[3];
        // The centre is the mean of all eight corners, taken before any corner is moved.
        for (int c = 0; c < 8; c++)
            for (int dim = 0; dim < 3; dim++)
                centre[dim] += corners[c * 3 + dim] / 8f;

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 2; k++) {
                    int idx = (i * 4) + (j * 2) + k;
                    int mine = (axis == 0) ? i : (axis == 1) ? j : k;
                    if (mine != wanted) continue;
                    for (int s = 0; s < 2; s++) {
                        int a = scaled[s];
                        int at = idx * 3 + a;
                        // A factor of 0.5 pulls that end halfway toward the centre on that axis. A
                        // factor of 0 flattens it, and the faces that collapse get a zero normal
                        // later.
                        corners[at] = centre[a] + (corners[at] - centre[a]) * factors[s];
                    }
                }
            }
        }
    }

    /** Turns a cube's corners about a point by the given radians. */
    private static void turn(float[] corners, float[] about, float[] radians) {
        // Rz·Ry·Rx, applied as Rx, then Ry, then Rz - the same turns a bone makes.
        Matrix3f m = new Matrix3f().rotateZ(radians[2]).rotateY(radians[1]).rotateX(radians[0]);
        Vector3f v = new Vector3f();
        for (int c = 0; c < 8; c++) {
            // Each corner is moved to the turn centre, turned, and moved back.
            v.set(corners[c * 3] - about[0], corners[c * 3 + 1] - about[1], corners[c * 3 + 2] - about[2]);
            m.transform(v);
            corners[c * 3] = v.x() + about[0];
            corners[c * 3 + 1] = v.y() + about[1];
            corners[c * 3 + 2] = v.z() + about[2];
        }
    }

    // --- the world gets the rig back ---

    /**
     * The creature at rest: every cube's eight corners in blocks, keyed by bone name and cube
     * name. Animation clips are not evaluated here.
     */
    public static Map<String, float[][]> restCorners(MobDefinition definition) {
        // Bakes afresh on every call; nothing is cached.
        Baked baked = bake(definition);
        Map<String, float[][]> out = new LinkedHashMap<>();
        for (int root : baked.roots()) {
            // Each root starts from the identity at the bottom of a new stack.
            walk(baked, root, new Matrix4fStack(), out);
        }
        return out;
    }

    /** The lowest point of the rest pose in blocks, or 0 when there are no cubes. */
    public static double restLowest(MobDefinition definition) {
        double lowest = Double.MAX_VALUE;
        for (float[][] corners : restCorners(definition).values()) {
            for (float[] p : corners) {
                lowest = Math.min(lowest, p[1]);
            }
        }
        // Double.MAX_VALUE marks that no corner was seen.
        return lowest == Double.MAX_VALUE ? 0 : lowest;
    }

    /** The extremes of the rest pose in blocks: x, y, z minimum then maximum. */
    public static double[] restBounds(MobDefinition definition) {
        // With no cubes the box is returned as it starts, with each minimum above its maximum.
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (float[][] corners : restCorners(definition).values()) {
            for (float[] p : corners) {
                for (int a = 0; a < 3; a++) {
                    box[a] = Math.min(box[a], p[a]);
                    box[a + 3] = Math.max(box[a + 3], p[a]);
                }
            }
        }
        return box;
    }

    private static void walk(Baked baked, int index, Matrix4fStack stack, Map<String, float[][]> out) {
        BakedBone bone = baked.bones()[index];
        // Pushed before the cubes and popped after the children, so siblings share only their
        // parents' transforms.
        stack.push(bone.rest());
        for (BakedCube cube : bone.cubes()) {
            float[][] corners = new float[8][3];
            for (int c = 0; c < 8; c++) {
                float[] p = stack.apply(cube.corners()[c * 3], cube.corners()[c * 3 + 1], cube.corners()[c * 3 + 2]);
                // back to blocks, un-mirrored and measured up from the ground
                corners[c][0] = -p[0] / 16f;
                // Model y 24 is 0 blocks, and model y 8 is 1 block up.
                corners[c][1] = (GROUND - p[1]) / 16f;
                corners[c][2] = p[2] / 16f;
            }
            // Keys are bone/cube, and a repeated pair overwrites the earlier corners.
            out.put(bone.bone().name() + "/" + cube.cube().name(), corners);
        }
        for (int child : bone.children()) {
            walk(baked, child, stack, out);
        }
        stack.pop();
    }

    /** A small matrix stack for the walk down the bones. */
    private static final class Matrix4fStack {
        private final List<Matrix4f> stack = new ArrayList<>();

        Matrix4fStack() {
            // The identity at the bottom is never popped, so the stack is never empty during a
            // walk.
            stack.add(new Matrix4f());
        }

        void push(float[] rest) {
            Matrix4f m = new Matrix4f(stack.get(stack.size() - 1));
            // The offset moves the bone into place in the parent's frame first, then the bone
            // turns about its own origin, its pivot. The Z, Y, X order matches turn().
            m.translate(rest[3], rest[4], rest[5]);
            m.rotateZ(rest[2]);
            m.rotateY(rest[1]);
            m.rotateX(rest[0]);
            stack.add(m);
        }

        void pop() {
            stack.remove(stack.size() - 1);
        }

        float[] apply(float x, float y, float z) {
            Vector4f v = new Vector4f(x, y, z, 1f);
            stack.get(stack.size() - 1).transform(v);
            return new float[]{v.x(), v.y(), v.z()};
        }
    }
}
