// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.DefaultVertexFormat: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** Block: position, colour, uv, lightmap, normal. */
    public static final VertexFormat f_85811_ = new VertexFormat("block", 32);
    /** Entity: position, colour, uv, overlay, lightmap, normal. */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity", 36);
    /** Particle: position, uv, colour, lightmap. */
    public static final VertexFormat f_85813_ = new VertexFormat("particle", 28);
    /** Position only. */
    public static final VertexFormat f_85814_ = new VertexFormat("position", 12);
    /** Position, colour. */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color", 16);
    /** Position, uv. */
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex", 20);
    /** Position, colour, uv. */
    public static final VertexFormat f_85818_ = new VertexFormat("position_color_tex", 24);
    /** Position, uv, colour. */
    public static final VertexFormat f_85819_ = new VertexFormat("position_tex_color", 24);
    /** Position, colour, uv, lightmap. */
    public static final VertexFormat f_85820_ = new VertexFormat("position_color_tex_lightmap", 28);
}
