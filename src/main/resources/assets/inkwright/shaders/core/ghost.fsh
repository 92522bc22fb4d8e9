#version 150

#moj_import <fog.glsl>

// Sampler0 is the skin, Sampler1 the dissolve noise.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

uniform float DissolveThreshold;
uniform float DissolveEdge;
uniform float DissolveBias;
uniform vec4 RimColor;
uniform float RimPower;
uniform float Desaturate;
uniform float Shimmer;

in float vertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;
in vec3 viewNormal;
in vec3 viewPos;
in float height;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    float noise = texture(Sampler1, texCoord0).r + DissolveBias * clamp(height * 0.25, -1.0, 1.0)
            + Shimmer * 0.05 * sin(height * 8.0);
    if (color.a < 0.1 || noise < DissolveThreshold) {
        discard;
    }
    float edge = 1.0 - smoothstep(DissolveThreshold, DissolveThreshold + DissolveEdge, noise);
    float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    color.rgb = mix(color.rgb, vec3(grey), Desaturate);
    float facing = abs(dot(normalize(viewNormal), normalize(-viewPos)));
    float rim = pow(1.0 - facing, RimPower) * RimColor.a;
    color.rgb = mix(color.rgb, RimColor.rgb, clamp(rim + edge, 0.0, 1.0));
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
