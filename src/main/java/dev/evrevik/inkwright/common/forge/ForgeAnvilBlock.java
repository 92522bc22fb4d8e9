/*
 * Provides a placeable forge anvil that opens the Hephaestus Forge menu when used and removes
 * itself with a puff of smoke after a fixed delay. Placing the block schedules a block tick 12000
 * game ticks ahead, and that tick removes the block and emits the smoke. Using it on the server
 * opens a ForgeMenu for this position and also writes the position into the screen-opening packet
 * for the client.
 */
package dev.evrevik.inkwright.common.forge;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

public final class ForgeAnvilBlock extends Block {
    public ForgeAnvilBlock() {
        super(BlockBehaviour.Properties.m_60926_(Blocks.f_50322_).m_60978_(2.0F).m_222994_().m_60955_().m_60953_(state -> 12));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is three stacked boxes in sixteenths of a block: a 12x12 base up to height
        // 3, a 6x6 post up to 11, and a full-width top from 11 to 16 that is 10 deep.
        return Shapes.m_83124_(
            Block.m_49796_(2.0, 0.0, 2.0, 14.0, 3.0, 14.0),
            Block.m_49796_(5.0, 3.0, 5.0, 11.0, 11.0, 11.0),
            Block.m_49796_(0.0, 11.0, 3.0, 16.0, 16.0, 13.0));
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        // A scheduled tick is queued only when the block actually arrives, not when it replaces a
        // state of itself, so a state change cannot push the removal back; 12000 ticks is ten
        // minutes at the normal 20 ticks per second.
        if (!oldState.m_60713_(this)) level.m_186460_(pos, this, 12_000);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.m_7471_(pos, false);
        // The smoke is emitted inside an Sfx.as scope for HephaestusSpell.FORGE, which
        // try-with-resources closes right after the call.
        try (Sfx.As as = Sfx.as(HephaestusSpell.FORGE)) {
            Sfx.smoke(level, Vec3.m_82539_(pos).m_82520_(0.0, 0.4, 0.0), 0.9, -278500, 40);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider(
                (id, inv, unused) -> new ForgeMenu(id, inv, pos),
                Component.m_237113_("Hephaestus Forge")), pos);
        }
        // Returns success on the client and a consumed result on the server, so both sides treat
        // the click as handled.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
