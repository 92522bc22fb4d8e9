// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction: only what Inkwright uses; not the real class.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, Axis.X, 1, 0, 0);

    private static final Direction[] BY_3D = {DOWN, UP, NORTH, SOUTH, WEST, EAST};
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int opposite;
    private final int data2d;
    private final Axis axis;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int data3d, int opposite, int data2d, Axis axis, int stepX, int stepY, int stepZ) {
        this.data3d = data3d;
        this.opposite = opposite;
        this.data2d = data2d;
        this.axis = axis;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** get3DDataValue() */
    public int m_122411_() {
        return data3d;
    }

    /** getOpposite() */
    public Direction m_122424_() {
        return BY_3D[opposite];
    }

    /** getClockWise(): around the Y axis, seen from above */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    /** getNormal() */
    public Vec3i m_122436_() {
        // A new Vec3i is made on each call, while Minecraft returns one shared vector per
        // direction.
        return new Vec3i(stepX, stepY, stepZ);
    }

    /** getAxis() */
    public Axis m_122434_() {
        return axis;
    }

    /** getName() */
    public String m_122433_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** toYRot(): south 0, west 90, north 180, east 270 */
    public float m_122435_() {
        return (float) ((data2d & 3) * 90);
    }

    @Override
    public String m_7912_() {
        return m_122433_();
    }

    /** from3DDataValue(i) */
    public static Direction m_122376_(int i) {
        return BY_3D[Math.abs(i % BY_3D.length)];
    }

    /** from2DDataValue(i) */
    public static Direction m_122407_(int i) {
        return BY_2D[Math.abs(i % BY_2D.length)];
    }

    /** fromYRot(yaw) */
    public static Direction m_122364_(double yaw) {
        return m_122407_((int) Math.floor(yaw / 90.0 + 0.5) & 3);
    }

    /** getNearest(x, y, z): the direction whose step best matches the vector */
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Float.MIN_VALUE;
        for (Direction d : BY_3D) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;

        /** isVertical() */
        public boolean m_122478_() {
            return this == Y;
        }

        /** isHorizontal() */
        public boolean m_122479_() {
            return this != Y;
        }

        /** getName() */
        public String m_122477_() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String m_7912_() {
            return m_122477_();
        }

        @Override
        public boolean test(Direction d) {
            return d != null && d.m_122434_() == this;
        }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public boolean test(Direction d) {
            return d != null && faces.contains(d);
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
