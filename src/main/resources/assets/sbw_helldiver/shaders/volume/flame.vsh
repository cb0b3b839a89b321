#version 330 core
in vec3 Center;
in vec3 Axis;
in vec4 Shape;
in vec2 Style;
uniform mat4 ViewProjection;
out vec3 local;
out vec4 shape;
out vec2 style;

const vec3 corners[8] = vec3[8](vec3(-1,-1,-1), vec3(1,-1,-1), vec3(1,1,-1), vec3(-1,1,-1),
                                vec3(-1,-1,1), vec3(1,-1,1), vec3(1,1,1), vec3(-1,1,1));
const int faces[36] = int[36](0,2,1, 0,3,2, 4,5,6, 4,6,7, 0,1,5, 0,5,4, 3,6,2, 3,7,6, 0,4,7, 0,7,3, 1,2,6, 1,6,5);

void main() {
    vec3 corner = corners[faces[gl_VertexID]];
    float extent = max(Shape.x, Shape.y);
    local = corner;
    shape = Shape;
    style = Style;
    gl_Position = ViewProjection * vec4(Center + corner * extent, 1.0);
}
