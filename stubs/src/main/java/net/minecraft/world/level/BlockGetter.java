// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);

    BlockEntity m_7702_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** The first block face the segment from..to meets (walking the cells it crosses), or a miss at its end. */
    default BlockHitResult m_45547_(ClipContext context) {
        // The context's fluid mode is never read, so only block shapes can stop the ray, whereas
        // the game's clip also tests fluid shapes when the mode asks for them.
        Vec3 from = context.from();
        Vec3 to = context.to();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_), endY = (int) Math.floor(to.f_82480_), endZ = (int) Math.floor(to.f_82481_);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : ((stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x) * tDeltaX);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : ((stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y) * tDeltaY);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z) * tDeltaZ);
        int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 3;
        for (int i = 0; i < guard; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            if (!state.m_60795_()) {
                BlockHitResult hit = clipShape(context.blockShape(state, this, pos), pos, from, to);
                if (hit != null) return hit;
            }
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction away = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, away, new BlockPos(endX, endY, endZ));
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        for (AABB local : shape.m_83299_()) {
            double[] lo = {local.f_82288_ + pos.m_123341_(), local.f_82289_ + pos.m_123342_(), local.f_82290_ + pos.m_123343_()};
            double[] hi = {local.f_82291_ + pos.m_123341_(), local.f_82292_ + pos.m_123342_(), local.f_82293_ + pos.m_123343_()};
            double tMin = 0, tMax = 1;
            int axis = -1;
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                if (Math.abs(d[a]) < 1.0E-12) {
                    if (o[a] < lo[a] || o[a] > hi[a]) miss = true;
                    continue;
                }
                double t1 = (lo[a] - o[a]) / d[a], t2 = (hi[a] - o[a]) / d[a];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > tMin) { tMin = t1; axis = a; }
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) miss = true;
            }
            // A box the segment starts inside gives no entering face and is skipped, so no hit
            // with the inside flag is made; the game's shape clip returns such a hit, facing back
            // along the ray.
            if (miss || axis < 0 || tMin >= best) continue;
            best = tMin;
            bestFace = switch (axis) {
                case 0 -> d[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> d[1] > 0 ? Direction.DOWN : Direction.UP;
                default -> d[2] > 0 ? Direction.NORTH : Direction.SOUTH;
            };
        }
        if (bestFace == null) return null;
        return new BlockHitResult(from.m_165921_(to, best), bestFace, pos, false);
    }
}
