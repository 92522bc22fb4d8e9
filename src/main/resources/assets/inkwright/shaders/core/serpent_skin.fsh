#version 150

#moj_import <fog.glsl>

// Sampler0 is the rock, Sampler3 the fire; the fire glows through after lighting.
uniform sampler2D Sampler0;
uniform sampler2D Sampler3;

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
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    vec4 fire = texture(Sampler3, texCoord0);
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    color *= lightMapColor;
    color.rgb += fire.rgb * fire.a;
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
