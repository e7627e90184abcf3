/*
 * Outlines the whole area in one-pixel green and then restores the previous colour. The component
 * cast in paint only passes the object along; the drawing never reads it.
 */
package de.lanteno.swing.plaf.dark.painter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

public class DebugBorderPainter implements Painter {
    public DebugBorderPainter() {
    }

    public void drawDebugBorder(Graphics2D g, JComponent c, int width, int height) {
        Color old = g.getColor();
        g.setColor(Color.GREEN);
        g.setStroke(new BasicStroke(1f));
        // The minus one keeps the right and bottom edges inside the area: width 50 draws columns 0
        // through 49.
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(old);
    }

    @Override
    public void paint(Graphics2D g, Object object, int width, int height) {
        drawDebugBorder(g, (JComponent) object, width, height);
    }
}
