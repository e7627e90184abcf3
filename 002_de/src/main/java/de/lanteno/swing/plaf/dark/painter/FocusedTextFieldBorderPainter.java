/*
 * Draws the focused border of a text field from its style classes. Fields in a button bar get
 * black vertical separators only. Other fields get a black rectangle two pixels in, with a blue
 * one at inset one just outside it.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.Painter;

public class FocusedTextFieldBorderPainter implements Painter {
    public FocusedTextFieldBorderPainter() {
    }

    public void drawFocusedBorder(Graphics2D g, JComponent c, int width, int height) {
        Color old = g.getColor();
        g.setColor(Color.BLACK);
        Set<StyleClass> styleClasses = StyleClasses.getStyleClasses(c);
        // In a bar, the left line at x 2 is skipped for the LAST member, and the right-edge line
        // is skipped for the FIRST member.
        if (styleClasses.contains(StyleClass.BUTTON_BAR)) {
            if (!styleClasses.contains(StyleClass.LAST)) {
                g.drawLine(2, 0, 2, height);
            }
            if (!styleClasses.contains(StyleClass.FIRST)) {
                g.drawLine(width - 1, 0, width - 1, height);
            }
        } else {
            // For width 100, the black rectangle covers x 2 to 97 and the blue one x 1 to 98,
            // giving two adjacent rings.
            g.drawRect(2, 2, width - 5, height - 5);
            g.setColor(ThemeConstants.SLATE_BLUE_ALT);
            g.drawRect(1, 1, width - 3, height - 3);
        }
        g.setColor(old);
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        drawFocusedBorder(g, (JComponent) object, width, height);
    }
}
