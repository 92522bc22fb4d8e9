/*
 * Places a small tree made of the mod's log, leaves and pods, both as a worldgen feature and for
 * saplings. place() first settles the position down onto the ground and then calls grow. grow
 * needs soil under the base and a clear 5x5 column above it, and it places nothing unless both
 * checks pass. It sets the leaf crown, then the trunk over the crown's center, then four ripe pods
 * hanging under the crown's lowest layer.
 */
package dev.evrevik.inkwright.common.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A small Ichorwood tree on Nether soil: a log trunk, a leaf crown and four ripe pods hanging
 * beneath it. Used as a worldgen feature and when a sapling grows.
 */
public final class IchorTreeFeature extends Feature<NoneFeatureConfiguration> {
    public IchorTreeFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        BlockPos pos = context.m_159777_();
        WorldGenLevel level = context.m_159774_();
        // Settle onto the ground, at most 24 blocks down.
        for (int i = 0; i < 24 && level.m_8055_(pos.m_7495_()).m_60795_(); i++) pos = pos.m_7495_();
        return grow(level, pos, context.m_225041_());
    }

    /**
     * Four block types count as soil, and both sapling placement and tree growth rely on this
     * test.
     */
    public static boolean soil(BlockState ground) {
        return ground.m_60713_(Blocks.f_50134_) || ground.m_60713_(Blocks.f_50699_) || ground.m_60713_(Blocks.f_50690_)
                || ground.m_60713_(Blocks.f_50136_);
    }

    public static boolean grow(WorldGenLevel level, BlockPos pos, RandomSource random) {
        if (!soil(level.m_8055_(pos.m_7495_()))) return false;
        // The height ranges from 5 to 7, since the draw adds 0 to 2.
        int height = 5 + random.m_188503_(3);
        // This checks a 5x5 area from the base to height+1, and any block that fails the test and
        // isn't the sapling aborts the placement. The sapling at the base itself is let through
        // because the trunk overwrites it.
        for (BlockPos candidate : BlockPos.m_121940_(pos.m_7918_(-2, 0, -2), pos.m_7918_(2, height + 1, 2))) {
            if (!level.m_8055_(candidate).m_247087_() && !level.m_8055_(candidate).m_60713_(HephaestusContent.SAPLING.get())) return false;
        }
        // For the two lower crown layers, |x|+|z| <= 3 keeps 21 of the 25 columns, dropping the
        // corners. The top layer at y = height allows only |x|+|z| <= 2, which is 13 columns.
        for (int y = height - 2; y <= height; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    if (Math.abs(x) + Math.abs(z) <= 3 && (y < height || Math.abs(x) + Math.abs(z) <= 2)) {
                        level.m_7731_(pos.m_7918_(x, y, z), HephaestusContent.LEAVES.get().m_49966_()
                                .m_61124_(LeavesBlock.f_54418_, 1), 3);
                    }
                }
            }
        }
        // The trunk goes in after the leaves and replaces the center leaves at height-2 and
        // height-1. For example, at height 6 the leaves span y 4 to 6, the trunk y 0 to 5, and
        // only y 6 keeps a center leaf.
        for (int y = 0; y < height; y++) level.m_7731_(pos.m_6630_(y), HephaestusContent.LOG.get().m_49966_(), 3);
        // Each pod sits at height-3, directly under a leaf in the lowest crown layer where |x|+|z|
        // = 2, so the pod's survival check passes. The pods are set to AGE 3, ripe from the start.
        for (int[] offset : new int[][]{{-2, 0}, {2, 0}, {0, -2}, {0, 2}}) {
            level.m_7731_(pos.m_7918_(offset[0], height - 3, offset[1]), HephaestusContent.POD.get().m_49966_()
                    .m_61124_(IchorPodBlock.AGE, 3), 3);
        }
        return true;
    }
}
