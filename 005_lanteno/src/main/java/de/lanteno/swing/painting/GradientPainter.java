/*
 * Paints a vertical two-colour gradient over a component's whole area. It can be called directly
 * or used as a SwingX Painter, whose paint method casts the object to Component and delegates
 * here. For a JComponent, the top and bottom insets pull in where the gradient starts and ends.
 */
package de.lanteno.swing.painting;

import de.lanteno.swing.ThreadChecks;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;

import org.jdesktop.swingx.painter.Painter;

/**
 * Currently only vertical gradients are exposed via {@link #paintGradient(Graphics2D, Component, int, int)}.
 */
public class GradientPainter implements Painter<Component> {

    private final Color startColor;
    private final Color endColor;

    public GradientPainter(Color startColor, Color endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public void paintGradient(Graphics2D g, Component component, int width, int height) {
        ThreadChecks.assertEventDispatchThread();

        // Example: height 100 with insets top 4 and bottom 6 gives a gradient from y 4 to y 94.
        // The non-cyclic GradientPaint fills the rows above 4 with the start colour and those
        // below 94 with the end colour.
        int yFrom = 0, yTo = height;
        if (component instanceof JComponent != false) {
            Insets insets = ((JComponent) component).getInsets();

            // be open for overdraw background when using insets
            yFrom += insets.top;
            yTo -= insets.bottom;
        }

        g.setPaint(new GradientPaint(0f, yFrom, startColor, 0f, yTo, endColor));
        g.fillRect(0, 0, width, height);
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        paintGradient(g, (Component) object, width, height);
    }
}
