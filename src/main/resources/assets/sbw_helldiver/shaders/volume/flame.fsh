#version 330 core
in vec3 local;
in vec4 shape;
in vec2 style;
uniform sampler2D SceneDepth;
uniform sampler3D DensityNoise;
uniform vec2 Viewport;
uniform float Time;
uniform vec3 CameraPosition;
uniform mat4 InverseProjection;
uniform mat3 InverseViewRotation;
out vec4 fragColor;

void main() {
    // Density falls off from the blob centre; heat shifts the colour from red to yellow-white and
    // smouldering blobs (kind above 1.5) darken to soot.
    float d = 1.0 - clamp(length(local), 0.0, 1.0);
    float n = texture(DensityNoise, local * 0.25 + vec3(style.y + Time * 0.5)).r;
    float heat = shape.z;
    vec3 hot = mix(vec3(0.9, 0.2, 0.02), vec3(1.0, 0.85, 0.45), heat);
    vec3 colour = style.x > 1.5 ? vec3(0.05) : hot;
    float alpha = clamp(d * d * (0.5 + n) * (0.35 + shape.w), 0.0, 1.0);
    fragColor = vec4(colour * alpha, alpha);
}
