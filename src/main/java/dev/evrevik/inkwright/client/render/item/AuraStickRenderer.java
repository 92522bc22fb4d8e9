package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.common.aura.Aura;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The Aura Stick drawn from the instrument model, with an {@link AuraShell} shell around the
 * shaft and a bloom at its tip, both scaled by the stack's aura strength.
 */
public class AuraStickRenderer extends BlockEntityWithoutLevelRenderer {
    /** The aura colour. */
    private static final float RED = 0.62F;
    private static final float GREEN = 0.86F;
    private static final float BLUE = 1.0F;

    /**
     * Baked on first use, then shared by every instance and by aura().
     */
    private static ModelPart shaft;

    public AuraStickRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        pose.m_85836_();
        // Moves to the centre of the unit item space before the 180° turn about X, so the flipped
        // model stays inside that space.
        pose.m_85837_(0.5, 0.5, 0.5);
        // Flip the model upright.
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));

        VertexConsumer solid = buffers.m_6299_(RenderType.m_110458_(InstrumentModels.STICK_TEXTURE));
        shaft().m_104301_(pose, solid, light, overlay);

        // Drawn after the shaft under the same pose, so the shell lines up with the shaft.
        aura(pose, buffers, Aura.strength(stack));

        pose.m_85849_();
    }

    /** Half extents of the shaft's shell. */
    private static final float[] HALF = {0.50F, 5.0F, 0.50F};
    /** Shell trim passed to {@link AuraShell#around}. */
    private static final float TRIM = 0.78F;

    /** The shaft shell plus a bloom at the finial. */
    public static void aura(PoseStack pose, MultiBufferSource buffers, float strength) {
        // Static so that other callers can draw the same shell under their own pose, with a
        // strength they choose.
        AuraShell.around(pose, buffers, shaft(), HALF, strength, TRIM, RED, GREEN, BLUE);
        // The bloom uses 0.78 of the shell's strength.
        AuraShell.bloom(pose, buffers, strength * 0.78F, 7.0F, 11.0F, RED, GREEN, BLUE);
    }

    private static ModelPart shaft() {
        if (shaft == null) {
            shaft = Minecraft.m_91087_().m_167973_().m_171103_(InstrumentModels.STICK);
        }
        return shaft;
    }
}
