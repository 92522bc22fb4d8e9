#version 150

#moj_import <light.glsl>
#moj_import <fog.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
// Per vertex, per group of four influences: one texel of joint indices, then one of weights.
uniform samplerBuffer SkinData;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat3 IViewRotMat;
uniform mat4 ObjectMat;
uniform int FogShape;
// Twelve floats per joint: the three rows of its skin matrix.
uniform float Bones[768];
uniform int InfluenceGroups;

uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    vec4 p = vec4(Position, 1.0);
    vec4 n = vec4(Normal, 0.0);
    vec3 pos = vec3(0.0);
    vec3 nor = vec3(0.0);
    int base = gl_VertexID * InfluenceGroups * 2;
    for (int g = 0; g < InfluenceGroups; g++) {
        vec4 joints = texelFetch(SkinData, base + g * 2);
        vec4 weights = texelFetch(SkinData, base + g * 2 + 1);
        for (int k = 0; k < 4; k++) {
            int o = int(joints[k] + 0.5) * 12;
            vec4 r0 = vec4(Bones[o], Bones[o + 1], Bones[o + 2], Bones[o + 3]);
            vec4 r1 = vec4(Bones[o + 4], Bones[o + 5], Bones[o + 6], Bones[o + 7]);
            vec4 r2 = vec4(Bones[o + 8], Bones[o + 9], Bones[o + 10], Bones[o + 11]);
            pos += weights[k] * vec3(dot(r0, p), dot(r1, p), dot(r2, p));
            nor += weights[k] * vec3(dot(r0, n), dot(r1, n), dot(r2, n));
        }
    }
    vec4 world = ObjectMat * vec4(pos, 1.0);
    vec3 normal = normalize(mat3(ObjectMat) * nor);
    gl_Position = ProjMat * ModelViewMat * world;
    vertexDistance = fog_distance(ModelViewMat, IViewRotMat * world.xyz, FogShape);
    vertexColor = minecraft_mix_light(Light0_Direction, Light1_Direction, normal, Color);
    lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = UV0;
}
