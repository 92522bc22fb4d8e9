// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos: only what Inkwright uses; not the real class.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** containing(x, y, z) */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing(position) */
    public static BlockPos m_274446_(Position p) {
        return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_());
    }

    /** asLong(x, y, z) */
    public static long m_121882_(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }

    /** getX(packed) */
    public static int m_121983_(long packed) {
        return (int) (packed >> (XZ_BITS + Y_BITS));
    }

    /** getY(packed) */
    public static int m_122008_(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    /** getZ(packed) */
    public static int m_122015_(long packed) {
        return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
    }

    /** of(packed) */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed));
    }

    /** asLong() */
    public long m_121878_() {
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    @Override
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** offset(vec) */
    public BlockPos m_121955_(Vec3i v) {
        return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** above() */
    public BlockPos m_7494_() {
        return m_7918_(0, 1, 0);
    }

    /** above(n) */
    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    /** below() */
    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    /** below(n) */
    public BlockPos m_6625_(int n) {
        return m_7918_(0, -n, 0);
    }

    /** relative(direction) */
    public BlockPos m_121945_(Direction d) {
        return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_());
    }

    /** relative(direction, n) */
    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    /** atY(y) */
    public BlockPos m_175288_(int y) {
        return new BlockPos(m_123341_(), y, m_123343_());
    }

    /** immutable() */
    public BlockPos m_7949_() {
        return this;
    }

    /** mutable() */
    public BlockPos.MutableBlockPos m_122032_() {
        return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    /** getCenter() as a Vec3 (level helper's class) */
    public net.minecraft.world.phys.Vec3 m_252807_() {
        return new net.minecraft.world.phys.Vec3(m_123341_() + 0.5, m_123342_() + 0.5, m_123343_() + 0.5);
    }

    /** betweenClosed(a, b): every position of the box, in x, then y, then z order. One mutable cursor. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    /** betweenClosed(x0, y0, z0, x1, y1, z1) */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        int sx = x1 - x0 + 1, sy = y1 - y0 + 1, sz = z1 - z0 + 1;
        long total = (long) Math.max(sx, 0) * Math.max(sy, 0) * Math.max(sz, 0);
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) throw new java.util.NoSuchElementException();
                int ix = (int) (index % sx);
                int iy = (int) ((index / sx) % sy);
                int iz = (int) (index / sx / sy);
                index++;
                return cursor.m_122178_(x0 + ix, y0 + iy, z0 + iz);
            }
        };
    }

    /** withinManhattan(centre, rx, ry, rz): the box around centre, nearest (Manhattan) first. One mutable cursor. */
    public static Iterable<BlockPos> m_121925_(BlockPos centre, int rx, int ry, int rz) {
        // The whole box is listed and sorted as soon as this is called. Minecraft's version walks
        // outward from the centre lazily.
        List<BlockPos> all = new ArrayList<>();
        for (BlockPos p : m_121976_(centre.m_123341_() - rx, centre.m_123342_() - ry, centre.m_123343_() - rz,
                centre.m_123341_() + rx, centre.m_123342_() + ry, centre.m_123343_() + rz)) {
            all.add(new BlockPos(p));
        }
        all.sort(Comparator.comparingInt(p -> p.m_123333_(centre)));
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int index;

            @Override
            public boolean hasNext() {
                return index < all.size();
            }

            @Override
            public BlockPos next() {
                // Calling next past the end throws IndexOutOfBoundsException here, while
                // Minecraft's iterator throws NoSuchElementException.
                return cursor.m_122190_(all.get(index++));
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return super.m_7918_(dx, dy, dz).m_7949_();
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(this);
        }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            super.m_142451_(x);
            super.m_142448_(y);
            super.m_142443_(z);
            return this;
        }

        /** set(packed) */
        public MutableBlockPos m_122188_(long packed) {
            return m_122178_(m_121983_(packed), m_122008_(packed), m_122015_(packed));
        }

        /** set(vec) */
        public MutableBlockPos m_122190_(Vec3i v) {
            return m_122178_(v.m_123341_(), v.m_123342_(), v.m_123343_());
        }

        /** move(direction) */
        public MutableBlockPos m_122173_(Direction d) {
            return m_122175_(d, 1);
        }

        /** move(direction, n) */
        public MutableBlockPos m_122175_(Direction d, int n) {
            return m_122178_(m_123341_() + d.m_122429_() * n, m_123342_() + d.m_122430_() * n, m_123343_() + d.m_122431_() * n);
        }

        /** move(dx, dy, dz) */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override
        public MutableBlockPos m_142451_(int x) {
            super.m_142451_(x);
            return this;
        }

        @Override
        public MutableBlockPos m_142448_(int y) {
            super.m_142448_(y);
            return this;
        }

        @Override
        public MutableBlockPos m_142443_(int z) {
            super.m_142443_(z);
            return this;
        }
    }
}
