/*
 * Paints one layer of a progress bar, chosen by the mode passed to the constructor. The layer is a
 * full rounded track, a fill rounded at the left end and cut square by a clip, or a slanted
 * four-point pointer at the left. Every shape sits in a horizontal band inset by the same offset
 * from top and bottom, so the bar height is the painted height minus twice that offset. The
 * shapes, polygon arrays and barHeight are instance fields rewritten on each paint, and the colors
 * are shared static constants.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.ColorUtils;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.Painter;

public class ProgressBarPainter implements Painter {
    public static final int MODE_TRACK = 1;
    public static final int MODE_FILL = 2;
    public static final int MODE_FILL_FRAME = 3;
    public static final int MODE_FILL_PLAIN = 4;
    public static final int MODE_SHINE = 5;
    public static final int MODE_FILL_FAINT = 6;
    public static final int MODE_FILL_SOFT = 7;
    public static final int MODE_SHINE_FAINT = 8;

    /**
     * The derived colors come from ColorUtils.withAlpha with factors 0.2, 0.9 and 0.1. SHINE_TINT
     * is derived from FILL_STRONG, not straight from FILL_COLOR, and FILL_COLOR and SHINE_COLOR
     * are both LIGHT_GRAY.
     */
    private static final Color TRACK_COLOR = new Color(100, 100, 100);
    private static final Color TRACK_TINT = ColorUtils.withAlpha(TRACK_COLOR, 0.2f);

    private static final Color FILL_COLOR = ThemeConstants.LIGHT_GRAY;
    private static final Color FILL_STRONG = ColorUtils.withAlpha(FILL_COLOR, 0.9f);
    private static final Color FILL_FAINT = ColorUtils.withAlpha(FILL_COLOR, 0.1f);

    private static final Color SHINE_COLOR = ThemeConstants.LIGHT_GRAY;
    private static final Color SHINE_FAINT = ColorUtils.withAlpha(SHINE_COLOR, 0.1f);
    private static final Color SHINE_TINT = ColorUtils.withAlpha(FILL_STRONG, 0.1f);

    private final Insets borderInsets;
    private int mode;
    private Rectangle2D clipRect = new Rectangle2D.Float(0, 0, 0, 0);
    private RoundRectangle2D trackShape = new RoundRectangle2D.Float(0, 0, 0, 0, 0, 0);
    private int[] polyX = new int[] {0, 0, 0, 0};
    private int[] polyY = new int[] {0, 0, 0, 0};
    private int barHeight;

    public ProgressBarPainter(int mode) {
        // The offset is the scale factor times 3, rounded down: a factor of 1.0 gives 3 and 1.5
        // gives 4.
        int offset = (int) Math.floor(DpiScaler.scaleFactor() * 3);
        borderInsets = new Insets(offset, offset, offset, offset);
        this.mode = mode;
    }

    public void paintBar(Graphics2D g, JComponent c, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // TRACK and FILL draw the whole track, and FILL_FRAME, FILL_PLAIN, FILL_FAINT and
        // FILL_SOFT draw the clipped fill. SHINE and SHINE_FAINT draw the pointer. A mode matching
        // no case paints nothing beyond setting antialiasing.
        switch (mode) {
            case MODE_TRACK:
                fillTrack(g, c, width, height, TRACK_COLOR);
                break;
            case MODE_FILL:
                fillTrack(g, c, width, height, TRACK_TINT);
                break;
            case MODE_FILL_FRAME:
                fillClipped(g, c, width, height, FILL_COLOR);
                break;
            case MODE_FILL_PLAIN:
                fillClipped(g, c, width, height, SHINE_COLOR);
                break;
            case MODE_SHINE:
                fillPointer(g, c, width, height, FILL_STRONG);
                break;
            case MODE_FILL_FAINT:
                fillClipped(g, c, width, height, FILL_FAINT);
                break;
            case MODE_FILL_SOFT:
                fillClipped(g, c, width, height, SHINE_FAINT);
                break;
            case MODE_SHINE_FAINT:
                fillPointer(g, c, width, height, SHINE_TINT);
                break;
        }
    }

    private void fillTrack(Graphics2D g, JComponent c, int width, int height, Color trackColor) {
        trackShape = trackShape(width, height);
        g.setPaint(trackColor);
        g.fill(trackShape);
    }

    /**
     * The shape runs barHeight past the clip, capped at the component width, so only the left end
     * is rounded and the right edge is cut square. For example, width 50, barHeight 8 and a
     * 200-wide component give a 58-wide shape clipped to 50. The caller's clip is restored
     * afterwards.
     */
    private void fillClipped(Graphics2D g, JComponent c, int width, int height, Color highlightColor) {
        clipRect = clipRect(width, height);
        Shape oldClip = g.getClip();
        // clip intersects with the caller's clip, so the fill stays inside both.
        g.clip(clipRect);

        trackShape = clippedTrackShape(width, height, c.getWidth());
        g.setPaint(highlightColor);
        g.fill(trackShape);

        g.setClip(oldClip);
    }

    /**
     * The four points form a parallelogram whose sides lean by exactly barHeight, a 45-degree
     * slant, with top and bottom edges scale(14) long. With height 20 and offset 3, barHeight is
     * 14, and if scale(14) is 14 the points are (0,17), (14,3), (28,3) and (14,17). The pointer
     * always starts at x 0.
     */
    private void fillPointer(Graphics2D g, JComponent c, int width, int height, Color highlightColor) {
        barHeight = height - borderInsets.top - borderInsets.bottom;

        polyX[0] = 0; polyX[1] = barHeight; polyX[2] = barHeight + DpiScaler.scale(14); polyX[3] = DpiScaler.scale(14);
        polyY[0] = borderInsets.top + barHeight; polyY[1] = borderInsets.top; polyY[2] = borderInsets.top; polyY[3] = borderInsets.top + barHeight;

        g.setPaint(highlightColor);
        g.fillPolygon(polyX, polyY, polyX.length);
    }

    /**
     * Arc width and height both equal barHeight, so each end is a half circle. Height 20 with
     * offset 3 gives a 14-high shape at y 3 spanning the full width.
     */
    private RoundRectangle2D trackShape(int width, int height) {
        barHeight = height - borderInsets.top - borderInsets.bottom;
        trackShape.setRoundRect(0, borderInsets.top, width, barHeight, barHeight, barHeight);
        return trackShape;
    }

    private RoundRectangle2D clippedTrackShape(int width, int height, int compWidth) {
        barHeight = height - borderInsets.top - borderInsets.bottom;
        trackShape.setRoundRect(0, borderInsets.top,
                Math.min(width + barHeight, compWidth), barHeight,
                barHeight, barHeight);
        return trackShape;
    }

    private Rectangle2D clipRect(int width, int height) {
        barHeight = height - borderInsets.top - borderInsets.bottom;
        clipRect.setRect(0, borderInsets.top, width, barHeight);
        return clipRect;
    }

    @Override
    public void paint(Graphics2D g, Object comp, int width, int height) {
        paintBar(g, (JComponent) comp, width, height);
    }

}
