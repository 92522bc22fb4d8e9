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

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat3 IViewRotMat;
uniform mat4 ObjectMat;
uniform int FogShape;
uniform float BowDraw;

uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    // A drawn bow bends back with the square of the distance from its grip.
    vec3 pos = Position;
    pos.z -= BowDraw * 0.1 * pos.y * pos.y;
    vec4 world = ObjectMat * vec4(pos, 1.0);
    vec3 normal = normalize(mat3(ObjectMat) * Normal);
    gl_Position = ProjMat * ModelViewMat * world;
    vertexDistance = fog_distance(ModelViewMat, IViewRotMat * world.xyz, FogShape);
    vertexColor = minecraft_mix_light(Light0_Direction, Light1_Direction, normal, Color);
    lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = UV0;
}
