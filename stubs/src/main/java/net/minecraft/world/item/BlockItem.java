// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() {
        return block;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = m_5965_(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState placedAgainst = level.m_8055_(context.hitResult().m_82425_());
        if (!level.f_46443_ && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, placedAgainst, player))) {
            level.m_7731_(pos, snapshot.getReplacedBlock(), 11);
            return InteractionResult.FAIL;
        }
        BlockState placed = level.m_8055_(pos);
        if (placed.m_60713_(state.m_60734_())) {
            m_7274_(pos, level, player, stack, placed);
            placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        }
        // No place sound is played in this stub; Minecraft plays the block's place sound around
        // this point.
        if (!level.f_46443_) {
            MinecraftForge.EVENT_BUS.post(new VanillaGameEvent(level, GameEvent.f_157797_, Vec3.m_82512_(pos), new GameEvent.Context(player, placed), player));
        }
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * Checks only survival here; Minecraft also fails when entities obstruct the space.
     */
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = block.m_5573_(context);
        return state != null && state.m_60710_(context.m_43725_(), context.m_8083_()) ? state : null;
    }

    protected boolean m_7274_(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        CompoundTag tag = stack.m_41737_("BlockEntityTag");
        if (tag == null || level.f_46443_) return false;
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return false;
        CompoundTag merged = be.m_187482_();
        // Top-level keys replace whole values here, with no deep merge, and Minecraft's
        // operator-only block entity check is skipped.
        for (String key : tag.m_128431_()) merged.m_128365_(key, tag.m_128423_(key).m_6426_());
        be.m_142466_(merged);
        be.m_6596_();
        return true;
    }

    public void m_6192_(Map<Block, Item> map, Item item) {
        map.put(block, item);
    }

    public void removeFromBlockToItemMap(Map<Block, Item> map, Item item) {
        map.remove(block);
    }
}
