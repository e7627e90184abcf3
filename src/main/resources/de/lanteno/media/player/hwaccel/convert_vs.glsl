// Vertex shader of GlFrameConverter: passes the quad corner through and hands on the luma and
// chroma texture coordinates (rectangle textures, in pixels). GlFrameConverter prepends
// "#version 150", the format define, CHROMA_WSCALE and CHROMA_HSCALE.
in vec3 in_Position;
in vec2 in_TexCoordinate;
out vec2 lumaCoord;
out vec2 chromaCoord;
out vec2 chromaScale;

void main() {
    lumaCoord = in_TexCoordinate;
    chromaScale = vec2(CHROMA_WSCALE, CHROMA_HSCALE);
    chromaCoord = in_TexCoordinate * chromaScale;
    gl_Position = vec4(in_Position, 1.0);
}
