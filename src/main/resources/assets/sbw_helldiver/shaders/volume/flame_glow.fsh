#version 330 core
in vec2 screen;
uniform sampler2D Flame;
uniform sampler2D Bloom;
uniform int Mode;
uniform vec2 Step;
uniform float BloomStrength;
out vec4 fragColor;

void main() {
    if (Mode == 0) {
        fragColor = texture(Flame, screen);
    } else if (Mode == 1) {
        vec4 sum = texture(Flame, screen) * 0.4;
        sum += (texture(Flame, screen + Step) + texture(Flame, screen - Step)) * 0.2;
        sum += (texture(Flame, screen + 2.0 * Step) + texture(Flame, screen - 2.0 * Step)) * 0.1;
        fragColor = sum;
    } else {
        fragColor = texture(Flame, screen) + texture(Bloom, screen) * BloomStrength;
    }
}
