/*
 * A flat, horizontally facing book block that keeps a MagicCircleEntity centred over itself.
 * Placing it on the server spawns a circle showing the SURVEY diagram. Using it opens
 * GrimoireScreen on the client, and on the server it respawns a circle if none is seated.
 * Replacing it with a different block discards the seated circles. A circle counts as seated when
 * seatedCircles finds it within SEATED of the spot openCircle uses.
 */
package dev.evrevik.inkwright.common.block;

import dev.evrevik.inkwright.client.screen.GrimoireScreen;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.ModSpells;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class GrimoireBlock extends HorizontalDirectionalBlock {

    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 3, 14, 2, 13);
    private static final float CIRCLE_SCALE = 2.2f;
    private static final int CIRCLE_LIFETIME = 24000;
    private static final int CIRCLE_COLOUR = 0xFFD9B45A;
    /**
     * Per-axis tolerance for matching a circle to this block; it is far below the 1.0 spacing
     * between neighbouring blocks' spots, so a circle matches only one block.
     */
    private static final double SEATED = 0.05;

    public GrimoireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{f_54117_});
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Starts from the default state and replaces only the direction with one derived from the
        // placement context.
        return this.m_49966_()
                .m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        LivingEntity placer, ItemStack stack) {
        // Calls the parent first, then spawns only on the server, so the client never creates its
        // own copy.
        super.m_6402_(level, pos, state, placer, stack);
        if (level instanceof ServerLevel server) {
            openCircle(server, pos);
        }
    }

    /**
     * Public so other code can reopen a circle. Places it at the block's horizontal centre, 0.02
     * above the block's y coordinate, and gives it the SURVEY diagram built from two empty lists.
     */
    public static void openCircle(ServerLevel level, BlockPos pos) {
        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        circle.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.02,
                pos.m_123343_() + 0.5, 0, 0);
        circle.setDiagram(ModSpells.SURVEY.toDiagram(List.of(), List.of()));
        circle.setSpellId(ModSpells.SURVEY.id().toString());
        circle.setColorARGB(CIRCLE_COLOUR);
        circle.setScale(CIRCLE_SCALE);
        circle.setLifetime(CIRCLE_LIFETIME);
        level.m_7967_(circle);
    }

    private static List<MagicCircleEntity> seatedCircles(ServerLevel level, BlockPos pos) {
        // Searches the block's box enlarged by 0.5 on each side, then keeps only circles within
        // SEATED of the openCircle spot on all three axes. Example: for pos (10, 64, -3) the spot
        // is (10.5, 64.02, -2.5), and a circle at x 10.56 is rejected because 0.06 exceeds 0.05.
        return level.m_6443_(MagicCircleEntity.class,
                new AABB(pos).m_82400_(0.5), circle ->
                        Math.abs(circle.m_20185_() - (pos.m_123341_() + 0.5)) < SEATED
                                && Math.abs(circle.m_20186_() - (pos.m_123342_() + 0.02)) < SEATED
                                && Math.abs(circle.m_20189_() - (pos.m_123343_() + 0.5)) < SEATED);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Acts only when the new state belongs to another block, so a state change of the same
        // block, such as a new direction, keeps the circle.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel server) {
            for (MagicCircleEntity circle : seatedCircles(server, pos)) {
                circle.m_146870_();
            }
        }
        // The parent runs after the circles are discarded.
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) {
            // The nested supplier keeps the screen class from being loaded on the server.
            // Returning here means the client never looks for circles.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GrimoireScreen.open());
            return InteractionResult.SUCCESS;
        }
        // Spawns only when no seated circle exists, so repeated use does not stack circles on the
        // spot.
        if (level instanceof ServerLevel server
                && seatedCircles(server, pos).isEmpty()) {
            openCircle(server, pos);
        }
        return InteractionResult.CONSUME;
    }
}
