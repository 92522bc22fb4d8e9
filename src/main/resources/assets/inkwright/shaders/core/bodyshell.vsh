#version 150

#moj_import <fog.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
// The face's size in thousandths of a block.
in ivec2 UV1;
// The mode above the low eight bits and the height under them, then the progress, out of 255.
in ivec2 UV2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat3 IViewRotMat;
uniform int FogShape;

out float vertexDistance;
out vec4 vertexColor;
out vec2 faceCoord;
out float height;
flat out int mode;
flat out float progress;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexDistance = fog_distance(ModelViewMat, IViewRotMat * Position, FogShape);
    vertexColor = Color;
    faceCoord = UV0 * vec2(UV1) / 1000.0;
    height = float(UV2.x & 255) / 255.0;
    mode = UV2.x >> 8;
    progress = float(UV2.y) / 255.0;
}
