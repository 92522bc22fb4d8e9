#version 150

#moj_import <fog.glsl>

// Sampler0 base colour, Sampler3 metallic (blue) and roughness (green), Sampler4 normal map.
uniform sampler2D Sampler0;
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;
uniform float Dissolve;
uniform vec3 DissolveColor;

in float vertexDistance;
in vec4 vertexColor;
in vec4 lightMapColor;
in vec4 overlayColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (color.a < 0.1) {
        discard;
    }
    float noise = fract(sin(dot(texCoord0, vec2(12.9898, 78.233))) * 43758.5453);
    if (noise < Dissolve) {
        discard;
    }
    if (Dissolve > 0.0 && noise < Dissolve + 0.05) {
        color.rgb = DissolveColor;
    }
    vec4 surface = texture(Sampler3, texCoord0);
    // Metal takes on its own colour; the normal map's depth darkens the crevices a little.
    color.rgb = mix(color.rgb, color.rgb * color.rgb, surface.b * 0.5);
    color.rgb *= mix(0.85, 1.0, texture(Sampler4, texCoord0).b);
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    color *= lightMapColor;
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
