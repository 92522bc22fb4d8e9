#version 150

#moj_import <fog.glsl>

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

in float vertexDistance;
in vec4 vertexColor;
in vec2 faceCoord;
in float height;
flat in int mode;
flat in float progress;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor * ColorModulator;
    if (mode == 1) {
        // Grid: lines an eighth of a block apart.
        vec2 cell = fract(faceCoord * 8.0);
        color.a *= max(cell.x, cell.y) > 0.9 ? 1.0 : 0.25;
    } else if (mode == 2) {
        // Burn: the shell is gone above the cut, which falls from the head as it progresses, and
        // glows just under it.
        float cut = 1.0 - progress;
        if (height > cut) {
            discard;
        }
        color.rgb += (1.0 - smoothstep(0.0, 0.05, cut - height)) * 0.5;
    }
    if (color.a < 0.004) {
        discard;
    }
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
