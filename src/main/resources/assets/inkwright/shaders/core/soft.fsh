#version 150

#moj_import <fog.glsl>

// Sampler0 is the art, Sampler1 the depth copy: with SoftOn the art fades out over a block as it
// nears what stands behind it.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform mat4 ProjMat;
uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float SoftOn;

in float vertexDistance;
in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

// The distance from the eye of a depth-buffer value.
float distanceAt(float depth) {
    return ProjMat[3][2] / (depth * 2.0 - 1.0 + ProjMat[2][2]);
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    float behind = texture(Sampler1, gl_FragCoord.xy / vec2(textureSize(Sampler1, 0))).r;
    float gap = distanceAt(behind) - distanceAt(gl_FragCoord.z);
    color.a *= mix(1.0, clamp(gap, 0.0, 1.0), SoftOn);
    if (color.a < 0.004) {
        discard;
    }
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
