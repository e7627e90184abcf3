#version 150
// Vertex shader of the widescreen overlay's fill quad (FillQuadRenderer, which loads it as it is):
// the quad corners come in clip space.
in vec3 in_Position;

void main() {
    gl_Position = vec4(in_Position, 1.0);
}
