#version 330 core
in vec2 screen;
uniform sampler2D SceneDepth;
uniform sampler3D DensityNoise;
uniform mat4 InverseProjection;
uniform mat3 InverseViewRotation;
uniform vec2 Viewport;
uniform vec3 Eye;
uniform float Radius;
uniform float Time;
uniform float Seed;
uniform float Extinction;
uniform vec3 FogColor;
out vec4 fragColor;

void main() {
    // Ray from the camera through this pixel, in world orientation relative to the field centre.
    vec4 clip = InverseProjection * vec4(screen * 2.0 - 1.0, 1.0, 1.0);
    vec3 dir = normalize(InverseViewRotation * (clip.xyz / clip.w));
    float b = dot(Eye, dir);
    float c = dot(Eye, Eye) - Radius * Radius;
    float h = b * b - c;
    if (h <= 0.0) discard;
    float enter = max(-b - sqrt(h), 0.0);
    float leave = -b + sqrt(h);
    float depth = texture(SceneDepth, gl_FragCoord.xy / Viewport).r;
    vec4 scene = InverseProjection * vec4(screen * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    leave = min(leave, length(scene.xyz / scene.w));
    if (leave <= enter) discard;
    float noise = texture(DensityNoise, (Eye + dir * enter) * 0.05 + vec3(Time * 0.02 + Seed)).r;
    float alpha = 1.0 - exp(-Extinction * (leave - enter) * (0.6 + 0.8 * noise));
    fragColor = vec4(FogColor * alpha, alpha);
}
