#version 150

in vec3 Position;
// A card's colour carries its tiles, scroll, push and fade; its light slot its flags and aspect.
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec4 card;
out vec2 texCoord0;
flat out int flags;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    card = Color;
    texCoord0 = UV0;
    flags = UV2.x;
}
