#version 150

// Mode 0 extracts the light added to Sampler0 over the copy in Sampler1, 1 downsamples, 2 blurs
// along Dir, 3 adds the three blurred levels in Sampler0 to Sampler2.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

uniform float Mode;
uniform vec2 Texel;
uniform vec2 Dir;
uniform vec4 Params;
uniform float Strength;
uniform vec4 Weights;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    int mode = int(Mode + 0.5);
    vec3 color;
    if (mode == 0) {
        vec3 after = texture(Sampler0, texCoord).rgb;
        vec3 added = max(after - texture(Sampler1, texCoord).rgb, 0.0);
        float gain = smoothstep(Params.x, Params.y, max(added.r, max(added.g, added.b)));
        float bright = smoothstep(Params.z, Params.w, max(after.r, max(after.g, after.b)));
        color = after * gain * bright * Strength;
    } else if (mode == 1) {
        color = (texture(Sampler0, texCoord + vec2(-0.5, -0.5) * Texel).rgb
                + texture(Sampler0, texCoord + vec2(0.5, -0.5) * Texel).rgb
                + texture(Sampler0, texCoord + vec2(-0.5, 0.5) * Texel).rgb
                + texture(Sampler0, texCoord + vec2(0.5, 0.5) * Texel).rgb) * 0.25;
    } else if (mode == 2) {
        color = texture(Sampler0, texCoord).rgb * 0.4
                + (texture(Sampler0, texCoord - Dir).rgb + texture(Sampler0, texCoord + Dir).rgb) * 0.24
                + (texture(Sampler0, texCoord - 2.0 * Dir).rgb + texture(Sampler0, texCoord + 2.0 * Dir).rgb) * 0.06;
    } else {
        color = (texture(Sampler0, texCoord).rgb * Weights.x + texture(Sampler1, texCoord).rgb * Weights.y
                + texture(Sampler2, texCoord).rgb * Weights.z) * Strength;
    }
    fragColor = vec4(color, 1.0);
}
