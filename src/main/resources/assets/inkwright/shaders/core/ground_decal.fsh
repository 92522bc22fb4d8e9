#version 150

// Texture coordinates are block offsets from the decal's centre. Reach holds the full reach, the
// grown reach, the ticks stood and the roll; Pattern is 0 circle, 1 veins, 2 grid.
uniform vec4 ColorModulator;
uniform float Pattern;
uniform vec4 Reach;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float off = length(texCoord0);
    if (off > Reach.y) {
        discard;
    }
    vec2 p = mat2(cos(Reach.w), sin(Reach.w), -sin(Reach.w), cos(Reach.w)) * texCoord0;
    float k;
    if (Pattern < 0.5) {
        k = 0.2 + 0.8 * smoothstep(Reach.y - 0.5, Reach.y, off);
    } else if (Pattern < 1.5) {
        k = 1.0 - smoothstep(0.0, 0.15, abs(sin(atan(p.y, p.x) * 5.0 + off * 1.5)));
    } else {
        vec2 cell = fract(p);
        k = max(cell.x, cell.y) > 0.9 ? 1.0 : 0.0;
    }
    // The pattern fades toward the full reach.
    k *= 1.0 - off / max(Reach.x, 0.001) * 0.5;
    fragColor = vec4(vertexColor.rgb, vertexColor.a * k) * ColorModulator;
}
