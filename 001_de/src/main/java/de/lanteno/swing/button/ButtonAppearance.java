package de.lanteno.swing.button;

/**
 * The fills a button is painted with in one state (see ButtonStyleMap, ButtonPainter2). A null
 * fill leaves that part unpainted.
 */
public class ButtonAppearance {

    public final PaintSpec backgroundFill;
    /** The highlight drawn around the button, under its background. */
    public final PaintSpec shadowFill;
    /** The border line, drawn with the foreground fill. */
    public final PaintSpec borderFill;
    public final PaintSpec focusFill;
    public final PaintSpec iconFill;
    public final PaintSpec textFill;

    public ButtonAppearance(PaintSpec background, PaintSpec highlight, PaintSpec foreground, PaintSpec focus,
                            PaintSpec icon, PaintSpec text) {
        this.backgroundFill = background;
        this.shadowFill = highlight;
        this.borderFill = foreground;
        this.focusFill = focus;
        this.iconFill = icon;
        this.textFill = text;
    }
}
