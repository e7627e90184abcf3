#version 150
// Vertex shader of the zoom overlay's rectangles (RectOverlay, which loads it as it is): the quad
// corners come in clip space, each with its position inside the rectangle in pixels.
in vec3 in_Position;
in vec2 in_RectCoordinate;
out vec2 rectCoord;

void main() {
    rectCoord = in_RectCoordinate;
    gl_Position = vec4(in_Position, 1.0);
}
