// Stand-in for LWJGL's OpenGL bindings (org.lwjgl.opengl.GL11 and the classes extending it): there is no GPU or GL
// context here, so this is a plain GL device that hands out object names, remembers what is bound, and draws nothing.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

public class GL11 {
    public static final int GL_ACTIVE_TEXTURE = 34016;
    public static final int GL_ARRAY_BUFFER = 34962;
    public static final int GL_ARRAY_BUFFER_BINDING = 34964;
    public static final int GL_CLAMP_TO_EDGE = 33071;
    public static final int GL_COLOR_BUFFER_BIT = 16384;
    public static final int GL_DRAW_FRAMEBUFFER = 36009;
    public static final int GL_DRAW_FRAMEBUFFER_BINDING = 36006;
    public static final int GL_ELEMENT_ARRAY_BUFFER = 34963;
    public static final int GL_FALSE = 0;
    public static final int GL_FLOAT = 5126;
    public static final int GL_FRAMEBUFFER = 36160;
    public static final int GL_FRAMEBUFFER_BINDING = 36006;
    public static final int GL_LEQUAL = 515;
    public static final int GL_LINEAR = 9729;
    public static final int GL_NEAREST = 9728;
    public static final int GL_QUERY_RESULT = 34918;
    public static final int GL_QUERY_RESULT_AVAILABLE = 34919;
    public static final int GL_READ_FRAMEBUFFER = 36008;
    public static final int GL_RGBA32F = 34836;
    public static final int GL_RGBA = 6408;
    public static final int GL_STATIC_DRAW = 35044;
    public static final int GL_TEXTURE5 = 33989;
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_TEXTURE_BINDING_BUFFER = 35884;
    public static final int GL_TEXTURE_BUFFER = 35882;
    public static final int GL_TEXTURE_LOD_BIAS = 34049;
    public static final int GL_TEXTURE_MAG_FILTER = 10240;
    public static final int GL_TEXTURE_MIN_FILTER = 10241;
    public static final int GL_TEXTURE_WRAP_S = 10242;
    public static final int GL_TEXTURE_WRAP_T = 10243;
    public static final int GL_TIME_ELAPSED = 35007;
    public static final int GL_TRIANGLES = 4;
    public static final int GL_UNPACK_ALIGNMENT = 3317;
    public static final int GL_UNPACK_ROW_LENGTH = 3314;
    public static final int GL_UNPACK_SKIP_PIXELS = 3316;
    public static final int GL_UNPACK_SKIP_ROWS = 3315;
    public static final int GL_UNSIGNED_INT = 5125;
    public static final int GL_VERTEX_ARRAY_BINDING = 34229;

    /**
     * One counter hands out names for textures, buffers, vertex arrays and queries alike, starting
     * at 1, and the delete calls free nothing; GL keeps a separate name space for each kind of
     * object.
     */
    private static int names;
    private static final Map<Integer, Integer> STATE = new HashMap<>();

    protected GL11() {}

    private static synchronized int name() { return ++names; }

    private static synchronized void set(int pname, int value) { STATE.put(pname, value); }

    /**
     * This answers only what the bind and active-texture calls below recorded, else 0, whereas GL
     * reports live state, in which GL_ACTIVE_TEXTURE starts as GL_TEXTURE0.
     */
    public static synchronized int glGetInteger(int pname) { return STATE.getOrDefault(pname, 0); }
    /**
     * Every float query gives 0, whatever GL would report.
     */
    public static float glGetFloat(int pname) { return 0f; }

    public static int glGenTextures() { return name(); }
    public static int glGenBuffers() { return name(); }
    public static int glGenVertexArrays() { return name(); }
    public static int glGenQueries() { return name(); }
    public static void glDeleteTextures(int texture) {}
    public static void glDeleteBuffers(int buffer) {}
    public static void glDeleteVertexArrays(int array) {}

    public static void glActiveTexture(int texture) { set(GL_ACTIVE_TEXTURE, texture); }
    /**
     * Only texture-buffer and array-buffer bindings are recorded; binding other targets leaves
     * glGetInteger unchanged, unlike GL.
     */
    public static void glBindTexture(int target, int texture) { if (target == GL_TEXTURE_BUFFER) set(GL_TEXTURE_BINDING_BUFFER, texture); }
    public static void glBindVertexArray(int array) { set(GL_VERTEX_ARRAY_BINDING, array); }
    public static void glBindBuffer(int target, int buffer) { if (target == GL_ARRAY_BUFFER) set(GL_ARRAY_BUFFER_BINDING, buffer); }

    public static void glBufferData(int target, ByteBuffer data, int usage) {}
    public static void glBufferData(int target, FloatBuffer data, int usage) {}
    public static void glBufferData(int target, IntBuffer data, int usage) {}
    public static void glBufferData(int target, int[] data, int usage) {}
    public static void glTexBuffer(int target, int internalFormat, int buffer) {}
    public static void glTexParameterf(int target, int pname, float param) {}
    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                    int format, int type, FloatBuffer pixels) {}
    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                    int format, int type, ByteBuffer pixels) {}
    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type,
                                       FloatBuffer pixels) {}
    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type,
                                       ByteBuffer pixels) {}
    public static void glGenerateMipmap(int target) {}

    public static void glEnableVertexAttribArray(int index) {}
    public static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, long pointer) {}
    public static void glVertexAttrib4f(int index, float x, float y, float z, float w) {}
    public static void glVertexAttribI2i(int index, int x, int y) {}
    public static void glDrawElements(int mode, int count, int type, long indices) {}
    /**
     * This always gives -1, which GL returns only for a name that is not an active uniform.
     */
    public static int glGetUniformLocation(int program, CharSequence name) { return -1; }
    public static void glUniform1i(int location, int value) {}

    public static void glBeginQuery(int target, int id) {}
    public static void glEndQuery(int target) {}
    /** Results are always ready and every timing is zero: nothing ran. */
    public static int glGetQueryObjecti(int id, int pname) { return pname == GL_QUERY_RESULT_AVAILABLE ? 1 : 0; }
    public static long glGetQueryObjecti64(int id, int pname) { return pname == GL_QUERY_RESULT_AVAILABLE ? 1 : 0; }
}
