/*
 * Paints a round slider thumb in one of seven styles chosen by an integer at construction, as a
 * Nimbus AbstractRegionPainter. The base class calls doPaint and maps decodeX and decodeY through
 * the PaintContext built in the constructor, which has a scaled 17 by 17 canvas and 5-pixel
 * insets. Every style fills a dark outer disc and then a smaller inner disc in a style colour. The
 * three shadowed styles first fill a larger translucent blue halo underneath. One Ellipse2D is
 * reframed for each layer and filled before the next helper overwrites it.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import javax.swing.JComponent;
import javax.swing.plaf.nimbus.AbstractRegionPainter;

public class SliderThumbPainter extends AbstractRegionPainter
{
    /**
     * Style codes; a value outside 1 to 7 reaches the default branch and draws nothing.
     */
    public static final int STYLE_PLAIN = 1;
    public static final int STYLE_HIGHLIGHT = 2;
    public static final int STYLE_SHADOWED = 3;
    public static final int STYLE_SHADOWED_PALE = 4;
    public static final int STYLE_SHADOWED_WHITE = 5;
    public static final int STYLE_PALE = 6;
    public static final int STYLE_WHITE = 7;

    /**
     * The outer disc colour is shared by every style. The inner colours are white with alpha 230,
     * 51 and 240, and WHITE_COLOR is opaque.
     */
    public static final Color THUMB_COLOR = Theme.DARK_36;
    private static final Color HIGHLIGHT_COLOR = new Color(255, 255, 255, 230);
    private static final Color SHADOW_COLOR = new Color(255, 255, 255, 51);
    private static final Color LIGHT_COLOR = new Color(255, 255, 255, 240);
    private static final Color PALE_COLOR = new Color(255, 255, 255, 240);
    private static final Color WHITE_COLOR = new Color(255, 255, 255);

    private int style;
    /**
     * Built once and returned from getPaintContext, which the base class reads to turn decode
     * units into pixels for the painted size.
     */
    private PaintContext paintContext;
    private Path2D path = new Path2D.Float();
    private Ellipse2D ellipse = new Ellipse2D.Float(0.0f, 0.0f, 0.0f, 0.0f);

    public SliderThumbPainter(int style)
    {
        this.style = style;
        // The insets and canvas size go through DpiScaler, so decoded positions follow the display
        // scale. Neither inversion nor a cache mode is requested.
        this.paintContext = new PaintContext(DpiScaler.scaleInsets(5, 5, 5, 5), DpiScaler.scaleSize(17, 17), false, null, 1.0, 1.0);
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int w, int h, Object[] args)
    {
        switch (style)
        {
            case STYLE_PLAIN:
                paintPlain(g);
                break;
            case STYLE_HIGHLIGHT:
                paintHighlight(g);
                break;
            case STYLE_SHADOWED:
                paintShadowed(g);
                break;
            case STYLE_SHADOWED_PALE:
                paintShadowedPale(g);
                break;
            case STYLE_SHADOWED_WHITE:
                paintShadowedWhite(g);
                break;
            case STYLE_PALE:
                paintPale(g);
                break;
            case STYLE_WHITE:
                paintWhite(g);
                break;

            default:
                break;
        }
    }

    @Override
    protected final PaintContext getPaintContext()
    {
        return paintContext;
    }

    private void paintPlain(Graphics2D g)
    {
        // The inner disc is drawn second so it covers the middle of the outer one, leaving only a
        // ring of THUMB_COLOR visible.
        ellipse = outerEllipse();
        g.setPaint(THUMB_COLOR);
        g.fill(ellipse);

        ellipse = innerEllipse();
        g.setPaint(SHADOW_COLOR);
        g.fill(ellipse);
    }

    private void paintHighlight(Graphics2D g)
    {
        ellipse = outerEllipse();
        g.setPaint(THUMB_COLOR);
        g.fill(ellipse);

        ellipse = innerEllipse();
        g.setPaint(HIGHLIGHT_COLOR);
        g.fill(ellipse);
    }

    private void paintShadowed(Graphics2D g)
    {
        // The halo goes down first and the two discs on top, so the blue shows only as a ring
        // outside the thumb.
        ellipse = haloEllipse();
        g.setPaint(Theme.BLUE_ALPHA);
        g.fill(ellipse);

        ellipse = outerEllipse();
        g.setPaint(THUMB_COLOR);
        g.fill(ellipse);

        ellipse = innerEllipse();
        g.setPaint(LIGHT_COLOR);
        g.fill(ellipse);
    }

    private void paintShadowedPale(Graphics2D g)
    {
        ellipse = haloEllipse();
        g.setPaint(Theme.BLUE_ALPHA);
        g.fill(ellipse);

        ellipse = outerEllipse();
        g.setPaint(THUMB_COLOR);
        g.fill(ellipse);

        ellipse = innerEllipse();
        g.setPaint(PALE_COLOR);
        g.fill(ellipse);
    }

    private void paintShadowedWhite(Graphics2D g)
    {
        ellipse = haloEllipse();
        g.setPaint(Theme.BLUE_ALPHA);
        g.fill(ellipse);

        ellipse = outerEllipse();
        g.setPaint(THUMB_COLOR);
        g.fill(ellipse);

        ellipse = innerEllipse();
        g.setPaint(WHITE_COLOR);
        g.fill(ellipse);
    }

    private void paintPale(Graphics2D g)
    {
        ellipse = outerEllipse();
        g.setPaint(THUMB_COLOR);
        g.fill(ellipse);

        ellipse = innerEllipse();
        g.setPaint(PALE_COLOR);
        g.fill(ellipse);
    }

    private void paintWhite(Graphics2D g)
    {
        ellipse = outerEllipse();
        g.setPaint(THUMB_COLOR);
        g.fill(ellipse);

        ellipse = innerEllipse();
        g.setPaint(WHITE_COLOR);
        g.fill(ellipse);
    }

    private Ellipse2D outerEllipse()
    {
        // The outer disc spans decode units 0.4 to 2.6 on both axes. In Nimbus decoding, 0 to 1
        // falls in the leading inset, 1 to 2 in the middle and 2 to 3 in the trailing inset.
        ellipse.setFrame(decodeX(0.4f), decodeY(0.4f), decodeX(2.6f) - decodeX(0.4f), decodeY(2.6f) - decodeY(0.4f));
        return ellipse;
    }

    private Ellipse2D innerEllipse()
    {
        // The inner disc spans 0.6 to 2.4, 0.2 units in from the outer disc on every side.
        ellipse.setFrame(decodeX(0.6f), decodeY(0.6f), decodeX(2.4f) - decodeX(0.6f), decodeY(2.4f) - decodeY(0.6f));
        return ellipse;
    }

    private Ellipse2D haloEllipse()
    {
        // The halo spans roughly 0.12 to 2.88, the widest of the three, so it reaches past the
        // outer disc into both insets.
        ellipse.setFrame(decodeX(0.120000005f), decodeY(0.120000005f), decodeX(2.8799999f) - decodeX(0.120000005f),
                decodeY(2.8799999f) - decodeY(0.120000005f));
        return ellipse;
    }
}
