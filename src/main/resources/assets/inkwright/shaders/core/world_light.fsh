#version 150

// Sampler0 the colour copy, Sampler1 the depth copy, Sampler2 the lights: two texels each, the
// camera-relative position and radius, then the colour and the ambient light where it stands.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

uniform mat4 InvViewProj;
uniform vec2 ScreenSize;
uniform float LightCount;

out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / ScreenSize;
    vec4 base = texture(Sampler0, uv);
    float depth = texture(Sampler1, uv).r;
    vec4 point = InvViewProj * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 at = point.xyz / point.w;
    vec3 light = vec3(0.0);
    for (int i = 0; i < 32; i++) {
        if (float(i) >= LightCount || depth >= 1.0) {
            break;
        }
        vec4 where = texelFetch(Sampler2, ivec2(i * 2, 0), 0);
        vec4 colour = texelFetch(Sampler2, ivec2(i * 2 + 1, 0), 0);
        float near = 1.0 - clamp(distance(at, where.xyz) / max(where.w, 0.001), 0.0, 1.0);
        light += colour.rgb * near * near * (1.0 - colour.a);
    }
    fragColor = vec4(base.rgb * (1.0 + light), base.a);
}
