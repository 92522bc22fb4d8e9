package dev.evrevik.inkwright.common.strain.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/**
 * The low-level world-altering moves the unbinding can make, and the policy that decides whether a block may
 * be touched at all. Every move goes through the Forge block-break event, so any listener that cancels it
 * keeps the block.
 *
 * <p>Two ways to remove a block, kept deliberately separate: {@link #topple} detaches it onto a
 * {@link FallingBlockEntity}, {@link #crumbleAway} just deletes it in place.
 */
final class Breaking {
    private Breaking() {
    }

    static boolean isLog(BlockState state) {
        return state.m_204336_(BlockTags.f_13106_);
    }

    static boolean isLeaves(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_);
    }

    static boolean isGroundcover(BlockState state) {
        return state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_) || state.m_60713_(Blocks.f_50360_);
    }

    static boolean isGround(BlockState state) {
        return state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_144274_);
    }

    /** A natural thing, the whole candidate set. */
    static boolean isNatural(BlockState state) {
        // Every move in this package is limited to this union, and allowed refuses anything
        // outside it before any event is posted.
        return isLog(state) || isLeaves(state) || isGroundcover(state) || isGround(state);
    }

    static boolean loaded(ServerLevel level, BlockPos pos) {
        // Block coordinates become chunk coordinates by an arithmetic shift, which floors for
        // negatives. For example, x = -1 gives chunk -1 and x = 31 gives chunk 1.
        return level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Whether breaking this block is permitted: a natural piece, not unbreakable, without a block entity, one
     * the player may interact with, and not vetoed through the block-break event.
     */
    static boolean allowed(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        // The cheap state checks run first, so the break event is only posted for a block that
        // would otherwise be permitted.
        if (state.m_60795_() || !isNatural(state)) {
            return false;
        }
        if (state.m_60800_(level, pos) < 0f) {
            return false;
        }
        if (level.m_7702_(pos) != null) {
            return false;
        }
        if (!level.m_7966_(player, pos)) {
            return false;
        }
        // The bus reports a cancelled event as true, so any listener that cancels it keeps the
        // block.
        return !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
    }

    /**
     * Detach the block at {@code pos} into a falling entity. Returns the entity when something actually
     * detached, or {@code null} when the block was not allowed to be touched or the budget is spent.
     */
    static FallingBlockEntity topple(ServerLevel level, ServerPlayer player, BlockPos pos, Budget budget) {
        BlockState state = level.m_8055_(pos);
        if (!allowed(level, player, pos, state)) {
            return null;
        }
        // The permission check comes before the budget, so a refused block never spends a fall
        // unit.
        if (!budget.takeFall()) {
            return null;
        }
        return FallingBlockEntity.m_201971_(level, pos, state);
    }

    /** Delete the block at {@code pos} in place. Returns whether it was removed. */
    static boolean crumbleAway(ServerLevel level, ServerPlayer player, BlockPos pos, Budget budget) {
        BlockState state = level.m_8055_(pos);
        if (!allowed(level, player, pos, state)) {
            return false;
        }
        // This follows the same order as topple, so a refused block costs nothing from the break
        // budget.
        if (!budget.takeBreak()) {
            return false;
        }
        level.m_46961_(pos, false);
        return true;
    }
}
