// Vertex shader of HwAccelRenderer: passes the quad corner through and hands on the source texture
// coordinate (a rectangle texture, in texels). HwAccelRenderer prepends "#version 150".
in vec3 in_Position;
in vec2 in_TexCoordinate;
out vec2 texCoord;

void main() {
    texCoord = in_TexCoordinate;
    gl_Position = vec4(in_Position, 1.0);
}
