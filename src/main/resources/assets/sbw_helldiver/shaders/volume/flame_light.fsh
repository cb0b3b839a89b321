#version 330 core
in vec2 screen;
uniform sampler2D SceneDepth;
uniform sampler2D SceneColor;
uniform int LightCount;
uniform vec4 Lights[48];
uniform mat4 InverseProjection;
uniform mat4 ProjectionView;
uniform mat3 InverseViewRotation;
out vec4 fragColor;

void main() {
    // Rebuild the camera-relative surface position and add warm light from nearby flames.
    float depth = texture(SceneDepth, screen).r;
    vec4 view = InverseProjection * vec4(screen * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 point = InverseViewRotation * (view.xyz / view.w);
    vec3 base = texture(SceneColor, screen).rgb;
    vec3 light = vec3(0.0);
    for (int i = 0; i < LightCount; i++) {
        float dist = length(Lights[i].xyz - point);
        light += vec3(1.0, 0.55, 0.2) * Lights[i].w * 4.0 / (1.0 + dist * dist);
    }
    fragColor = vec4(base * (1.0 + light), 1.0);
}
