// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.m_7926_(builder);
        this.f_49792_ = builder.build(BlockState::new);
        this.defaultState = f_49792_.firstState();
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** Host-internal: whether states of this block count as air. */
    public boolean isAirBlock() {
        return properties.air;
    }

    @Override
    public Item m_5456_() {
        return Item.byBlock(this);
    }

    private static final java.util.List<BlockState> STATE_IDS = new java.util.ArrayList<>();
    private static final java.util.Map<BlockState, Integer> STATE_ID_OF = new java.util.IdentityHashMap<>();

    /**
     * Ids follow the order states are first asked for, not Minecraft's fixed registry ids.
     */
    public static synchronized int m_49956_(BlockState state) {
        Integer id = STATE_ID_OF.get(state);
        if (id == null) {
            id = STATE_IDS.size();
            STATE_IDS.add(state);
            STATE_ID_OF.put(state, id);
        }
        return id;
    }

    /** Host-internal: the state behind an id from m_49956_. */
    public static synchronized BlockState stateById(int id) {
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_();
    }

    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /**
     * Returns the state unchanged; Minecraft reapplies each neighbour's shape update.
     */
    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) {
        return state;
    }

    /**
     * No loot tables: the block's own item drops, whatever the tool or block entity.
     */
    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return state.m_60734_().plainDrops(state);
    }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        return state.m_60734_().plainDrops(state);
    }

    /** Host-internal: with no loot tables, a block drops its own item (none when it has no loot table or item). */
    protected List<ItemStack> plainDrops(BlockState state) {
        Item item = m_5456_();
        if (properties.noLootTable || item == null || item == net.minecraft.world.item.Items.f_41852_) return new ArrayList<>();
        List<ItemStack> out = new ArrayList<>();
        out.add(new ItemStack(item));
        return out;
    }

    /**
     * Unlike Minecraft, no doTileDrops check and no random offset from the block centre.
     */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        level.m_7967_(entity);
    }

    /**
     * Minecraft also runs the after-break step here, which this stub skips.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack drop : m_49874_(state, server, pos, blockEntity, breaker, tool)) m_49840_(level, pos, drop);
        }
    }

    /**
     * A single orb with no doTileDrops check; Minecraft splits the amount over several orbs.
     */
    public void m_49805_(ServerLevel level, BlockPos pos, int amount) {
        if (amount > 0) level.m_7967_(new ExperienceOrb(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, amount));
    }

    /**
     * Minecraft also records the mining statistic and adds food exhaustion; this stub only drops.
     */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    public String m_7705_() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    public MutableComponent m_49954_() {
        return Component.m_237115_(m_7705_());
    }

    public float m_7325_() {
        return properties.explosionResistance;
    }

    public SoundType soundType(BlockState state) {
        return properties.soundType;
    }

    @Override
    public String toString() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
