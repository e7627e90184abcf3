// Fragment shader of the zoom overlay's rectangles: BORDER_COLOR within BORDER pixels of the
// rectangle's edges (width x height pixels, shifted by XOFF and YOFF), BG_COLOR inside. RectOverlay
// defines them after "#version 150".
uniform float width;
uniform float height;
in vec2 rectCoord;
out vec4 fragColor;

void main() {
    vec2 p = rectCoord - vec2(XOFF, YOFF);
    bool edge = p.x < BORDER || p.y < BORDER || p.x > width - BORDER || p.y > height - BORDER;
    fragColor = edge ? BORDER_COLOR : BG_COLOR;
}
