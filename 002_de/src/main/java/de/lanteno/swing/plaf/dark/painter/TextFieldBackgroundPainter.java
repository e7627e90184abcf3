/*
 * Fills a text field background in one of two ways. Fields with the BUTTON_BAR style class get the
 * NORMAL button gradient with a soft white line on the top row. All other fields are filled with
 * the component's own background colour.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.button.ButtonPaintDescriptors;
import de.lanteno.swing.plaf.dark.button.ButtonPaintDescriptors.GradientState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.Painter;

public class TextFieldBackgroundPainter implements Painter {
    public TextFieldBackgroundPainter() {
    }

    public void drawBackground(Graphics2D g, JComponent c, int width, int height) {
        Color old = g.getColor();
        if (StyleClasses.getStyleClasses(c).contains(StyleClass.BUTTON_BAR)) {
            // The gradient rectangle is one pixel narrower, but the gradient reads only y and
            // height, so the full-width fill below is shaded the same way.
            g.setPaint(ButtonPaintDescriptors.verticalGradient(GradientState.NORMAL, new Rectangle(0, 0, width - 1, height)));
            g.fillRect(0, 0, width, height);
            g.setColor(ThemeConstants.WHITE_SOFT);
            g.drawLine(0, 0, width - 1, 0);
        } else {
            g.setColor(c.getBackground());
            g.fillRect(0, 0, width, height);
        }
        g.setColor(old);
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        drawBackground(g, (JComponent) object, width, height);
    }
}
