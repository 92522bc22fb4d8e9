package dev.evrevik.inkwright.client.render.prop;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.prop.PropModel;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Blockbench props: models loaded from assets/inkwright/props on resource
    reload, each with an optional motion file and a texture beside it, and
    drawn by name with a {@link Placement}. */
public final class Props implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(Props.class);

    /** The folder beneath assets/inkwright. */
    public static final String FOLDER = "props";

    public static final Props LISTENER = new Props();

    /**
     * Both are replaced whole, never changed in place. Readers may briefly see maps from two
     * different reloads.
     */
    private static volatile Map<String, BakedProp> LOADED = Collections.emptyMap();
    private static volatile List<String> FAULTS = Collections.emptyList();

    private Props() {}

    /** The prop by name; null if there is no such model or it failed to load,
        and the faults say which. */
    public static BakedProp get(String name) {
        return LOADED.get(name);
    }

    /**
     * Unmodifiable, and empty until the first load.
     */
    public static Map<String, BakedProp> all() {
        return LOADED;
    }

    /** Each prop that would not load, with the reason. */
    public static List<String> faults() {
        return FAULTS;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        // Keeps the order in which the resource manager listed the models.
        Map<String, BakedProp> loaded = new LinkedHashMap<>();
        List<String> faults = new ArrayList<>();
        Map<ResourceLocation, Resource> files = manager.m_214159_(FOLDER,
                loc -> loc.m_135827_().equals("inkwright") && loc.m_135815_().endsWith(".bbmodel"));
        for (Map.Entry<ResourceLocation, Resource> entry : files.entrySet()) {
            String path = entry.getKey().m_135815_();
            // Strips the "props/" prefix and the extension: "props/anvil.bbmodel" gives "anvil".
            String name = path.substring(FOLDER.length() + 1, path.length() - ".bbmodel".length());
            try {
                // The motion file is optional.
                Optional<Resource> motion = manager.m_213713_(
                        new ResourceLocation("inkwright", FOLDER + "/" + name + ".motion.json"));
                PropModel model;
                // Both readers are closed even when parsing throws.
                try (Reader bb = entry.getValue().m_215508_()) {
                    if (motion.isPresent()) {
                        try (Reader m = motion.get().m_215508_()) {
                            model = PropModel.read(name, bb, m);
                        }
                    } else {
                        model = PropModel.read(name, bb, null);
                    }
                }
                ResourceLocation texture = new ResourceLocation("inkwright", FOLDER + "/" + name + ".png");
                // The texture is checked only after the model has parsed.
                if (manager.m_213713_(texture).isEmpty()) {
                    // Without a texture the prop cannot be drawn.
                    faults.add(name + ": no " + texture.m_135815_() + " beside the model");
                    continue;
                }
                loaded.put(name, BakedProp.bake(model, texture));
            } catch (Exception bad) {
                faults.add(name + ": " + bad.getMessage());
                LOGGER.warn("Prop {} did not load: {}", name, bad.toString());
            }
        }
        // Published only after the whole scan, so draws never see a half-filled map.
        LOADED = Collections.unmodifiableMap(loaded);
        FAULTS = Collections.unmodifiableList(faults);
        LOGGER.info("Props: {} loaded, {} at fault", loaded.size(), faults.size());
    }

    /** Reads every model in a folder directly, without going through a resource
        pack; textures are not checked and the faults are cleared. */
    public static void loadFrom(Path folder) throws IOException {
        Map<String, BakedProp> loaded = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted for a stable order. Files.list does not descend into subfolders.
            for (Path file : files.filter(f -> f.toString().endsWith(".bbmodel")).sorted().toList()) {
                String name = file.getFileName().toString().replace(".bbmodel", "");
                Path motion = folder.resolve(name + ".motion.json");
                PropModel model;
                try (Reader bb = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    if (Files.exists(motion)) {
                        try (Reader m = Files.newBufferedReader(motion, StandardCharsets.UTF_8)) {
                            model = PropModel.read(name, bb, m);
                        }
                    } else {
                        model = PropModel.read(name, bb, null);
                    }
                }
                // Textures are not checked here. One bad model throws out of the method, and
                // nothing is published.
                loaded.put(name, BakedProp.bake(model, new ResourceLocation("inkwright", FOLDER + "/" + name + ".png")));
            }
        }
        LOADED = Collections.unmodifiableMap(loaded);
        FAULTS = Collections.emptyList();
    }

    /* ---- placing one ----------------------------------------------------- */

    /** Where a prop stands and how it is posed, built up by chained calls and
        handed to {@link #draw}. */
    public static final class Placement {
        Vec3 at;
        double yaw;
        float pitch, roll;
        float scale = 1, stretch = 1;
        float red = 1, green = 1, blue = 1, alpha = 1;
        /**
         * 15728880 is packed full light, block 15 and sky 15.
         */
        int light = 15728880;
        /**
         * While false, draw samples the light at the placement point.
         */
        boolean lightSet;
        final Map<String, float[]> turns = new HashMap<>();
        final Map<String, Boolean> shown = new HashMap<>();
        final Map<String, Boolean> shownParts = new HashMap<>();

        Placement(Vec3 at) { this.at = at; }

        /** Turns the prop to face along {@code dir} horizontally; a vertical
            direction leaves the yaw as it was. */
        public Placement facing(Vec3 dir) {
            // Yaw is in radians. Direction (0,0,-1) gives 0, and (1,0,0) gives -π/2. Near-vertical
            // directions below 1e-9 squared horizontal length keep the old yaw.
            if (dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_ > 1e-9) yaw = Math.atan2(-dir.f_82479_, -dir.f_82481_);
            return this;
        }

        public Placement toward(Vec3 eye) { return facing(eye.m_82546_(at)); }

        /** Faces along a heading given in degrees. */
        public Placement along(float yawDeg) {
            double y = Math.toRadians(yawDeg);
            // Heading 0° faces along +x; 90° faces along +z.
            return facing(new Vec3(Math.cos(y), 0, Math.sin(y)));
        }

        public Placement pitch(float deg) { this.pitch = deg; return this; }
        public Placement roll(float deg) { this.roll = deg; return this; }
        public Placement scale(float s) { this.scale = s; return this; }
        public Placement stretch(float s) { this.stretch = s; return this; }
        public Placement tint(float r, float g, float b) { this.red = r; this.green = g; this.blue = b; return this; }
        public Placement alpha(float a) { this.alpha = a; return this; }

        public Placement light(int packed) { this.light = packed; this.lightSet = true; return this; }

        /** Turns a bone by the given angles in degrees, added to its rest pose. */
        public Placement turn(String group, float x, float y, float z) {
            // Replaces any earlier turn for the group rather than adding to it.
            turns.put(group, new float[] { x, y, z });
            return this;
        }

        /** Turns the motion's bone by what the motion gives for this angle;
            does nothing when the motion is null. */
        public Placement turn(PropModel.Motion motion, float angle) {
            if (motion != null) {
                float[] t = motion.turn(angle);
                turns.put(motion.group(), t);
            }
            return this;
        }

        public Placement hide(String group) {
            shown.put(group, Boolean.FALSE);
            return this;
        }

        public Placement show(String group) {
            shown.put(group, Boolean.TRUE);
            return this;
        }

        /** Shows or hides one element by its name, overriding its own visibility. */
        public Placement part(String element, boolean shown) {
            shownParts.put(element, shown);
            return this;
        }
    }

    public static Placement at(Vec3 at) { return new Placement(at); }
    public static Placement at(double x, double y, double z) { return new Placement(new Vec3(x, y, z)); }

    /** The packed block and sky light at a point; full bright when there is no
        level or the lookup fails. */
    public static int lightAt(Vec3 at) { try {
        Minecraft mc = Minecraft.m_91087_();
        // Full light when there is no level; the same value is used when the lookup throws.
        if (mc == null || mc.f_91073_ == null) return 15728880;
        return LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(at));
    } catch (Throwable none) { return 15728880; } }

    /* Reused for every vertex; not safe to use from more than one thread. */
    private static final Vector4f POINT = new Vector4f();
    private static final Vector3f NORMAL = new Vector3f();

    /** Draws a prop; false when it is absent or at fault, and draws nothing. */
    public static boolean draw(String name, PoseStack pose, MultiBufferSource buffers, Placement p) {
        BakedProp prop = get(name);
        if (prop == null) return false;
        draw(prop, pose, buffers, p);
        return true;
    }

    public static void draw(BakedProp prop, PoseStack pose, MultiBufferSource buffers, Placement p) {
        // At alpha 0.01 or below nothing is drawn.
        if (p.alpha <= 0.01f) return;
        int light = p.lightSet ? p.light : lightAt(p.at);
        // Below 0.995 alpha the translucent render type is used, otherwise the opaque one.
        VertexConsumer buffer = buffers.m_6299_(p.alpha < 0.995f
                ? InkwrightRenderTypes.propTranslucent(prop.texture)
                : InkwrightRenderTypes.prop(prop.texture));
        pose.m_85836_();
        pose.m_85837_(p.at.f_82479_, p.at.f_82480_, p.at.f_82481_);
        // Yaw is applied in radians, pitch and roll in degrees, in that order. Zero angles are
        // skipped.
        if (p.yaw != 0) pose.m_252781_(Axis.f_252436_.m_252961_((float) p.yaw));
        if (p.pitch != 0) pose.m_252781_(Axis.f_252529_.m_252977_(p.pitch));
        if (p.roll != 0) pose.m_252781_(Axis.f_252403_.m_252977_(p.roll));
        // Blockbench is in pixels; the world is in metres, and a block is
        // sixteen of the one and one of the other.
        float s = p.scale / 16f;
        // Stretch scales only the prop's own z, after its rotation. At scale 1 one pixel becomes
        // 1/16 block.
        pose.m_85841_(s, s, s * p.stretch);
        for (int root : prop.roots) bone(prop, root, pose, buffer, p, light);
        pose.m_85849_();
    }

    /** Draws one bone: its offset, then its rest pose plus any turn (z, then y,
        then x), then its visible parts, then its children under the same pose. */
    private static void bone(BakedProp prop, int index, PoseStack pose, VertexConsumer buffer, Placement p, int light) {
        BakedProp.Bone b = prop.bones[index];
        Boolean shown = p.shown.get(b.name);
        // A placement override wins over the bone's own visibility. A hidden bone also hides all
        // of its children.
        if (shown == null ? !b.visible : !shown) return;
        float[] turn = p.turns.get(b.name);
        // Turns are in degrees, added to the rest pose.
        float rx = b.rest[0] + (turn == null ? 0 : turn[0]);
        float ry = b.rest[1] + (turn == null ? 0 : turn[1]);
        float rz = b.rest[2] + (turn == null ? 0 : turn[2]);
        pose.m_85836_();
        pose.m_252880_(b.offset[0], b.offset[1], b.offset[2]);
        if (rz != 0) pose.m_252781_(Axis.f_252403_.m_252977_(rz));
        if (ry != 0) pose.m_252781_(Axis.f_252436_.m_252977_(ry));
        if (rx != 0) pose.m_252781_(Axis.f_252529_.m_252977_(rx));
        // Taken after this bone's rotation and shared by all of its parts.
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        for (BakedProp.Part part : b.parts) {
            Boolean shownPart = p.shownParts.get(part.element());
            if (shownPart == null ? !part.visible() : !shownPart) continue;
            for (BakedProp.Face face : part.faces()) {
                // The normal goes through the normal matrix and is renormalised, since scaling
                // shrinks it. A near-zero normal is left as is.
                NORMAL.set(face.normal()[0], face.normal()[1], face.normal()[2]);
                n.transform(NORMAL);
                if (NORMAL.lengthSquared() > 1e-12f) NORMAL.normalize();
                float nx = NORMAL.x(), ny = NORMAL.y(), nz = NORMAL.z();
                float[] pt = face.points();
                float[] uv = face.uv();
                // Each face is a quad: 12 floats of points and 8 of uv.
                for (int c = 0; c < 4; c++) {
                    POINT.set(pt[c * 3], pt[c * 3 + 1], pt[c * 3 + 2], 1f);
                    m.transform(POINT);
                    buffer.m_5954_(POINT.x(), POINT.y(), POINT.z(), p.red, p.green, p.blue, p.alpha,
                            uv[c * 2], uv[c * 2 + 1],
                            OverlayTexture.f_118083_, light, nx, ny, nz);
                }
            }
        }
        // Children are drawn before the pop, so they inherit this bone's pose.
        for (int c : b.children) bone(prop, c, pose, buffer, p, light);
        pose.m_85849_();
    }
}
