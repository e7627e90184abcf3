// Fragment shader of HwAccelRenderer: samples the source texture at the panned and zoomed texel
// (offset + coordinate * scale), runs the colour through the active 3D LUTs in order (each sampled
// at lutOffset + colour * lutScale, so that 0 and 1 hit the first and last grid points) and, with
// zebraEnabled, stripes the areas near white. HwAccelRenderer prepends "#version 150" and
// MAX_NUM_LUTS.
uniform sampler2DRect inTexture;
uniform vec2 offset;
uniform vec2 scale;
uniform int zebraEnabled;
uniform sampler3D luts[MAX_NUM_LUTS];
uniform float lutScale[MAX_NUM_LUTS];
uniform float lutOffset[MAX_NUM_LUTS];
uniform int numLuts;
in vec2 texCoord;
#define APPLY_LUT(i) if (numLuts > i) color.rgb = texture(luts[i], lutOffset[i] + color.rgb * lutScale[i]).rgb;
out vec4 fragColor;

void main() {
    vec4 color = texture(inTexture, offset + texCoord * scale);
    // sampler arrays take constant indices only: one step per LUT slot (HwAccelRenderer has four)
    APPLY_LUT(0) APPLY_LUT(1) APPLY_LUT(2) APPLY_LUT(3)
    if (zebraEnabled != 0 && dot(color.rgb, vec3(0.2126, 0.7152, 0.0722)) > 0.95
            && mod(gl_FragCoord.x + gl_FragCoord.y, 16.0) < 8.0) {
        color.rgb = vec3(0.0);
    }
    fragColor = color;
}
