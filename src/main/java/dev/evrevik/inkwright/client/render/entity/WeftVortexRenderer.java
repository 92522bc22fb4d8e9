/*
 * Renders the vortex entity each frame as a textured funnel model plus layers of camera-shaded
 * quads built around the entity's origin. The main render method derives a fade-scaled colour, a
 * darker shade of the tint, the camera offset and a per-entity seed, then hands them to the
 * helpers. Dark decal layers are drawn first, then the bright trail layers, streaks, rising
 * draughts, debris and the glowing foot. Draught and debris share the scratch array `plane`, and
 * every motion is driven by `age`.
 */
package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.mob.ForgedMobModel;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.Volume;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.entity.WeftVortexEntity;
import dev.evrevik.inkwright.common.mob.MobDefinition;
import dev.evrevik.inkwright.common.mob.MobLibrary;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** draws the weft vortex: a modelled funnel core wrapped in spinning bands, streaks, debris and ground marks */
public class WeftVortexRenderer extends EntityRenderer<WeftVortexEntity> {
    private static final ResourceLocation WHITE_CORE =
            new ResourceLocation("minecraft", "textures/misc/white.png");
    private final ForgedMobModel funnel = new ForgedMobModel();
    private static final ResourceLocation BAND =
            new ResourceLocation("inkwright", "textures/entity/vortex_band.png");
    private static final ResourceLocation PANEL =
            new ResourceLocation("inkwright", "textures/entity/lance_core.png");
    private static final ResourceLocation SHARD =
            new ResourceLocation("inkwright", "textures/entity/shot_shard.png");
    /**
     * Rings use `up = ring / 8`, so nine rings run from the base (0) to the full height (1); the
     * divisor 8 in `panels` and `streaks` must change with this count.
     */
    private static final int RINGS = 9;
    private static final float SPIN = 19.0F;
    /**
     * Degrees of phase subtracted at the top ring relative to the base, which twists the bands
     * into a spiral as they spin at `SPIN` degrees per tick.
     */
    private static final float LAG = 210.0F;
    private static final int BANDS_LOW = 7;
    private static final int BANDS_GAIN = 4;
    private static final int SPRAY = 16;
    private static final int DRAUGHT = 6;
    private static final int DRAUGHT_PIECES = 2;
    private static final float DRAUGHT_SPAN = 0.75F;
    private static final float SPREAD = 1.35F;
    private static final float BACK = 0.12F;
    private static final float RIBBON_TWIN = 1.55F;
    /**
     * The dark backing layer only uses rings 0 to 4, and `RIBBON_TWIN` makes those panels taller
     * than the bright ones.
     */
    private static final int TWINNED_RINGS = 5;
    private static final int SEED_KIND = 14290;
    private static final float RADIANS = (float) (Math.PI / 180.0);
    /**
     * Scratch output filled by `Volume.perpendicular`. Only the first three entries are read here,
     * and each use overwrites it, so it must be read right after that call.
     */
    private final double[] plane = new double[6];

    public WeftVortexRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(WeftVortexEntity vortex, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // `age` is the tick count plus `partialTick`, so every rotation and climb below moves
        // smoothly between ticks.
        float age = vortex.f_19797_ + partialTick;
        float radius = vortex.vortexRadius(), height = vortex.vortexHeight();
        int argb = vortex.tint();
        float fade = vortex.fade(partialTick);
        float rawRed = ((argb >> 16) & 0xFF) / 255.0F;
        float rawGreen = ((argb >> 8) & 0xFF) / 255.0F;
        float rawBlue = (argb & 0xFF) / 255.0F;
        float red = rawRed * fade, green = rawGreen * fade, blue = rawBlue * fade;
        // The dark shade squares each channel and scales it by `deep`. For a tint of 0xFF8040,
        // rawRed is 1 so `deep` is 0.38, which gives about 0.38, 0.096 and 0.024. The 0.25 floor
        // keeps very dark tints from blowing up the divisor.
        float deep = 0.38F / Math.max(0.25F,
                Math.max(rawRed, Math.max(rawGreen, rawBlue)));
        float darkRed = rawRed * rawRed * deep, darkGreen = rawGreen * rawGreen * deep,
                darkBlue = rawBlue * rawBlue * deep;
        Quaternionf view = Minecraft.m_91087_().f_91063_.m_109153_().m_253121_();
        Vector3f quadX = view.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f quadY = view.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vec3 camera = this.f_114476_.f_114358_.m_90583_();
        // Camera position minus the entity position blended by `partialTick`. This puts the eye in
        // the same local frame as the quad coordinates, so the facing tests in `panels` and
        // `streaks` compare like with like.
        float eyeX = (float) (camera.f_82479_ - Mth.m_14139_(partialTick, vortex.f_19790_, vortex.m_20185_()));
        float eyeY = (float) (camera.f_82480_ - Mth.m_14139_(partialTick, vortex.f_19791_, vortex.m_20186_()));
        float eyeZ = (float) (camera.f_82481_ - Mth.m_14139_(partialTick, vortex.f_19792_, vortex.m_20189_()));
        // The seed depends only on the entity id, the tint and `SEED_KIND`. Draught and debris
        // therefore keep the same layout every frame, and only `age` moves them.
        long seed = Volume.seed(vortex.m_19879_(), 0.0, 0.0, argb, SEED_KIND);
        core(pose, buffers, vortex, partialTick, light, radius, height, fade);
        // The dark layers (scorch, then twinned panels) are issued before the bright ones so the
        // bright trail layers are drawn over them. Their alpha carries `fade`, while the bright
        // layers get fade only through their pre-scaled colours.
        footprint(pose, buffers, InkwrightRenderTypes.decal(Billboards.SCORCH), age, radius * 1.12F,
                darkRed, darkGreen, darkBlue, 0.40F * fade, false);
        panels(pose, buffers, InkwrightRenderTypes.decal(PANEL), age, radius, height,
                eyeX, eyeY, eyeZ, TWINNED_RINGS, RIBBON_TWIN,
                darkRed, darkGreen, darkBlue, 0.34F * fade);
        footprint(pose, buffers, InkwrightRenderTypes.trail(Billboards.SHOCKWAVE), age, radius,
                red, green, blue, 0.5F, true);
        panels(pose, buffers, InkwrightRenderTypes.trail(PANEL), age, radius, height,
                eyeX, eyeY, eyeZ, RINGS, 1.0F, red, green, blue, 0.85F);
        streaks(pose, buffers, age, radius, height, eyeX, eyeY, eyeZ,
                red, green, blue, 0.62F, quadX, quadY);
        draught(pose, buffers, InkwrightRenderTypes.trail(BAND), seed,
                age, radius, height, red, green, blue);
        debris(pose, buffers, InkwrightRenderTypes.trail(SHARD), seed,
                age, radius, height, red, green, blue);
        foot(pose, buffers, age, radius, fade);
        super.m_7392_(vortex, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Draws the funnel model. Bones are offset per frame through the callback handed to `wear`,
     * and the model is drawn in one pass with alpha `min(1, fade * 1.4)`, which is full once fade
     * reaches about 0.714.
     */
    private void core(PoseStack pose, MultiBufferSource buffers, WeftVortexEntity vortex,
                      float partialTick, int light, float radius, float height, float fade) {
        MobDefinition definition = MobLibrary.object("weft_funnel");
        // With no `weft_funnel` definition the core is skipped, but every other layer is still
        // drawn.
        if (definition == null) return;
        float age = vortex.f_19797_ + partialTick;
        float wide = radius / 2.2F, tall = height / 3.2F;
        pose.m_85836_();
        // `wide` and `tall` tie the model's size to the vortex radius and height, with the first
        // two factors negated.
        pose.m_85841_(-wide, -tall, wide);
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110473_(WHITE_CORE));
        funnel.wear(definition, (bone, offset) -> {
            String name = bone.name();
            if (!name.startsWith("column_")) {
                // Non-column bones all scroll at one rate, 0.34 per tick on offset 1.
                offset[1] += age * 0.34F;
                return;
            }
            // column bones end in a digit naming their band
            int band = name.charAt(name.length() - 1) - 48;
            // Higher bands scroll slower: band 0 at 0.30 and band 3 at 0.30 − 0.066 = 0.234 per
            // tick.
            offset[1] += age * (0.30F - 0.022F * band);
            // Only bands above 1 get the extra sway on offsets 0 and 2, so the lowest bands stay
            // put sideways.
            if (band > 1) {
                offset[0] += Mth.m_14031_(age * 0.06F - band * 0.35F) * 0.045F;
                offset[2] += Mth.m_14089_(age * 0.05F - band * 0.30F) * 0.035F;
            }
        });
        funnel.m_7695_(pose, buffer, light, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, Math.min(1.0F, fade * 1.4F));
        pose.m_85849_();
    }

    /**
     * Draws spinning vertical panels on the rings, shaded by how far each one turns toward the
     * eye. The `rings` argument can only lower the count, never raise it above `RINGS`.
     */
    private void panels(PoseStack pose, MultiBufferSource buffers, RenderType surface,
                        float age, float radius, float height, float eyeX, float eyeY, float eyeZ,
                        int rings, float widen, float red, float green, float blue, float bright) {
        float step = height / 8.0F;
        for (int ring = 0; ring < Math.min(RINGS, rings); ring++) {
            float up = ring / 8.0F;
            // `widenBy` grows faster toward the top. Ring 4 has up 0.5, so widenBy is 0.5 × 0.725
            // = 0.3625 and r = radius × 0.586. Ring 8 gives r = radius, and ring 0 gives 0.35 ×
            // radius.
            float widenBy = up * (0.45F + 0.55F * up);
            float r = radius * (0.35F + 0.65F * widenBy);
            float y = height * up;
            float turn = age * SPIN - up * LAG + ring * 17.0F;
            // Upper rings carry more bands: 7 at the base, 9 at ring 4 and 11 at the top.
            int bands = BANDS_LOW + Math.round(BANDS_GAIN * up);
            // Alpha falls with height, from `bright` at ring 0 to 0.30 × `bright` at ring 8. The
            // two lowest rings get a 15% boost capped at 1.
            float alpha = bright * (0.30F + 0.7F * (1.0F - up));
            if (ring <= 1) alpha = Math.min(1.0F, alpha * 1.15F);
            float half = step * 0.6F * widen;
            // Each panel covers 1.35 times its share of the circle, so neighbouring panels overlap
            // by 35% of the spacing.
            float arc = (float) (2.0F * Math.PI / bands) * SPREAD;
            for (int band = 0; band < bands; band++) {
                float angle = (turn + band * (360.0F / bands)) * RADIANS;
                float bob = Mth.m_14031_(age * 0.31F + band * 1.7F + ring) * height * 0.035F;
                float mid = Mth.m_14089_(angle), midZ = Mth.m_14031_(angle);
                float ax = Mth.m_14089_(angle - arc * 0.5F) * r;
                float az = Mth.m_14031_(angle - arc * 0.5F) * r;
                float bx = Mth.m_14089_(angle + arc * 0.5F) * r;
                float bz = Mth.m_14031_(angle + arc * 0.5F) * r;
                float at = y + bob;
                float vx = eyeX - mid * r, vy = eyeY - at, vz = eyeZ - midZ * r;
                float span = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
                // `front` compares the panel's outward direction with the direction to the eye. A
                // span under 1e-4 counts as fully facing, which avoids dividing by almost zero
                // when the camera sits on the panel.
                float front = span < 1.0E-4F ? 1.0F
                        : (mid * vx + midZ * vz) / span;
                float turned = Mth.m_14036_(0.5F + 0.5F * front, 0.0F, 1.0F);
                // Panels turned away from the eye (turned 0) keep `BACK`, 0.12 of their alpha, so
                // the far side of the funnel shows faintly.
                float lit = BACK + (1.0F - BACK) * turned * turned * Mth.m_14116_(turned);
                Billboards.oriented(pose, buffers, surface, ax, at, az,
                        bx - ax, 0.0, bz - az, mid, 0.0, midZ, 0.0F,
                        (float) Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az)), half,
                        red, green, blue, alpha * lit);
            }
        }
    }

    /**
     * Draws glow sprites where the band is seen edge-on, outlining the funnel's silhouette. Sizes
     * here are in texel units (×16), unlike the block units used in `panels`.
     */
    private void streaks(PoseStack pose, MultiBufferSource buffers, float age, float radius,
                         float height, float eyeX, float eyeY, float eyeZ,
                         float red, float green, float blue, float bright,
                         Vector3f quadX, Vector3f quadY) {
        float stepTexels = height * 16.0F / 8.0F;
        for (int ring = 0; ring < RINGS; ring++) {
            float up = ring / 8.0F;
            float widenBy = up * (0.45F + 0.55F * up);
            float r = radius * (0.35F + 0.65F * widenBy);
            float y = height * up;
            float turn = age * SPIN - up * LAG + ring * 17.0F;
            int bands = BANDS_LOW + Math.round(BANDS_GAIN * up);
            float alpha = bright * (0.30F + 0.7F * (1.0F - up));
            if (ring <= 1) alpha = Math.min(1.0F, alpha * 1.15F);
            float halfWidth = (float) (Math.PI * r * 16.0 / bands) * SPREAD;
            float halfHeight = stepTexels * 0.6F;
            for (int band = 0; band < bands; band++) {
                float angle = (turn + band * (360.0F / bands)) * RADIANS;
                float sin = Mth.m_14031_(angle), cos = Mth.m_14089_(angle);
                float bob = Mth.m_14031_(age * 0.31F + band * 1.7F + ring) * height * 0.035F;
                float vx = eyeX - cos * r, vy = eyeY - (y + bob), vz = eyeZ - sin * r;
                float span = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
                float front = span < 1.0E-4F ? 1.0F
                        : (cos * vx + sin * vz) / span;
                // `edge` peaks when `front` is 0 (viewed side-on) and vanishes when the band faces
                // toward or away from the eye. Sprites below 0.02 alpha are skipped.
                float edge = 1.0F - Math.abs(front);
                float here = alpha * edge;
                if (here <= 0.02F) continue;
                pose.m_85836_();
                pose.m_252880_(cos * r, y + bob, sin * r);
                Billboards.glow(pose, buffers, BAND, halfWidth, halfHeight,
                        roll(-sin, cos, quadX, quadY),
                        red, green, blue, here);
                pose.m_85849_();
            }
        }
    }

    /**
     * Draws `DRAUGHT` thin vertical strands rising through the funnel. Each strand wraps back to
     * the base after reaching the top and turns at 0.35 of the ring spin.
     */
    private void draught(PoseStack pose, MultiBufferSource buffers, RenderType surface, long seed,
                         float age, float radius, float height, float red, float green, float blue) {
        for (int i = 0; i < DRAUGHT; i++) {
            // Salts 11 to 15 give each strand independent draws for rate, start, lean, radius and
            // width.
            float rate = 0.010F + 0.012F * Volume.unit(seed, i, 11);
            float climb = (Volume.unit(seed, i, 12) + age * rate) % 1.0F;
            float lean = Volume.unit(seed, i, 13) * 360.0F * RADIANS;
            float angle = lean + age * SPIN * 0.35F * RADIANS;
            float sin = Mth.m_14031_(angle), cos = Mth.m_14089_(angle);
            for (int piece = 0; piece < DRAUGHT_PIECES; piece++) {
                // A strand spans 0.75 of the height in two pieces and is cut at the top. At climb
                // 0.6 the pieces are 0.6–0.975 and 0.975–1.0. At climb 0.9 the first is capped to
                // 0.9–1.0 and the second starts at 1.275, so the loop breaks.
                float t0 = climb + (piece / (float) DRAUGHT_PIECES) * DRAUGHT_SPAN;
                float t1 = climb + ((piece + 1) / (float) DRAUGHT_PIECES) * DRAUGHT_SPAN;
                if (t0 >= 1.0F) break;
                t1 = Math.min(t1, 1.0F);
                float low = height * t0, high = height * t1;
                float mid = (t0 + t1) * 0.5F;
                float widenBy = mid * (0.45F + 0.55F * mid);
                float r = radius * (0.35F + 0.65F * widenBy)
                        * (0.20F + 0.34F * Volume.unit(seed, i, 14));
                // Alpha depends only on `climb`, so both pieces share it. Once climb reaches 0.8
                // the argument is capped at π.
                float alpha = 0.34F * Mth.m_14031_(Math.min(1.0F, climb + 0.20F) * 3.1415927F);
                if (alpha <= 0.02F) continue;
                // Each piece uses its own index `i * 4 + piece`, so the two pieces of one strand
                // get separate flat orientations around the vertical.
                Volume.perpendicular(0.0, 1.0, 0.0, seed, i * 4 + piece, plane);
                float half = radius * 0.03F * (0.7F + 0.6F * Volume.unit(seed, i, 15));
                Billboards.oriented(pose, buffers, surface, cos * r, low, sin * r,
                        0.0, 1.0, 0.0, plane[0], plane[1], plane[2], 0.0F, high - low, half,
                        red, green, blue, alpha);
            }
        }
    }

    /**
     * Sprays `SPRAY` shards spiralling up just outside the funnel wall. Each one drifts outward as
     * it climbs and fades in and out over its climb.
     */
    private void debris(PoseStack pose, MultiBufferSource buffers, RenderType surface, long seed,
                        float age, float radius, float height, float red, float green, float blue) {
        for (int i = 0; i < SPRAY; i++) {
            float seedA = Volume.unit(seed, i, 31), seedB = Volume.unit(seed, i, 32),
                    seedC = Volume.unit(seed, i, 33);
            // Climb speed is 0.004 + 0.004 × seedB per tick and wraps at 1. The radius starts at
            // half its reach and grows to full as climb rises, staying at or beyond 1.05 × radius
            // at the top.
            float climb = (seedA + age * (0.004F + seedB * 0.004F)) % 1.0F;
            float r = radius * (1.05F + seedB * 0.35F) * (0.5F + 0.5F * climb);
            // Every shard turns at the same angular rate (`SPIN` × `SPREAD`), and seedC sets only
            // its phase.
            float angle = (age * SPIN * SPREAD + seedC * 360.0F) * RADIANS;
            float sin = Mth.m_14031_(angle), cos = Mth.m_14089_(angle);
            float alpha = 0.42F * Mth.m_14031_(climb * 3.1415927F);
            if (alpha <= 0.02F) continue;
            // The shard points along the horizontal tangent tilted upward by 0.55 + 0.9 × seedB.
            // It is drawn from −reach/2 to +reach/2 so it stays centred on its point.
            double dx = -sin, dy = 0.55 + seedB * 0.9, dz = cos;
            Volume.perpendicular(dx, dy, dz, seed, i, plane);
            float reach = radius * (0.16F + 0.20F * seedC);
            float half = radius * (0.020F + 0.022F * seedA);
            Billboards.oriented(pose, buffers, surface, cos * r, height * climb, sin * r,
                    dx, dy, dz, plane[0], plane[1], plane[2], -reach * 0.5F, reach * 0.5F, half,
                    red, green, blue, alpha);
        }
    }

    /**
     * Lays ground rings just above the floor. Paired mode adds a smaller inner ring that spins the
     * other way, faster, at 68% alpha.
     */
    private void footprint(PoseStack pose, MultiBufferSource buffers, RenderType surface,
                           float age, float radius, float red, float green, float blue,
                           float alpha, boolean pair) {
        pose.m_85836_();
        pose.m_85837_(0.0, 0.06, 0.0);
        // The size is scaled again here, so the scorch call's `radius * 1.12` ends up at 1.344 ×
        // radius.
        Billboards.ground(pose, buffers, surface, radius * 1.2F, age * 3.2F,
                red, green, blue, alpha);
        if (pair) {
            Billboards.ground(pose, buffers, surface, radius * 0.72F, -age * 5.1F,
                    red, green, blue, alpha * 0.68F);
        }
        pose.m_85849_();
    }

    /**
     * Stacks three glows above the base that shrink and fade with height. One shared `pulse`
     * scales all three so they throb together.
     */
    private void foot(PoseStack pose, MultiBufferSource buffers, float age, float radius,
                      float fade) {
        float pulse = 0.86F + 0.14F * Mth.m_14031_(age * 0.42F);
        RenderType surface = InkwrightRenderTypes.trail(Billboards.CORE);
        Billboards.facing(pose, buffers, surface, 0.0, 0.15, 0.0,
                radius * 0.52F, radius * 0.30F, 0.0F, 0, 1, 1, 1.0F, 1.0F, 1.0F,
                0.30F * fade * pulse);
        Billboards.facing(pose, buffers, surface, 0.0, 0.47, 0.0,
                radius * 0.36F, radius * 0.24F, 0.0F, 0, 1, 1, 1.0F, 1.0F, 1.0F,
                0.22F * fade * pulse);
        Billboards.facing(pose, buffers, surface, 0.0, 0.87, 0.0,
                radius * 0.24F, radius * 0.20F, 0.0F, 0, 1, 1, 1.0F, 1.0F, 1.0F,
                0.14F * fade * pulse);
    }

    /**
     * Returns the angle in degrees of the horizontal direction (tx, tz) measured in the camera
     * quad's own X/Y axes. The atan2 call keeps the full −180 to 180 range.
     */
    private static float roll(float tx, float tz, Vector3f quadX, Vector3f quadY) {
        float along = tx * quadX.x() + tz * quadX.z();
        float across = tx * quadY.x() + tz * quadY.z();
        return (float) Math.toDegrees(Math.atan2(across, along));
    }

    /**
     * The entity texture is reported as the band texture, though the layers above bind their own
     * textures.
     */
    @Override
    public ResourceLocation m_5478_(WeftVortexEntity vortex) {
        return BAND;
    }
}
