// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() {
        return block;
    }

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.valueClass().cast(v);
    }

    /**
     * A value outside the property's possible values is not rejected and gets its own new state;
     * Minecraft throws IllegalArgumentException.
     */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
        next.put(property, value);
        return block.m_49965_().stateFor(next);
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_60795_() {
        return block.isAirBlock();
    }

    public java.util.Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    public BlockBehaviour.Properties properties() {
        return block.properties();
    }

    public boolean m_247087_() {
        return block.properties().replaceable || block.properties().air;
    }

    public boolean m_155947_() {
        return block instanceof net.minecraft.world.level.block.EntityBlock;
    }

    /**
     * Only liquid blocks have a fluid here, always their default one; Minecraft asks the block, so
     * waterlogged blocks report water.
     */
    public FluidState m_60819_() {
        if (block instanceof net.minecraft.world.level.block.LiquidBlock liquid) return liquid.fluid().defaultFluidState();
        return Fluids.EMPTY.defaultFluidState();
    }

    public boolean m_278721_() {
        return block instanceof net.minecraft.world.level.block.LiquidBlock;
    }

    public boolean m_60815_() {
        return block.properties().canOcclude && !block.properties().air;
    }

    public boolean m_280555_() {
        return block.properties().hasCollision && !block.properties().air && !m_278721_();
    }

    public boolean m_278200_() {
        return block.properties().ignitedByLava;
    }

    public boolean m_60823_() {
        return block.properties().randomTicks;
    }

    /**
     * Always false, so canHarvestBlock below always allows; Minecraft returns the flag set by the
     * block's properties.
     */
    public boolean m_60834_() {
        return false;
    }

    public int lightEmission() {
        return block.properties().lightEmission.applyAsInt(this);
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public SoundType m_60827_() {
        return block.soundType(this);
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return block.soundType(this);
    }

    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
        return !m_60834_() || player.m_21205_().m_41735_(this);
    }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return block.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60816_(BlockGetter level, BlockPos pos) {
        return m_60812_(level, pos);
    }

    /**
     * One box must span the whole face alone, so a face covered by several boxes together gives
     * false here; Minecraft tests their union.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        VoxelShape shape = m_60812_(level, pos);
        for (AABB b : shape.m_83299_()) {
            boolean covers = switch (face.m_122434_()) {
                case X -> b.f_82289_ <= 0 && b.f_82292_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Y -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82290_ <= 0 && b.f_82293_ >= 1;
                case Z -> b.f_82288_ <= 0 && b.f_82291_ >= 1 && b.f_82289_ <= 0 && b.f_82292_ >= 1;
            };
            boolean touches = switch (face) {
                case DOWN -> b.f_82289_ <= 0;
                case UP -> b.f_82292_ >= 1;
                case NORTH -> b.f_82290_ <= 0;
                case SOUTH -> b.f_82293_ >= 1;
                case WEST -> b.f_82288_ <= 0;
                case EAST -> b.f_82291_ >= 1;
            };
            if (covers && touches) return true;
        }
        return false;
    }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        BlockBehaviour.StatePredicate p = block.properties().isRedstoneConductor;
        if (p != null) return p.test(this, level, pos);
        VoxelShape shape = m_60812_(level, pos);
        return m_60815_() && shape.m_83299_().size() == 1 && shape.m_83215_().equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return BuiltInRegistries.f_256975_.m_263177_(block).m_203656_(tag);
    }

    public Stream<TagKey<Block>> m_204343_() {
        return BuiltInRegistries.f_256975_.m_263177_(block).m_203616_();
    }

    public BlockState m_60717_(Rotation rotation) {
        return block.m_6843_(this, rotation);
    }

    public void m_222972_(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        block.m_213898_(this, level, pos, random);
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return block.m_7898_(this, level, pos);
    }

    public net.minecraft.world.level.material.MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return block.properties().mapColor;
    }

    public int getExpDrop(LevelReader level, net.minecraft.util.RandomSource random, BlockPos pos, int fortune, int silkTouch) {
        return block.getExpDrop(this, level, random, pos, fortune, silkTouch);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
