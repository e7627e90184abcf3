/*
 * Paints progress-bar parts in one of eight styles, chosen by an integer given at construction. A
 * style draws either a full-width rounded track, a rounded bar clipped to the painted width, or a
 * slanted parallelogram stripe. All shapes use scaled insets of three units on each side, so the
 * bar height is h minus both insets. paint casts the target to JComponent and forwards to
 * paintStyle, which turns on antialiasing and dispatches on the style. The shape fields, arrays
 * and barHeight are scratch state rewritten on every call.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.Theme;
import de.lanteno.swing.util.ColorUtils;
import de.lanteno.swing.util.ScaleUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.Painter;

public class ProgressBarPainter implements Painter
{
    /**
     * Style codes for the constructor. Any other value reaches the default branch and paints
     * nothing.
     */
    public static final int STYLE_TRACK = 1;
    public static final int STYLE_TRACK_FADED = 2;
    public static final int STYLE_BAR_DARK = 3;
    public static final int STYLE_BAR_DARK_FADED = 4;
    public static final int STYLE_BAR_LIGHT = 5;
    public static final int STYLE_BAR_LIGHT_FADED = 6;
    public static final int STYLE_BAR_SOFT = 7;
    public static final int STYLE_BAR_PALE = 8;

    /**
     * A mid grey base colour; the other colours are ColorUtils.withAlpha variants of it or of the
     * theme surface colour.
     */
    private static final Color BASE_COLOR = new Color(0x64, 0x64, 0x64);
    private static final Color TRACK_COLOR = ColorUtils.withAlpha(BASE_COLOR, 0.2f);
    private static final Color BAR_COLOR = Theme.SURFACE_COLOR;
    private static final Color BAR_LIGHT_COLOR = ColorUtils.withAlpha(BAR_COLOR, 0.9f);
    private static final Color BAR_FAINT_COLOR = ColorUtils.withAlpha(BAR_COLOR, 0.1f);
    private static final Color SOFT_BASE_COLOR = Theme.SURFACE_COLOR;
    private static final Color SOFT_COLOR = ColorUtils.withAlpha(SOFT_BASE_COLOR, 0.1f);
    private static final Color PALE_COLOR = ColorUtils.withAlpha(BAR_LIGHT_COLOR, 0.1f);

    private final Insets insets;
    private int style;
    private Rectangle2D clipShape = new Rectangle2D.Float(0.0f, 0.0f, 0.0f, 0.0f);
    private RoundRectangle2D barShape = new RoundRectangle2D.Float(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    private int[] polyX = {0, 0, 0, 0};
    private int[] polyY = {0, 0, 0, 0};
    private int barHeight;

    public ProgressBarPainter(int style)
    {
        // The inset is the scale factor times three, rounded down; a factor of 1.5 gives 4 pixels
        // on every side.
        int ins = (int) Math.floor(ScaleUtils.factor() * 3.0f);
        this.insets = new Insets(ins, ins, ins, ins);
        this.style = style;
    }

    public void paintStyle(Graphics2D g, JComponent c, int w, int h)
    {
        // Set once here for every style and not reset at the end of the call.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        switch (style)
        {
            case STYLE_TRACK:
                fillTrack(g, c, w, h, BASE_COLOR);
                break;
            case STYLE_TRACK_FADED:
                fillTrack(g, c, w, h, TRACK_COLOR);
                break;
            case STYLE_BAR_DARK:
                fillClippedBar(g, c, w, h, BAR_COLOR);
                break;
            case STYLE_BAR_DARK_FADED:
                fillClippedBar(g, c, w, h, SOFT_BASE_COLOR);
                break;
            case STYLE_BAR_LIGHT:
                fillSlantedBar(g, c, w, h, BAR_LIGHT_COLOR);
                break;
            case STYLE_BAR_LIGHT_FADED:
                fillClippedBar(g, c, w, h, BAR_FAINT_COLOR);
                break;
            case STYLE_BAR_SOFT:
                fillClippedBar(g, c, w, h, SOFT_COLOR);
                break;
            case STYLE_BAR_PALE:
                fillSlantedBar(g, c, w, h, PALE_COLOR);
                break;

            default:
                break;
        }
    }

    private void fillTrack(Graphics2D g, JComponent c, int w, int h, Color color)
    {
        // The track covers the full width w, with both ends rounded by an arc equal to the bar
        // height.
        barShape = trackShape(w, h);
        g.setPaint(color);
        g.fill(barShape);
    }

    private void fillClippedBar(Graphics2D g, JComponent c, int w, int h, Color color)
    {
        // The clip ends at w, so any part of the bar shape that reaches past w stays hidden.
        clipShape = clipShape(w, h);
        Shape oldClip = g.getClip();
        g.clip(clipShape);
        // The bar is barHeight longer than w, which keeps its rounded right end outside the clip
        // and leaves a straight edge at w. It is capped at the component's width, so as w nears
        // that width the rounded end comes back into view.
        barShape = clippedBarShape(w, h, c.getWidth());
        g.setPaint(color);
        g.fill(barShape);
        // After this, g has its previous clip again.
        g.setClip(oldClip);
    }

    private void fillSlantedBar(Graphics2D g, JComponent c, int w, int h, Color color)
    {
        // Builds a parallelogram whose top edge is shifted right by barHeight and which is 14
        // scaled units wide. With insets of 3, h 14 and scale 1, barHeight is 8 and the corners
        // are (0,11), (8,3), (22,3) and (14,11).
        barHeight = h - insets.top - insets.bottom;

        polyX[0] = 0;
        polyX[1] = barHeight;
        polyX[2] = barHeight + ScaleUtils.scale(14);
        polyX[3] = ScaleUtils.scale(14);

        polyY[0] = insets.top + barHeight;
        polyY[1] = insets.top;
        polyY[2] = insets.top;
        polyY[3] = insets.top + barHeight;

        g.setPaint(color);
        g.fillPolygon(polyX, polyY, polyX.length);
    }

    /**
     * Each shape helper recomputes barHeight from h and rewrites its shared shape in place,
     * returning that same object.
     */
    private RoundRectangle2D trackShape(int w, int h)
    {
        barHeight = h - insets.top - insets.bottom;
        barShape.setRoundRect(0, insets.top, w, barHeight, barHeight, barHeight);
        return barShape;
    }

    private RoundRectangle2D clippedBarShape(int w, int h, int width)
    {
        barHeight = h - insets.top - insets.bottom;
        barShape.setRoundRect(0, insets.top, Math.min(w + barHeight, width), barHeight, barHeight, barHeight);
        return barShape;
    }

    private Rectangle2D clipShape(int w, int h)
    {
        barHeight = h - insets.top - insets.bottom;
        // The clip covers x 0 to w across the bar's vertical band; a w of 0 hides the whole bar.
        clipShape.setRect(0.0f, insets.top, w, barHeight);
        return clipShape;
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height)
    {
        paintStyle(g, (JComponent) object, width, height);
    }
}
