/*
 * Animates and draws a model made of named part groups, each driven by one Group record. A
 * subclass passes in the baked root and its groups. setupAnim(age) then updates each part and
 * stores each group's glow level. The two render passes draw non-glow groups in the given colour
 * and glow groups in that colour scaled by the stored level. hasSolid lets a caller skip the solid
 * pass when every group glows.
 */
package dev.evrevik.inkwright.client.render.spell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public abstract class SpellObjectModel {

    public static final int RISE_NONE = 0;
    public static final int RISE_UP = 1;
    public static final int RISE_SPREAD = 2;
    public static final int RISE_LIFT = 3;

    private static final float RISE_FLOOR = 0.02f;

    public record Group(
            String name,
            boolean glow,
            float xRot,
            float yRot,
            float zRot,
            float spin,
            float baseX,
            float baseY,
            float bob,
            float bobRate,
            float drift,
            float driftRate,
            float gain,
            float pulse,
            float pulseRate,
            float pulsePhase,
            float heat,
            int riseKind,
            float riseTicks,
            float riseDrop
    ) {
    }

    private final Group[] groups;
    private final ModelPart[] parts;
    private final float[] level;
    private final boolean anySolid;

    /**
     * Each group name must match a child of root. level starts at each gain, so renderGlow called
     * before any setupAnim draws at the unpulsed level.
     */
    protected SpellObjectModel(ModelPart root, Group[] groups) {
        this.groups = groups;
        this.parts = new ModelPart[groups.length];
        this.level = new float[groups.length];

        boolean solid = false;
        for (int i = 0; i < groups.length; i++) {
            parts[i] = root.m_171324_(groups[i].name());
            level[i] = groups[i].gain();
            solid |= !groups[i].glow();
        }
        this.anySolid = solid;
    }

    public void setupAnim(float age) {
        for (int i = 0; i < parts.length; i++) {
            Group group = groups[i];
            ModelPart part = parts[i];

            if (group.spin() != 0f) {
                // Both * and % bind before +, so spin times age wraps into one turn before yRot is
                // added. Java's remainder keeps its sign, so a negative spin gives an angle in
                // (-2π, 0]. yRot is applied only through this branch.
                part.f_104204_ = group.yRot() + group.spin() * age % 6.2831855f;
            }

            float y = group.baseY();
            if (group.bob() != 0f) {
                y += Mth.m_14031_(age * group.bobRate()) * group.bob();
            }

            if (group.drift() != 0f) {
                part.f_104200_ = group.baseX() + Mth.m_14089_(age * group.driftRate()) * group.drift();
            }

            if (group.riseKind() != RISE_NONE && group.riseTicks() > 0f) {
                float t = Mth.m_14036_(age / group.riseTicks(), 0f, 1f);
                // backOut rises from 0 at t = 0 to a peak near 1.053 at t ≈ 0.64, then settles at
                // 1 when t = 1. With riseTicks 16, age 8 gives t = 0.5 and s ≈ 1.025.
                float s = Math.max(RISE_FLOOR, backOut(t));
                switch (group.riseKind()) {
                    case RISE_UP -> part.f_233554_ = s;
                    case RISE_SPREAD -> part.f_233553_ = part.f_233555_ = s;
                    // At age 0 this shifts y by 0.98 × riseDrop. The shift reaches zero at the end
                    // of the rise and briefly passes it the other way during the overshoot.
                    case RISE_LIFT -> y += group.riseDrop() * (1f - s);
                    default -> {
                    }
                }
            }
            part.f_104201_ = y;

            float live = group.gain();
            if (group.pulse() != 0f) {
                live *= 1f + group.pulse() * Mth.m_14031_(age * group.pulseRate() + group.pulsePhase());
            }
            level[i] = live;
        }
    }

    // Easing from 0 to 1 that briefly overshoots past 1 before settling
    private static float backOut(float t) {
        float u = t - 1f;
        return 1f + 2.2f * u * u * u + 1.2f * u * u;
    }

    public boolean hasSolid() {
        return anySolid;
    }

    public void renderSolid(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                            float red, float green, float blue, float alpha) {
        for (int i = 0; i < parts.length; i++) {
            if (!groups[i].glow()) {
                parts[i].m_104306_(pose, buffer, light, overlay, red, green, blue, alpha);
            }
        }
    }

    public void renderGlow(PoseStack pose, VertexConsumer buffer, int light, int overlay,
                           float red, float green, float blue, float alpha) {
        for (int i = 0; i < parts.length; i++) {
            if (!groups[i].glow()) {
                continue;
            }
            float k = level[i];
            // Each channel is clamped to 1 before heat pulls it toward the brightest channel. With
            // heat 0.62, channels 1, 0.5 and 0.2 become 1, 0.81 and 0.696, so the result never
            // exceeds 1.
            float r = Math.min(1f, red * k);
            float g = Math.min(1f, green * k);
            float b = Math.min(1f, blue * k);
            float heat = groups[i].heat();
            if (heat > 0f) {
                float peak = Math.max(r, Math.max(g, b));
                r += (peak - r) * heat;
                g += (peak - g) * heat;
                b += (peak - b) * heat;
            }
            parts[i].m_104306_(pose, buffer, light, overlay, r, g, b, alpha);
        }
    }
}
