#version 150

// Sampler0 is the copy of the frame, Sampler1 the card's map: red and green push the picture.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform float Strength;
uniform float MaxPush;

in vec4 card;
in vec2 texCoord0;
flat in int flags;

out vec4 fragColor;

void main() {
    vec2 uv = texCoord0 * (1.0 + card.x * 15.0) + vec2(0.0, card.y);
    // A card that wraps repeats its map; one that does not stops at its edge.
    uv = (flags & 1) != 0 ? fract(uv) : clamp(uv, 0.0, 1.0);
    vec2 push = (texture(Sampler1, uv).rg * 2.0 - 1.0) * card.z * card.w * MaxPush * Strength;
    vec2 screen = gl_FragCoord.xy / vec2(textureSize(Sampler0, 0));
    fragColor = vec4(texture(Sampler0, screen + push).rgb, 1.0);
}
