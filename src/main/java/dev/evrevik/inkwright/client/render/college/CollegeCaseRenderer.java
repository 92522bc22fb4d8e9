package dev.evrevik.inkwright.client.render.college;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.common.student.CollegeCaseBlock;
import dev.evrevik.inkwright.common.student.CollegeCaseBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * World rendering for the {@link CollegeCaseBlock}.  This renderer owns only the orientation by the block's facing
 * and the animation clock from the {@link CollegeCaseBlockEntity}'s {@code openedAt}; the shape itself is drawn by
 * the current {@link CaseLook}.
 *
 * <h3>How to change the appearance</h3>
 * Nothing here draws shape.  Call {@link #use(CaseLook)} once, during client setup, with another look — this
 * class delegates to {@link PlaceholderCaseLook} until you do.
 */
public final class CollegeCaseRenderer implements BlockEntityRenderer<CollegeCaseBlockEntity> {

    private static CaseLook look = new PlaceholderCaseLook();

    /** Constructed by the block-entity renderer registry. */
    public CollegeCaseRenderer(BlockEntityRendererProvider.Context ignored) {}

    /**
     * Swap in a case look; call once during client setup.
     */
    public static void use(CaseLook next) {
        look = next;
    }

    @Override
    public void m_6922_(
            CollegeCaseBlockEntity box,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        Level level = box.m_58904_();
        BlockState state = box.m_58900_();
        // Without a level there is no clock. FACING and role are read from the state, so anything
        // but a CollegeCaseBlock is skipped.
        if (level == null || !(state.m_60734_() instanceof CollegeCaseBlock)) {
            return;
        }
        // Smoothed by partialTick and floored at 0, so a clock behind openedAt draws a closed case
        // instead of a negative swing.
        float age = Math.max(0f, (float) (level.m_46467_() - box.openedAt()) + partialTick);
        // The open lasts 40 of age: age 20 gives 0.5, and anything past 40 holds at 1.
        float open = Mth.m_14036_(age / 40f, 0f, 1f);
        Direction facing = state.m_61143_(CollegeCaseBlock.FACING);
        CaseLook.View view = new CaseLook.View(
                box.m_58899_(), CollegeCaseBlock.role(state), facing, box.openedAt(),
                age, open, CollegeCaseBlock.doorwayStands(level, box.m_58899_()));

        pose.m_85836_();
        // Centre on the bottom of the block before rotating, so the turn by facing pivots about
        // its middle, the origin CaseLook promises.
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        look.draw(view, pose, buffers, light, overlay);
        pose.m_85849_();
    }

    /** The doorway rises well above the block; never cull it. */
    @Override
    public boolean m_5932_(CollegeCaseBlockEntity box) {
        return true;
    }
}
