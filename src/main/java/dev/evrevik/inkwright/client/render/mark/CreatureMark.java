package dev.evrevik.inkwright.client.render.mark;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Something drawn on a creature from the marks it carries. Each implementation reads its own mark from {@code marks}
 * and draws nothing when the creature does not bear it.
 */
public interface CreatureMark {
    /** Packed light for full brightness. */
    int FULLBRIGHT = 0xF000F0;

    /**
     * Called for every creature whatever it carries. partialTick is the fraction of the current
     * tick and times gestures against game time.
     */
    void draw(LivingEntity creature, ClientMarks.Marks marks, PoseStack pose, MultiBufferSource buffers,
            float partialTick, float ageInTicks);
}
