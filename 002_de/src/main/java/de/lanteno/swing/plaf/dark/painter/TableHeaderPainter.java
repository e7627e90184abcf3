/*
 * Paints a table header cell as a vertical gradient. A label showing an icon counts as selected
 * and uses the SELECTED gradient; anything else uses NORMAL. A soft highlight runs along the top
 * row and a black line along the bottom row. A black left separator is added for cells not at x 0.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.button.ButtonPaintDescriptors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Painter;

public class TableHeaderPainter implements Painter {
    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        boolean selected = false;
        if (object instanceof JLabel) {
            selected = ((JLabel) object).getIcon() != null;
        }
        Rectangle rect = new Rectangle(0, 0, width, height);
        Paint fillPaint = selected
                ? ButtonPaintDescriptors.verticalGradient(ButtonPaintDescriptors.GradientState.SELECTED, rect)
                : ButtonPaintDescriptors.verticalGradient(ButtonPaintDescriptors.GradientState.NORMAL, rect);
        g.setPaint(fillPaint);
        g.fill(rect);
        g.setColor(ThemeConstants.HIGHLIGHT_SOFT);
        g.drawLine(0, 0, width - 1, 0);
        g.setColor(Color.BLACK);
        g.drawLine(0, height - 1, width - 1, height - 1);
        // The object is cast without a check here, so it must be a JComponent even though the
        // label test above is optional.
        if (((JComponent) object).getX() > 0) {
            g.drawLine(0, 0, 0, height);
        }
    }
}
