/*
 * Fills an antialiased triangle pointing up for ASCENDING and down for any other order, including
 * null. The fill paint is read from UIManager's "text" colour once, when the painter is built, so
 * later changes to that key do not reach this instance.
 */
package de.lanteno.swing.plaf.dark.painter;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Painter;
import javax.swing.SortOrder;
import javax.swing.UIManager;

public class TableHeaderSortIconPainter implements Painter {
    private Path2D path = new Path2D.Float();
    private Paint textPaint = UIManager.getColor("text");
    private SortOrder sortOrder;

    public TableHeaderSortIconPainter(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        // The triangle is one pixel wider and two pixels shorter than the area. A 7 by 8 area
        // gives a base 8 wide, an apex at x 4 (integer division) and a height of 6.
        int w = width + 1;
        int h = height - 2;
        g.setPaint(textPaint);
        Object h0 = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        path.reset();
        if (sortOrder == SortOrder.ASCENDING) {
            path.moveTo(0, h);
            path.lineTo(w / 2, 0);
            path.lineTo(w, h);
        } else {
            path.moveTo(0, 0);
            path.lineTo(w / 2, h);
            path.lineTo(w, 0);
        }
        path.closePath();
        g.fill(path);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, h0);
    }
}
