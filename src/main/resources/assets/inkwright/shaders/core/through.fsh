#version 150

// Sampler0 is the art, Sampler1 the depth copy: what lies behind the ground is seen through it,
// fainter.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform vec4 ColorModulator;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    float ground = texture(Sampler1, gl_FragCoord.xy / vec2(textureSize(Sampler1, 0))).r;
    if (gl_FragCoord.z > ground) {
        color.a *= 0.4;
    }
    if (color.a < 0.004) {
        discard;
    }
    fragColor = color;
}
