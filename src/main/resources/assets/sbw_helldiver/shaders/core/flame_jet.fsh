#version 150

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    if (vertexColor.a < 0.004) discard;
    fragColor = vertexColor;
}
