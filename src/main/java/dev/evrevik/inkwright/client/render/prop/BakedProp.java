package dev.evrevik.inkwright.client.render.prop;

import dev.evrevik.inkwright.common.prop.PropModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A compiled {@link PropModel}: a bone skeleton built from the model's groups,
 * with each element's faces attached to the bone that carries it. An element
 * with its own rotation becomes a sub-bone under its group, so its turn is kept.
 */
public final class BakedProp {

    /** One quad: four corners relative to the bone's pivot, their UVs and the face normal. */
    public record Face(float[] points, float[] uv, float[] normal) {}

    /** The faces of one element, tagged with the element's name and visibility. */
    public record Part(String element, boolean visible, List<Face> faces) {}

    /** A movable node of the skeleton. */
    public static final class Bone {
        public final String name;
        /**
         * Index into bones, or -1 for a root.
         */
        public final int parent;
        /**
         * Origin relative to the parent's origin, or to zero for a root.
         */
        public final float[] offset;
        public final float[] rest;
        public final boolean visible;
        /** Elements drawn directly on this bone's own transform. */
        public final List<Part> parts = new ArrayList<>();
        public final List<Integer> children = new ArrayList<>();

        Bone(String name, int parent, float[] offset, float[] rest, boolean visible) {
            this.name = name;
            this.parent = parent;
            this.offset = offset;
            this.rest = rest;
            this.visible = visible;
        }
    }

    public final String name;
    public final ResourceLocation texture;
    public final PropModel model;
    public final Bone[] bones;
    /** Bones with no parent. */
    public final int[] roots;
    public final Map<String, Integer> byName;
    public final float[][] bounds;
    /** Quads on visible elements, six per element. */
    public final int quads;

    private BakedProp(String name, ResourceLocation texture, PropModel model, Bone[] bones,
                      int[] roots, Map<String, Integer> byName, int quads) {
        this.name = name;
        this.texture = texture;
        this.model = model;
        this.bones = bones;
        this.roots = roots;
        this.byName = byName;
        this.bounds = model.bounds();
        this.quads = quads;
    }

    public PropModel.Motion motion(String group) {
        return model.motions().get(group);
    }

    /** Bake the model, binding each quad to the group and cube that carries it. */
    public static BakedProp bake(PropModel model, ResourceLocation texture) {
        List<Bone> bones = new ArrayList<>();
        Map<String, Integer> byName = new LinkedHashMap<>();
        // absolute origin of each group, for offsets relative to the parent
        Map<String, float[]> originOf = new LinkedHashMap<>();
        int quads = 0;

        for (PropModel.Group g : model.groups()) {
            // The parent is found only among bones already baked, so a parent group must come
            // before its children. An unknown parent makes the group a root, offset from zero.
            int parent = g.parent() == null ? -1
                    : byName.getOrDefault(g.parent(), -1);
            float[] parentOrigin = parent < 0 ? new float[3] : originOf.get(g.parent());
            float[] offset = {g.origin()[0] - parentOrigin[0],
                    g.origin()[1] - parentOrigin[1],
                    g.origin()[2] - parentOrigin[2]};
            Bone bone = new Bone(g.name(), parent, offset, g.rotation().clone(), g.visible());
            int index = bones.size();
            bones.add(bone);
            // A repeated name maps to the latest bone; the earlier one stays in the array.
            byName.put(g.name(), index);
            originOf.put(g.name(), g.origin());
            if (parent >= 0) bones.get(parent).children.add(index);

            for (String id : g.elements()) {
                PropModel.Element e = model.element(id);
                // Element ids with no element are skipped without a face or bone.
                if (e == null) continue;
                Bone holder = bone;
                float[] about = g.origin();
                // keep a cube's own turn as its own sub-bone under the group
                if (e.turns()) {
                    // A turning element gets a sub-bone offset from the group's origin. Its faces
                    // are then rebased onto the element's own origin, so its rotation pivots
                    // there.
                    float[] off = {e.origin()[0] - g.origin()[0],
                            e.origin()[1] - g.origin()[1],
                            e.origin()[2] - g.origin()[2]};
                    // The sub-bone is always visible; the element's own visibility travels on its
                    // Part.
                    holder = new Bone(g.name() + "/" + e.name(), index, off,
                            e.rotation().clone(), true);
                    int at = bones.size();
                    bones.add(holder);
                    byName.put(holder.name, at);
                    bone.children.add(at);
                    about = e.origin();
                }
                List<Face> faces = new ArrayList<>(6);
                // every face is kept, but only visible elements count toward quads
                for (int f = 0; f < 6; f++) faces.add(face(model, e, f, about));
                holder.parts.add(new Part(e.name(), e.visible(), faces));
                if (e.visible()) quads += 6;
            }
        }

        List<Integer> roots = new ArrayList<>();
        // Roots come out in bake order.
        for (int i = 0; i < bones.size(); i++) if (bones.get(i).parent < 0) roots.add(i);
        int[] rootArray = new int[roots.size()];
        for (int i = 0; i < rootArray.length; i++) rootArray[i] = roots.get(i);

        return new BakedProp(model.name(), texture, model,
                bones.toArray(new Bone[0]), rootArray, byName, quads);
    }

    /**
     * One face of one cube, wound to agree with the face normal and rebased
     * onto the bone's pivot. UVs arrive in pixels and leave as normalised 0..1
     * coordinates on the sheet.
     */
    private static Face face(PropModel model, PropModel.Element e, int f, float[] about) {
        float[][] c = e.corners(f);
        float[] n = PropModel.NORMALS[f];
        // flip the winding if it disagrees with the face normal
        int[] order = {0, 3, 2, 1};
        float[] a = c[order[0]], b = c[order[1]];
        // cross of the two edges vs the face normal
        float cx = (b[1] - a[1]) * (c[order[3]][2] - a[2]) - (b[2] - a[2]) * (c[order[3]][1] - a[1]);
        float cy = (b[2] - a[2]) * (c[order[3]][0] - a[0]) - (b[0] - a[0]) * (c[order[3]][2] - a[2]);
        float cz = (b[0] - a[0]) * (c[order[3]][1] - a[1]) - (b[1] - a[1]) * (c[order[3]][0] - a[0]);
        // Cross of edges a→b and a→last corner; a negative dot with the normal means the winding
        // faces the wrong way.
        if (cx * n[0] + cy * n[1] + cz * n[2] < 0) order = new int[]{0, 1, 2, 3};

        float[] uvRect = e.uv()[f];
        float w = model.sheetWidth(), h = model.sheetHeight();
        // Pixels become sheet fractions: u 16 on a 64-wide sheet gives 0.25.
        float u0 = uvRect[0] / w, v0 = uvRect[1] / h;
        float u1 = uvRect[2] / w, v1 = uvRect[3] / h;
        // corners run 00 10 11 01 (x then y); remap to the order being emitted
        float[][] uvByCorner = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};

        float[] points = new float[12];
        float[] uv = new float[8];
        for (int i = 0; i < 4; i++) {
            int k = order[i];
            points[i * 3] = c[k][0] - about[0];
            points[i * 3 + 1] = c[k][1] - about[1];
            points[i * 3 + 2] = c[k][2] - about[2];
            uv[i * 2] = uvByCorner[k][0];
            uv[i * 2 + 1] = uvByCorner[k][1];
        }
        // Cloned so faces don't share the NORMALS rows.
        return new Face(points, uv, n.clone());
    }
}
