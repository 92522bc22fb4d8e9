// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.util.Vec3f: only what Inkwright uses; not the real class.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
    public static final Vec3f ZERO = new Vec3f(0.0F, 0.0F, 0.0F);

    private final float x;
    private final float y;
    private final float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Float getZ() {
        return z;
    }

    public Vec3f add(Vec3f other) {
        return new Vec3f(x + other.x, y + other.y, z + other.z);
    }

    public Vec3f scale(float factor) {
        return new Vec3f(x * factor, y * factor, z * factor);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3f v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z);
    }

    @Override
    public String toString() {
        return "Vec3f[" + x + ", " + y + ", " + z + "]";
    }
}
