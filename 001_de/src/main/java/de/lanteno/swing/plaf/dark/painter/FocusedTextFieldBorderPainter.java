/*
 * Paints a focus indication whose form depends on the component's style classes, then restores the
 * graphics color. A BUTTON_BAR component gets up to two black vertical lines: one at x = scale(2)
 * unless it is LAST, and one at the right edge unless it is FIRST. Any other component gets a
 * black rectangle from TextFieldBorderPainter.drawBorderRect at scale(2), then a STEEL_BLUE one at
 * scale(1), so the blue one is drawn last.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.Painter;

public class FocusedTextFieldBorderPainter implements Painter {

    public void paintFocusBorder(Graphics2D g, JComponent c, int width, int height) {
        Color saveCol = g.getColor();
        g.setColor(Color.BLACK);

        Set styleClasses = StyleClasses.getStyleClasses(c);
        if (styleClasses.contains(StyleClass.BUTTON_BAR)) {
            if (!styleClasses.contains(StyleClass.LAST)) {
                g.drawLine(DpiScaler.scale(2), 0, DpiScaler.scale(2), height);
            }
            if (!styleClasses.contains(StyleClass.FIRST)) {
                g.drawLine(width - 1, 0, width - 1, height);
            }
        }
        else {
            TextFieldBorderPainter.drawBorderRect(g, width, height, DpiScaler.scale(2));

            g.setColor(ThemeConstants.STEEL_BLUE);
            TextFieldBorderPainter.drawBorderRect(g, width, height, DpiScaler.scale(1));
        }

        g.setColor(saveCol);
    }

    @Override
    public void paint(Graphics2D g, Object comp, int width, int height) {
        paintFocusBorder(g, (JComponent) comp, width, height);
    }

}
