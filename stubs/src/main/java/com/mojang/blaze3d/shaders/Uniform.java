// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.Uniform: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Holds the values last set, as floats or ints by its declared type. */
public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;
    private final String type;
    private final float[] floats;
    private final int[] ints;

    public Uniform(String name, String type, int count) {
        this.name = name;
        this.type = type;
        boolean integer = type.startsWith("int");
        this.floats = integer ? new float[0] : new float[Math.max(count, 1)];
        this.ints = integer ? new int[Math.max(count, 1)] : new int[0];
    }

    /** Host-internal. */
    public String name() {
        return name;
    }

    public String type() {
        return type;
    }

    public float[] floats() {
        return floats;
    }

    public int[] ints() {
        return ints;
    }

    /**
     * Values are only stored here; the real class also marks the uniform dirty so that its next
     * upload sends them to GL.
     */
    private void putFloats(float... values) {
        if (floats.length > 0) {
            System.arraycopy(values, 0, floats, 0, Math.min(values.length, floats.length));
        } else {
            for (int i = 0; i < Math.min(values.length, ints.length); i++) {
                ints[i] = (int) values[i];
            }
        }
    }

    private void putInts(int... values) {
        if (ints.length > 0) {
            System.arraycopy(values, 0, ints, 0, Math.min(values.length, ints.length));
        } else {
            for (int i = 0; i < Math.min(values.length, floats.length); i++) {
                floats[i] = values[i];
            }
        }
    }

    @Override
    public void m_5985_(float x) {
        putFloats(x);
    }

    @Override
    public void m_7971_(float x, float y) {
        putFloats(x, y);
    }

    @Override
    public void m_5889_(float x, float y, float z) {
        putFloats(x, y, z);
    }

    @Override
    public void m_5805_(float x, float y, float z, float w) {
        putFloats(x, y, z, w);
    }

    @Override
    public void m_142617_(int x) {
        putInts(x);
    }

    @Override
    public void m_5941_(float[] values) {
        putFloats(values);
    }

    @Override
    public void m_5679_(Matrix4f matrix) {
        float[] m = new float[16];
        matrix.get(m);
        putFloats(m);
    }

    @Override
    public void m_200759_(Matrix3f matrix) {
        float[] m = new float[9];
        matrix.get(m);
        putFloats(m);
    }

    /**
     * Frees nothing; the real class frees its native value buffers here.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "Uniform[" + name + "=" + (floats.length > 0 ? Arrays.toString(floats) : Arrays.toString(ints)) + "]";
    }
}
