#version 150

// The screen passes over the colour copy (Sampler0) and the depth copy (Sampler1). Modes as in
// ScreenPasses: 0 sky, 1 night, 2 silence, 3 drain, 4 lantern, 5 still, 6 rewind, 7 mend, 8 look,
// 9 sight, 10 blind, 11 dark, 12 strain, 13 overlook, 14 cloud, 15 clearing, 16 glare, 17 impact,
// 18 dim, 19 sepia.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform float Mode;
uniform float Strength;
uniform vec4 Tint;
uniform mat4 InvViewProj;
uniform vec4 Shape;
uniform vec4 Line;
uniform vec4 Region;
uniform float Calm;

in vec2 texCoord;

out vec4 fragColor;

float grey(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

void main() {
    int mode = int(Mode + 0.5);
    vec2 uv = texCoord;
    // The impact zooms towards its subject by Line.w.
    if (mode == 17) {
        uv = Line.xy + (uv - Line.xy) / max(Line.w, 1.0);
    }
    vec3 base = texture(Sampler0, uv).rgb;
    float k = Strength;

    // The places grade only what stands inside their region, softened over Shape.z blocks.
    if ((mode >= 1 && mode <= 7) || mode == 14 || mode == 15 || mode == 18 || mode == 19) {
        float depth = texture(Sampler1, texCoord).r;
        vec4 point = InvViewProj * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
        float off = distance(point.xyz / point.w, Region.xyz);
        float inside = clamp((Region.w - off) / max(Shape.z, 0.001), 0.0, 1.0);
        // Night, lantern and dim pass on how far the eye stands inside in Shape.x.
        if (mode == 1 || mode == 4 || mode == 18) {
            inside = max(inside, Shape.x);
        }
        k *= inside;
    }
    // The look is a band along its line; the glare falls off from its source.
    if (mode == 8) {
        vec2 along = Line.zw - Line.xy;
        float t = clamp(dot(uv - Line.xy, along) / max(dot(along, along), 0.000001), 0.0, 1.0);
        k *= 1.0 - smoothstep(Shape.x, Shape.x + Shape.y, distance(uv, Line.xy + along * t));
    } else if (mode == 16) {
        k *= 1.0 - smoothstep(0.0, 0.75, distance(uv, Line.xy));
    }
    // Flashes are halved while flashing is reduced.
    if (Calm > 0.5 && (mode == 16 || mode == 17)) {
        k *= 0.5;
    }

    float g = grey(base);
    vec3 graded = base;
    if (mode == 0 || mode == 1 || mode == 3 || mode == 11 || mode == 14) {
        graded = Tint.rgb * g;
    } else if (mode == 10) {
        graded = Tint.rgb;
    } else if (mode == 2 || mode == 5 || mode == 6 || mode == 12 || mode == 13 || mode == 18) {
        graded = vec3(g);
    } else if (mode == 19) {
        graded = g * vec3(1.07, 0.74, 0.43);
    } else if (mode == 17) {
        // The impact's step: 1 grey, 2 mono, 3 negative, 4 ink, 5 invert, 6 white; the rest
        // show the picture.
        int shown = int(Shape.x + 0.5);
        if (shown == 1) graded = vec3(g);
        else if (shown == 2) graded = vec3(step(0.5, g));
        else if (shown == 3) graded = vec3(1.0 - step(0.5, g));
        else if (shown == 4) graded = Tint.rgb * step(0.5, g);
        else if (shown == 5) graded = 1.0 - base;
        else if (shown == 6) graded = vec3(1.0);
        k = shown >= 1 && shown <= 6 ? k : 1.0;
    } else {
        graded = base + Tint.rgb * (1.0 - base) * 0.5;
    }
    fragColor = vec4(graded, clamp(k, 0.0, 1.0));
}
