// Fragment shader of GlFrameConverter: reads one pixel of the source planes and writes it as RGBA.
// GlFrameConverter prepends "#version 150", the format define (FMT_*), FMT_SWIZZLE for packed RGB
// formats and DEPTH_SCALE (16-bit textures holding 10 or 12 bit samples). YCbCr formats go through
// coef (YCbCr to RGB, rows R, G, B), lumaZero, chromaZero and blackLevel. deinterlaceMode 0 shows the
// top field (even lines), 1 the bottom field (odd lines), each line doubled; -1 shows the frame.
uniform sampler2DRect inPlane0;
uniform sampler2DRect inPlane1;
uniform sampler2DRect inPlane2;
uniform sampler2DRect inPlane3;
uniform mat3 coef;
uniform float lumaZero;
uniform float chromaZero;
uniform float blackLevel;
uniform int deinterlaceMode;
in vec2 lumaCoord;
in vec2 chromaCoord;
in vec2 chromaScale;
out vec4 fragColor;

vec2 field(vec2 coord, float scale) {
    if (deinterlaceMode < 0) {
        return coord;
    }
    float line = floor(coord.y / scale);
    line = floor(line / 2.0) * 2.0 + float(deinterlaceMode);
    return vec2(coord.x, (line + 0.5) * scale);
}

vec4 readPlane(sampler2DRect plane, vec2 coord) {
    return texture(plane, coord) * DEPTH_SCALE;
}

vec3 toRgb(float y, float cb, float cr) {
    return coef * vec3(y - lumaZero, cb - chromaZero, cr - chromaZero) + vec3(blackLevel);
}

void main() {
    vec2 lc = field(lumaCoord, 1.0);
    vec2 cc = field(chromaCoord, chromaScale.y);
    float alpha = 1.0;
#if defined(FMT_YUV_PLANAR)
    vec3 rgb = toRgb(readPlane(inPlane0, lc).r, readPlane(inPlane1, cc).r, readPlane(inPlane2, cc).r);
#elif defined(FMT_YUV_BIPLANAR)
    vec2 c = readPlane(inPlane1, cc).rg;
    vec3 rgb = toRgb(readPlane(inPlane0, lc).r, c.x, c.y);
#elif defined(FMT_UYVY_APPLE)
    vec4 t = readPlane(inPlane0, lc);
    vec3 rgb = toRgb(t.g, t.b, t.r);
#elif defined(FMT_UYVY)
    // two pixels a texel: U, Y0, V, Y1 read as b, g, r, a
    vec4 t = readPlane(inPlane0, cc);
    vec3 rgb = toRgb(mod(floor(lc.x), 2.0) < 1.0 ? t.g : t.a, t.b, t.r);
#elif defined(FMT_GBR_PLANAR)
    vec3 rgb = vec3(readPlane(inPlane2, lc).r, readPlane(inPlane0, lc).r, readPlane(inPlane1, lc).r);
#elif defined(FMT_RGB)
    vec3 rgb = readPlane(inPlane0, lc).FMT_SWIZZLE;
#else
    vec4 t = readPlane(inPlane0, lc).FMT_SWIZZLE;
    vec3 rgb = t.rgb;
    alpha = t.a;
#endif
    fragColor = vec4(clamp(rgb, 0.0, 1.0), alpha);
}
