/*
 * Fills a component's whole area with a vertical gradient between two colors, for use as a SwingX
 * Painter. For a JComponent the gradient runs only between its top and bottom insets.
 */
package de.lanteno.swing.painter;

import de.lanteno.swing.ThreadChecks;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;

import org.jdesktop.swingx.painter.Painter;

public class GradientPainter implements Painter<Component> {

    private final Color startColor;

    private final Color endColor;

    public GradientPainter(Color startColor, Color endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public void paintGradient(Graphics2D g, Component c, int width, int height) {
        ThreadChecks.assertEventDispatchThread();
        int start = 0;
        int end = height;
        if (c instanceof JComponent) {
            Insets insets = ((JComponent) c).getInsets();
            start = start + insets.top;
            end = end - insets.bottom;
        }
        // Example: height 100, top inset 5 and bottom inset 3 give a gradient from y=5 to y=97;
        // this GradientPaint is acyclic, so rows above and below keep the plain start and end
        // colors.
        g.setPaint(new GradientPaint(0, start, startColor, 0, end, endColor));
        g.fillRect(0, 0, width, height);
    }

    @Override
    public void paint(Graphics2D g, Component object, int width, int height) {
        paintGradient(g, object, width, height);
    }
}
