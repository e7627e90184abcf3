/*
 * Paints a slider track as one rounded bar in a dim or a bright translucent white, as a Nimbus
 * AbstractRegionPainter. Its scaled PaintContext allows unlimited horizontal stretching and
 * vertical stretching up to a factor of two. doPaint picks the colour from the style set at
 * construction and fills the shape that createTrackShape rewrites in place.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.nimbus.AbstractRegionPainter;

public class SliderTrackPainter extends AbstractRegionPainter
{
    /**
     * Style codes; any other value draws nothing.
     */
    public static final int STYLE_DIM = 1;
    public static final int STYLE_BRIGHT = 2;

    public static final Color DIM_COLOR = new Color(214, 214, 214, 17);
    public static final Color BRIGHT_COLOR = new Color(255, 255, 255, 51);

    private int style;
    private PaintContext paintContext;
    private RoundRectangle2D trackShape = new RoundRectangle2D.Float(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);

    public SliderTrackPainter(int style)
    {
        this.style = style;
        // The canvas is 0 wide and 17 high after scaling; the insets are 6 above and below and 5
        // left and right.
        this.paintContext = new PaintContext(DpiScaler.scaleInsets(6, 5, 6, 5), DpiScaler.scaleSize(0, 17), false, null, Double.POSITIVE_INFINITY, 2.0);
    }

    @Override
    protected void doPaint(Graphics2D g, JComponent c, int w, int h, Object[] args)
    {
        switch (style)
        {
            case STYLE_DIM:
                paintDim(g);
                break;
            case STYLE_BRIGHT:
                paintBright(g);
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

    private void paintDim(Graphics2D g)
    {
        // createTrackShape returns the same object it edits, so this assignment keeps the existing
        // field.
        trackShape = createTrackShape();
        g.setPaint(DIM_COLOR);
        g.fill(trackShape);
    }

    private void paintBright(Graphics2D g)
    {
        trackShape = createTrackShape();
        g.setPaint(BRIGHT_COLOR);
        g.fill(trackShape);
    }

    private RoundRectangle2D createTrackShape()
    {
        // The corner arc is a fixed value passed through DpiScaler, so rounding grows with the
        // display scale.
        float arc = DpiScaler.scale(4.9411764f);
        // The bar spans the full decoded width, 0 to 3, and the middle band, 1 to 2, vertically,
        // which places it between the top and bottom insets.
        trackShape.setRoundRect(decodeX(0.0f), decodeY(1.0f), decodeX(3.0f) - decodeX(0.0f), decodeY(2.0f) - decodeY(1.0f), arc, arc);
        return trackShape;
    }
}
