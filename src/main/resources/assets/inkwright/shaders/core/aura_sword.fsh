#version 150

#moj_import <fog.glsl>

// Sampler0 base colour, Sampler3 surface map, Sampler4 normal map with the glow mask as alpha.
uniform sampler2D Sampler0;
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

in float vertexDistance;
in vec4 vertexColor;
in vec4 lightMapColor;
in vec4 overlayColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 base = texture(Sampler0, texCoord0);
    vec4 color = base * vertexColor * ColorModulator;
    color.rgb *= texture(Sampler3, texCoord0).rgb;
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    color *= lightMapColor;
    color.rgb += base.rgb * texture(Sampler4, texCoord0).a;
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
