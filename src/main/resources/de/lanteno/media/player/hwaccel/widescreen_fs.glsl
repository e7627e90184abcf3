// Fragment shader of the widescreen overlay's fill quad: the FILL_COLOR that FillQuadRenderer
// defines after "#version 150".
out vec4 fragColor;

void main() {
    fragColor = FILL_COLOR;
}
