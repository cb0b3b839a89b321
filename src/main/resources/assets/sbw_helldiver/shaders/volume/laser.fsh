#version 330 core
in vec3 coord;
in vec4 color;
uniform sampler2D SceneDepth;
uniform sampler2D DisplayTexture;
uniform vec2 Viewport;
out vec4 fragColor;

void main() {
    // Kind 0 is the beam with a bright core; other kinds are flat quads.
    float edge = coord.z < 0.5 ? 1.0 - abs(coord.y * 2.0 - 1.0) : 1.0;
    float alpha = color.a * clamp(edge, 0.0, 1.0);
    fragColor = vec4(color.rgb * alpha, alpha);
}
