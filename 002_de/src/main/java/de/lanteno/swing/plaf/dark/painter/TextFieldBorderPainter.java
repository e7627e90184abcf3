/*
 * Draws a text field border in one colour, black unless another is given. Fields in a button bar
 * get only vertical separators; every other field gets a rectangle inset two pixels. The previous
 * graphics colour is restored afterwards.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.Painter;

public class TextFieldBorderPainter implements Painter {
    private final Color color;

    public TextFieldBorderPainter() {
        this(Color.BLACK);
    }

    public TextFieldBorderPainter(Color color) {
        this.color = color;
    }

    /** Draws a rectangle inset by the given amount on all sides of a width by height area. */
    public static void drawBorderRect(Graphics2D g, int width, int height, int inset) {
        // With inset 2 and width 100 this covers x 2 to 97, the same rectangle drawBorder draws
        // for fields outside a bar.
        g.drawRect(inset, inset, width - 2 * inset - 1, height - 2 * inset - 1);
    }

    public void drawBorder(Graphics2D g, JComponent c, int width, int height) {
        Color old = g.getColor();
        g.setColor(color);
        Set<StyleClass> styleClasses = StyleClasses.getStyleClasses(c);
        // In a bar, the line at x 2 is left out for the LAST member and the right-edge line is
        // left out for the FIRST member, so neighbouring fields do not double up a separator.
        if (styleClasses.contains(StyleClass.BUTTON_BAR)) {
            if (!styleClasses.contains(StyleClass.LAST)) {
                g.drawLine(2, 0, 2, height);
            }
            if (!styleClasses.contains(StyleClass.FIRST)) {
                g.drawLine(width - 1, 0, width - 1, height);
            }
        } else {
            g.drawRect(2, 2, width - 5, height - 5);
        }
        g.setColor(old);
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        drawBorder(g, (JComponent) object, width, height);
    }
}
