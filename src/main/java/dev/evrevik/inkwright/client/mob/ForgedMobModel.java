package dev.evrevik.inkwright.client.mob;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.vfx.VfxMesh;
import dev.evrevik.inkwright.common.entity.ForgedMobEntity;
import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.mob.MobGeometry;
import dev.evrevik.inkwright.common.vfx.VfxNode;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Assembles a forged mob entity each frame. Each bone has a resting pose baked
 * from the definition. A frame animates the rest pose rather than replacing
 * it, so a body plan renders before it has ever been walked.
 *
 * <p>Cubes are emitted face by face through the bone's accumulated pose, while
 * procedural parts go through {@link VfxMesh}.
 *
 * <p>Limb swing and attack are inputs to the pose, not state the model keeps
 * between frames.
 */
public class ForgedMobModel extends EntityModel<ForgedMobEntity> {

    /** World space sits at blueprint y=24. */
    public static final float GROUND = 24.0F;

    /** Per-face light, so a near-flat toon body still reads as solid rather
     * than a cut-out. Top lit, sides mid, underside dark. */
    private static final float SHADE_TOP = 1.0F;
    /**
     * The side and underside shades go below 1. A face's colour is its cube colour times the tint
     * times one of these values.
     */
    private static final float SHADE_SIDE = 0.9F;
    private static final float SHADE_UNDER = 0.75F;

    private MobDefinition definition;
    private MobGeometry.Baked baked;
    /** Brightness multiplier for glowing cubes. */
    public float glowScale = 1.0F;
    /** When set, only the cubes that glow are drawn. */
    public boolean glowOnly;
    /** Per-bone animated pose, {rx,ry,rz,ox,oy,oz} in radians and blueprint px,
     * parallel to {@link MobGeometry.Baked#bones()}. */
    private float[][] poses = new float[0][];
    /**
     * Taken from attackTicks / 10, so 10 ticks gives 1.0 and 5 gives 0.5. It is not clamped, so 20
     * ticks would give 2.0.
     */
    private float attack;
    /** Whole-mob visibility, 0 fully transparent to 1 fully formed. Crossfades
     * the rig so an arriving or departing body reads as a mist, not a snap. */
    private float fade = 1.0F;

    /** Visibility for one entity, 0 to 1. An arriving body materialises over
     * its first 15 ticks, and a corpse fades out over its death animation. */
    public static float fadeOf(ForgedMobEntity entity, float partialTick) {
        float fade = 1.0F;
        if (entity.arriving()) {
            // For example, at tick 7 with partial 0.5 the fade is 0.5. The clamp holds it at 1
            // from tick 15 on.
            fade = Mth.m_14036_((entity.f_19797_ + partialTick) / 15.0F, 0.0F, 1.0F);
        }
        float dying = deathProgress(entity, partialTick);
        if (dying > 0.0F) {
            // Taking the minimum means a body that dies while still arriving never brightens.
            fade = Math.min(fade, 1.0F - dying);
        }
        return fade;
    }

    /** How far down its death animation a corpse is, 0 alive to 1 gone, over
     * 20 ticks. */
    public static float deathProgress(ForgedMobEntity entity, float partialTick) {
        // Zero or below counts as alive.
        if (entity.f_20919_ <= 0) return 0.0F;
        // The minus 1 starts the fade at 0 on the first death tick. A value of 11 at partial 0
        // gives 0.5, and 21 or more clamps to 1.
        return Mth.m_14036_((entity.f_20919_ - 1 + partialTick) / 20.0F, 0.0F, 1.0F);
    }

    /** Resting {rx,ry,rz,ox,oy,oz} for one bone, in radians and in-model px,
     * before any animation. */
    static float[] restPose(MobDefinition definition, MobDefinition.Bone bone,
            Map<String, MobDefinition.Bone> byName) {
        // A parent name missing from byName is treated as no parent, and the bone takes a root
        // offset.
        MobDefinition.Bone parent = bone.parent().isEmpty() ? null : byName.get(bone.parent());
        float[] offset = parent == null
                ? MobGeometry.rootOffset(bone.pivot())
                : MobGeometry.childOffset(bone.pivot(), parent.pivot());
        float[] turn = MobGeometry.javaRotation(bone.rotation());
        return new float[] {turn[0], turn[1], turn[2], offset[0], offset[1], offset[2]};
    }

    /** Cached bake per definition, so a definition is baked only once. */
    private static final Map<MobDefinition, MobGeometry.Baked> BAKED = new IdentityHashMap<>();

    /** Drop the baked cache. */
    public static void forget() {
        BAKED.clear();
    }

    private static MobGeometry.Baked bakeOf(MobDefinition d) {
        return BAKED.computeIfAbsent(d, MobGeometry::bake);
    }

    public ForgedMobModel() {
        super(RenderType::m_110473_);
    }

    /** Builds one {rx,ry,rz,ox,oy,oz} vector per bone, radians and blueprint px,
     * parallel to the baked bones. Indexed rather than name-keyed: a mob can
     * carry two bones with the same name, and each needs its own pose. The model
     * never mutates the baked bones, so the same pose is safe to replay. */
    @Override
    public void m_6973_(ForgedMobEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        this.definition = entity.definition();
        // Kept only for attackPose. It reaches a phase of attack * π, so 5 ticks lands on a
        // quarter turn.
        this.attack = entity.attackTicks > 0 ? entity.attackTicks / 10.0F : 0.0F;
        // ageInTicks minus f_19797_ is passed to fadeOf as the partial tick.
        this.fade = fadeOf(entity, ageInTicks - entity.f_19797_);
        // Attack and fade are already updated. A null bake makes m_7695_ draw nothing.
        if (definition == null) {
            this.baked = null;
            return;
        }
        this.baked = bakeOf(definition);
        MobGeometry.BakedBone[] bones = baked.bones();
        // The array is reallocated only when the bone count changes. Otherwise each entry is
        // reused and overwritten from rest below.
        if (poses.length != bones.length) poses = new float[bones.length][6];

        // limbSwingAmount is capped at 1, so idle = 1 - speed cannot go negative from a fast mob.
        MobChannels.Inputs in = new MobChannels.Inputs(
                limbSwing, Math.min(1.0F, limbSwingAmount), ageInTicks,
                netHeadYaw, headPitch, entity.m_20096_());

        for (int i = 0; i < bones.length; i++) {
            MobDefinition.Bone bone = bones[i].bone();
            float[] pose = poses[i];
            // The reset from rest comes first. Everything after it adds to the pose, and without
            // the reset the additions would pile up frame after frame.
            System.arraycopy(bones[i].rest(), 0, pose, 0, 6);
            // Channels are looked up by name. Two bones that share a name share channels, while
            // still keeping separate poses.
            MobDefinition.Channels channels = definition.channels().get(bone.name());
            if (channels != null) {
                MobChannels.apply(channels, in, pose);
            } else if (definition.channels().isEmpty()) {
                // No channels authored at all: fall back to the default gait.
                DefaultGait.apply(definition, bone, in, pose);
            }
            // The layering order is channels or gait, then baked animation, then attack, and every
            // layer is additive.
            overrides(bone, in, pose);
            attackPose(bone, pose);
        }
    }

    /**
     * Samples the bone's tracks from the animation that fits the moment,
     * walk once the mob is moving and idle once it is still, and layers the
     * result onto the pose the channels gave.
     */
    private void overrides(MobDefinition.Bone bone, MobChannels.Inputs in, float[] pose) {
        if (definition.animations().isEmpty()) return;

        // A speed above 0.05 picks walk. The same threshold also chooses the clock and the weight
        // below, so all three always agree.
        MobDefinition.Animation anim = in.speed() > 0.05F
                ? definition.animations().get("walk")
                : definition.animations().get("idle");
        if (anim == null) return;
        MobDefinition.BoneAnimation tracks = anim.bones().get(bone.name());
        if (tracks == null) return;

        // The floor of 1 keeps a zero or negative cycle from dividing by zero.
        float cycle = Math.max(1, anim.cycle());
        // Walk clocks from distance moved so a baked stride follows the limb
        // swing; idle clocks from the mob's age.
        float t = in.speed() > 0.05F
                ? ((in.limbSwing() * 0.6662F) / (6.2831855F)) % 1.0F
                : (in.age() / cycle) % 1.0F;
        // Java's % keeps the sign of the dividend, so a negative clock is lifted back into 0..1.
        if (t < 0.0F) t += 1.0F;
        // Walk is weighted by speed so the stride fades in. Idle always applies at full weight.
        float weight = in.speed() > 0.05F ? in.speed() : 1.0F;

        if (tracks.rotate() != null) {
            Vec3 r = tracks.rotate().sample(t, 0.5F);
            float[] turn = MobGeometry.javaRotation(new float[] {
                    (float) r.f_82479_, (float) r.f_82480_, (float) r.f_82481_ });
            pose[0] += turn[0] * weight;
            pose[1] += turn[1] * weight;
            pose[2] += turn[2] * weight;
        }
        if (tracks.position() != null) {
            Vec3 p = tracks.position().sample(t, 0.5F);
            // Baked positions are in blueprint px; x and y flip into the
            // renderer's axes.
            pose[3] += (float) -p.f_82479_ * weight;
            pose[4] += (float) -p.f_82480_ * weight;
            pose[5] += (float) p.f_82481_ * weight;
        }
    }

    /** Fold an attack into a bone's pose: the body and head lean, and the arms
     * or front limbs swing. */
    private void attackPose(MobDefinition.Bone bone, float[] pose) {
        if (attack <= 0.0F) return;
        float swing = Mth.m_14031_(attack * 3.1415927F);
        String role = bone.role();
        String name = bone.name();
        if (bone.parent().isEmpty()) {
            // The root leans by 0.18 × swing, the head by 0.55 × swing, and arms or "_f" limbs
            // swing back by 1.1 × swing.
            pose[0] += 0.18F * swing;
        } else if (role.equals("head")) {
            pose[0] += 0.55F * swing;
        } else if (name.startsWith("arm") || (role.equals("limb") && name.contains("_f"))) {
            pose[0] -= 1.1F * swing;
        }
    }

    /** Bind a definition without a live entity, for static rendering. The
     * caller may shape each bone's resting pose, for previews that pose a mob
     * without animating it. */
    public void wear(MobDefinition mobDefinition,
            BiConsumer<MobDefinition.Bone, float[]> shaper) {
        // Attack, glow, fade and world light are not all reset here. Fields left over from a live
        // frame (attack, glow, fade) are cleared, so the static draw does not inherit them.
        this.definition = mobDefinition;
        this.attack = 0.0F;
        this.glowScale = 1.0F;
        this.glowOnly = false;
        this.fade = 1.0F;
        this.baked = mobDefinition == null ? null : bakeOf(mobDefinition);
        if (baked == null) return;
        MobGeometry.BakedBone[] bones = baked.bones();
        if (poses.length != bones.length) poses = new float[bones.length][6];
        for (int i = 0; i < bones.length; i++) {
            System.arraycopy(bones[i].rest(), 0, poses[i], 0, 6);
            // The shaper edits the pose array in place. Its changes last until the next m_6973_ or
            // wear.
            if (shaper != null) shaper.accept(bones[i].bone(), poses[i]);
        }
    }

    /** The render tint for the next {@link #m_7695_}, set from the call. */
    private float tintRed = 1.0F;
    private float tintGreen = 1.0F;
    private float tintBlue = 1.0F;

    /** Whether glowing cubes take the world light instead of full brightness. */
    private boolean worldLit;

    public void worldLit(boolean lit) {
        this.worldLit = lit;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Nothing is drawn once fade reaches 0; a positive fade instead scales the caller's alpha.
        if (baked == null || fade <= 0.0F) return;
        // Kept for the cube emitter; procedural parts do not take the tint.
        this.tintRed = red;
        this.tintGreen = green;
        this.tintBlue = blue;
        alpha *= fade;
        for (int root : baked.roots()) {
            renderBone(root, pose, buffer, light, overlay, alpha);
        }
        // The tint is restored to 1 so a later draw starts untinted.
        this.tintRed = 1.0F;
        this.tintGreen = 1.0F;
        this.tintBlue = 1.0F;
    }

    private void renderBone(int index, PoseStack pose, VertexConsumer buffer,
            int light, int overlay, float alpha) {
        MobGeometry.BakedBone bone = baked.bones()[index];
        float[] p = poses[index];

        // The push and the pop bracket the bone. Children inherit its transform and siblings do
        // not.
        pose.m_85836_();
        // Offsets are in px; dividing by 16 gives blocks.
        pose.m_252880_(p[3] / 16.0F, p[4] / 16.0F, p[5] / 16.0F);
        // The rotations are applied Z, then Y, then X. Reordering them changes the resulting pose.
        // Zero angles are skipped.
        if (p[2] != 0.0F) pose.m_252781_(Axis.f_252403_.m_252961_(p[2])); // Z
        if (p[1] != 0.0F) pose.m_252781_(Axis.f_252436_.m_252961_(p[1])); // Y
        if (p[0] != 0.0F) pose.m_252781_(Axis.f_252529_.m_252961_(p[0])); // X

        // Read after this bone's transform. Each part re-reads the stack for itself.
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        org.joml.Matrix3f n = pose.m_85850_().m_252943_();
        for (MobGeometry.BakedCube cube : bone.cubes()) {
            renderCube(cube, m, n, buffer, light, overlay, alpha);
        }
        // Procedural parts ride the bone's pose.
        for (VfxNode.Part part : bone.bone().parts()) {
            renderPart(bone.bone(), part, pose, buffer, light, overlay, alpha);
        }
        for (int child : bone.children()) {
            renderBone(child, pose, buffer, light, overlay, alpha);
        }
        pose.m_85849_();
    }

    /** Emit one cube's drawn faces under the current pose. */
    private void renderCube(MobGeometry.BakedCube cube, org.joml.Matrix4f m, org.joml.Matrix3f n,
            VertexConsumer buffer, int light, int overlay, float alpha) {
        if (glowOnly && !cube.glow()) return;
        // A glowing cube gets 0xF000F0 unless worldLit is set. Eye sockets always use it.
        int lit = cube.glow() && !worldLit ? 0xF000F0 : light;
        float tint = cube.glow() ? glowScale : 1.0F;
        float[] corners = cube.corners();
        // The render tint scales the body's colour; a glowing cube is further
        // scaled by the glow multiplier.
        float red = cube.red() * tintRed;
        float green = cube.green() * tintGreen;
        float blue = cube.blue() * tintBlue;

        for (int f = 0; f < 6; f++) {
            if (!cube.drawn(f)) continue;
            // The transform carries the whole pose, so the analytic normal must
            // take it too or every face keeps its unanimated shade.
            int at = f * 3;
            // put reads the shared normal field, so it has to be set before the face's four
            // vertices.
            normal.set(cube.normals()[at], cube.normals()[at + 1], cube.normals()[at + 2]);
            n.transform(normal);
            // Bake a fixed shade from which way the face points.
            float up = -cube.normals()[at + 1]; // model +y is world down
            float shade = up > 0.5F ? SHADE_TOP : up < -0.5F ? SHADE_UNDER : SHADE_SIDE;
            int[] q = MobGeometry.BakedCube.face(f);
            for (int c = 0; c < 4; c++) {
                // q holds corner indices; × 3 steps into the flat xyz array.
                int i = q[c] * 3;
                put(buffer, m, corners[i], corners[i + 1], corners[i + 2],
                        UV[c][0], UV[c][1],
                        red * shade * tint, green * shade * tint, blue * shade * tint,
                        alpha, lit, overlay);
            }
        }

        // Eye sockets are two quads in the eye colour at full brightness.
        float[] eyes = cube.eyes();
        // The eyes array holds 2 quads × 4 corners × 3 floats, 24 in all.
        if (eyes != null) {
            int rgb = definition.colourOf("eye");
            // Unpacks 0xRRGGBB, so 0xFF8000 becomes 1.0, about 0.5, and 0.
            float r = ((rgb >> 16) & 0xFF) / 255.0F;
            float g = ((rgb >> 8) & 0xFF) / 255.0F;
            float b = (rgb & 0xFF) / 255.0F;
            // The sockets take the normal of face 1.
            MobGeometry.BakedCube.face(1);
            int atN = 1 * 3;
            normal.set(cube.normals()[atN], cube.normals()[atN + 1], cube.normals()[atN + 2]);
            n.transform(normal);
            for (int e = 0; e < 2; e++) {
                for (int c = 0; c < 4; c++) {
                    int i = (e * 4 + c) * 3;
                    put(buffer, m, eyes[i], eyes[i + 1], eyes[i + 2],
                            UV[c][0], UV[c][1], r, g, b, alpha, 0xF000F0, overlay);
                }
            }
        }
    }

    /** 0->UV(0,0), 1->(1,0), 2->(1,1), 3->(0,1): one blob filling the tile. */
    private static final float[][] UV = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    /**
     * Scratch normal shared by renderCube and put.
     */
    private final org.joml.Vector3f normal = new org.joml.Vector3f();

    private final org.joml.Vector4f point = new org.joml.Vector4f();

    private void put(VertexConsumer buffer, org.joml.Matrix4f m, float x, float y, float z,
            float u, float v, float r, float g, float b, float a, int light, int overlay) {
        // The model matrix carries the pose and the entity scale.
        point.set(x / 16.0F, y / 16.0F, z / 16.0F, 1.0F);
        m.transform(point);
        // The clamp matters because glowScale above 1 pushes colour past 1. Alpha is clamped too.
        buffer.m_5954_(point.x(), point.y(), point.z(), Math.min(r, 1.0F), Math.min(g, 1.0F),
                Math.min(b, 1.0F), Math.min(a, 1.0F), u, v, overlay, light,
                normal.x(), normal.y(), normal.z());
    }

    private void renderPart(MobDefinition.Bone bone, VfxNode.Part part, PoseStack pose,
            VertexConsumer buffer, int light, int overlay, float alpha) {
        if (glowOnly) return;
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        org.joml.Matrix3f n = pose.m_85850_().m_252943_();
        // Used only by parts that have no colour gradient.
        int fallback = definition.colourOf(bone.role());
        MobMeshSink sink = new MobMeshSink(buffer, m, n, light, overlay, alpha, part, fallback);

        // Local unit frame at the bone's origin, with x and y flipped into the
        // model's axes.
        net.minecraft.world.phys.Vec3 local = net.minecraft.world.phys.Vec3.f_82478_;
        // The axes flip x and y to match the cube axes, so parts line up with cubes on the same
        // bone.
        VfxMesh.Frame frame = new VfxMesh.Frame(
                local, new net.minecraft.world.phys.Vec3(-1, 0, 0),
                new net.minecraft.world.phys.Vec3(0, -1, 0),
                new net.minecraft.world.phys.Vec3(0, 0, 1),
                new net.minecraft.world.phys.Vec3(1, 1, 1));
        VfxMesh.generate(frame, part, 0.5F, sink);
    }

    /** Sink that emits a part's tessellated quads through the bone's pose,
     * pulling per-vertex colour from the part's gradient at the vertex's u
     * coordinate or falling back to the bone's per-role colour for parts
     * without one. */
    private final class MobMeshSink implements VfxMesh.Sink {
        private final VertexConsumer buffer;
        private final org.joml.Matrix4f m;
        private final org.joml.Matrix3f n;
        private final int light;
        private final int overlay;
        private final float alpha;
        private final VfxNode.Part part;
        private final int fallback;

        MobMeshSink(VertexConsumer buffer, org.joml.Matrix4f m, org.joml.Matrix3f n,
                int light, int overlay, float alpha, VfxNode.Part part, int fallback) {
            this.buffer = buffer;
            this.m = m;
            this.n = n;
            this.light = light;
            this.overlay = overlay;
            this.alpha = alpha;
            this.part = part;
            this.fallback = fallback;
        }

        @Override
        public void quad(net.minecraft.world.phys.Vec3 a,
                net.minecraft.world.phys.Vec3 b,
                net.minecraft.world.phys.Vec3 c,
                net.minecraft.world.phys.Vec3 d,
                float u0, float u1, float v0, float v1) {
            // Per-quad normal run through the pose so lighting follows the
            // bones. Degenerate quads are skipped rather than normalising a
            // zero length.
            net.minecraft.world.phys.Vec3 e1 = b.m_82546_(a);
            net.minecraft.world.phys.Vec3 e2 = d.m_82546_(a);
            net.minecraft.world.phys.Vec3 cross = e1.m_82537_(e2);
            // The test is on squared length, so the real threshold is a length of 1e-5.
            if (cross.m_82556_() < 1.0e-10) return;
            net.minecraft.world.phys.Vec3 nn = cross.m_82541_();
            org.joml.Vector3f normal = n.transform(new org.joml.Vector3f(
                    (float) nn.f_82479_, (float) nn.f_82480_, (float) nn.f_82481_));
            // Colour and alpha sampled at each vertex's u coordinate, alpha
            // scaled by the model's alpha.
            int rgb0 = colourAt(u0);
            int rgb1 = colourAt(u1);
            float a0 = alphaAt(u0) * alpha;
            float a1 = alphaAt(u1) * alpha;
            // Winding: (u0,v0)->(u0,v1)->(u1,v1)->(u1,v0).
            put(a, u0, v0, rgb0, a0, normal);
            put(b, u0, v1, rgb0, a0, normal);
            put(c, u1, v1, rgb1, a1, normal);
            put(d, u1, v0, rgb1, a1, normal);
        }

        private void put(net.minecraft.world.phys.Vec3 p, float u, float v,
                int rgb, float a, org.joml.Vector3f normal) {
            ForgedMobModel.vertex(buffer, m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_,
                    u, v, normal,
                    ((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F,
                    (rgb & 0xFF) / 255.0F, a, light, overlay);
        }

        private int colourAt(float u) {
            // With no gradient the part is opaque in the bone's role colour.
            return part.colour() == null ? fallback : part.colour().rgbAt(u);
        }

        private float alphaAt(float u) {
            return part.colour() == null ? 1.0F
                    : Mth.m_14036_(part.colour().alpha().sample(u, 0.5F), 0.0F, 1.0F);
        }
    }

    private static void quad(VertexConsumer buffer, org.joml.Matrix4f m, org.joml.Matrix3f n,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz,
            float nx, float ny, float nz, float r, float g, float b, float a,
            int light, int overlay) {
        org.joml.Vector3f normal = n.transform(new org.joml.Vector3f(nx, ny, nz));
        vertex(buffer, m, ax / 16.0F, ay / 16.0F, az / 16.0F, 0.0F, 0.0F, normal, r, g, b, a, light, overlay);
        vertex(buffer, m, bx / 16.0F, by / 16.0F, bz / 16.0F, 1.0F, 0.0F, normal, r, g, b, a, light, overlay);
        vertex(buffer, m, cx / 16.0F, cy / 16.0F, cz / 16.0F, 1.0F, 1.0F, normal, r, g, b, a, light, overlay);
        vertex(buffer, m, dx / 16.0F, dy / 16.0F, dz / 16.0F, 0.0F, 1.0F, normal, r, g, b, a, light, overlay);
    }

    /**
     * Coordinates go to the matrix unchanged, and colour is not clamped. quad divides by 16 before
     * calling this.
     */
    static void vertex(VertexConsumer buffer, org.joml.Matrix4f m, float x, float y, float z,
            float u, float v, org.joml.Vector3f normal, float r, float g, float b, float alpha,
            int light, int overlay) {
        org.joml.Vector4f p = m.transform(new org.joml.Vector4f(x, y, z, 1.0F));
        buffer.m_5954_(p.x(), p.y(), p.z(), r, g, b, alpha, u, v, overlay, light,
                normal.x(), normal.y(), normal.z());
    }
}
