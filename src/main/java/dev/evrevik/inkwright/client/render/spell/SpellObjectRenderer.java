package dev.evrevik.inkwright.client.render.spell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.entity.spell.SpellObjectEntity;
import dev.evrevik.inkwright.common.entity.spell.SpellObjectKind;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders object-kind entities: each kind's own model and texture. The model's <em>solid</em>
 * surface is drawn tinted toward white, and its <em>lamp</em> is drawn additively in the entity's
 * colour. Laid props draw themselves through {@link LaidProps}; the held sky additionally places a
 * world-space canopy effect.
 */
public class SpellObjectRenderer extends EntityRenderer<SpellObjectEntity> {

    /**
     * Packed light 0xF000F0: block and sky light both at 15 (15 << 4 = 240 in each half).
     */
    private static final int FULLBRIGHT = 15728880;

    /** Solid face heat: how far each colour channel is pushed toward white. */
    private static final float SOLID_HEAT = 0.22f;

    /** The lamp's floor brightness at fade 0. */
    private static final float GLOW_FLOOR = 0.05f;
    /** The base lamp level. */
    private static final float BASE_GLOW = 0.58f;
    /** The opening flare: a brief swell over the lit colour, peaking at 13 ticks and dying by 39. */
    private static final float FLARE_GAIN = 1.3f;
    private static final float FLARE_PEAK = 13f;
    private static final float FLARE_TAIL = 26f;

    /** One model instance per kind. */
    private final Map<SpellObjectKind, SpellObjectModel> models = new EnumMap<>(SpellObjectKind.class);

    /** Full half-width of the held sky's canopy, in blocks. */
    private static final float HELD_SKY_REACH = 16f;
    /** Height of the held sky's canopy above the entity. */
    private static final float HELD_SKY_HANG = 3.5f;

    public SpellObjectRenderer(EntityRendererProvider.Context context) {
        super(context);
        for (SpellObjectKind kind : SpellObjectKind.values()) {
            SpellObjectModels.Entry entry = SpellObjectModels.of(kind);
            // One model per enum constant, built once. A kind lacking an entry in
            // SpellObjectModels fails here, not at draw time.
            models.put(kind, entry.factory().apply(context.m_174023_(entry.layer())));
        }
        this.f_114477_ = 0.0f; // no shadow
    }

    @Override
    public ResourceLocation m_5478_(SpellObjectEntity entity) {
        return SpellObjectModels.of(entity.kind()).texture();
    }

    @Override
    public void m_7392_(SpellObjectEntity entity, float entityYaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        SpellObjectKind kind = entity.kind();
        SpellObjectModels.Entry entry = SpellObjectModels.of(kind);
        SpellObjectModel model = models.get(kind);

        float age = entity.getAge() + partialTick;
        model.setupAnim(age);
        float fade = entity.getFade(partialTick);

        int argb = entity.getColorARGB();
        // Alpha is ignored. For example, 0xFF3080C0 gives r ≈ 0.19, g ≈ 0.50, b ≈ 0.75.
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;

        // Both exits below pop this before calling the base renderer, so the push and pop stay
        // balanced.
        pose.m_85836_();
        // face the entity's yaw
        pose.m_252781_(Axis.f_252436_.m_252977_(-entityYaw));
        // Per-object scale multiplier. Gated on != 1 so the default pays no matrix at all.
        float objectScale = entity.getObjectScale();
        if (objectScale != 1f) {
            pose.m_85841_(objectScale, objectScale, objectScale);
        }
        // A laid prop draws itself through LaidProps, inside this same scaled pose; when it reports
        // that it drew, the shared model draw is skipped.
        if (LaidProps.owns(kind) && LaidProps.draw(
                kind, pose, buffers, age, entity.getLifetime(), entity.getFade(partialTick), packedLight, argb)) {
            // Pop before handing off, so the base renderer gets the same unrotated, unscaled pose
            // as on the normal path.
            pose.m_85849_();
            super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }

        // solid face — full-bright, colour pushed toward white
        if (model.hasSolid()) {
            VertexConsumer solid = buffers.m_6299_(RenderType.m_110473_(entry.texture()));
            model.renderSolid(pose, solid, FULLBRIGHT, OverlayTexture.f_118083_,
                    hotter(r), hotter(g), hotter(b), fade);
        }

        // the lamp: every kind but the held sky glows additively. The colour rides inside the
        // additive RGB, with vertex alpha left at 1.
        if (kind != SpellObjectKind.HELD_SKY) {
            // At fade 1 once the flare has ended (age 39 and on), lamp = 0.58. At age 13 it peaks
            // at 0.58 × 2.3 ≈ 1.33. At fade 0 it is held at 0.58 × 0.05 = 0.029, never quite dark.
            float lamp = BASE_GLOW * (GLOW_FLOOR + (1f - GLOW_FLOOR) * fade) * (1f + FLARE_GAIN * flare(age));
            VertexConsumer glow = buffers.m_6299_(InkwrightRenderTypes.additiveEntity(entry.texture()));
            // Full light even in shade, so the object reads as its own colour.
            model.renderGlow(pose, glow, FULLBRIGHT, OverlayTexture.f_118083_, r * lamp, g * lamp, b * lamp, 1f);
        }

        pose.m_85849_();

        // the held sky's canopy, placed in world space at the entity's position
        if (kind == SpellObjectKind.HELD_SKY) {
            // After the pop, so the canopy ignores the entity's yaw and scale.
            heldSky(entity, entity.m_20318_(partialTick), age);
        }

        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /** Places the held sky's canopy as a flat, thin effect above the entity that opens over 20 ticks. */
    private static void heldSky(SpellObjectEntity entity, Vec3 at, float age) {
        // For example, age 0 gives reach 16 × 0.05 = 0.8 (the floor keeps it from collapsing to
        // zero). Age 10 gives open 0.5 and reach 16 × 0.75 = 12. Age 20 and on gives the full 16.
        float open = Math.min(1f, age / 20f);
        float reach = HELD_SKY_REACH * Math.max(0.05f, 1f - (1f - open) * (1f - open)); // ease-out
        EffekMarks.shaped(List.of(entity.m_20148_(), "held_sky"), "fig_held_sky_lid_haze",
                at.m_82520_(0, HELD_SKY_HANG, 0),
                new Vec3(reach, 0, 0), new Vec3(0, 0.45, 0), new Vec3(0, 0, reach));
    }

    /** Ramps 0 → 1 over FLARE_PEAK ticks, then decays quadratically to 0 over FLARE_TAIL ticks. */
    private static float flare(float age) {
        // Zero or negative ages give no flare rather than a negative swell.
        if (age <= 0f) return 0f;
        if (age < FLARE_PEAK) return age / FLARE_PEAK;
        // For example, age 26 gives t = 0.5 and a flare of 0.25. Age 39 gives t = 1 and a flare of
        // 0.
        float t = (age - FLARE_PEAK) / FLARE_TAIL;
        if (t >= 1f) return 0f;
        float u = 1f - t;
        return u * u;
    }

    private static float hotter(float channel) {
        // For example, 0 → 0.22, 0.5 → 0.61, 1 → 1. Full channels stay put and dark ones are
        // lifted most.
        return channel + (1f - channel) * SOLID_HEAT;
    }
}
