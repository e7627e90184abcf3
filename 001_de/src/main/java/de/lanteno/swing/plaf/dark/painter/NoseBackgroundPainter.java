/*
 * Fills the component's background color as a rounded rectangle, optionally with a triangular nose
 * on the left, with antialiasing switched on; the color is restored afterwards. For LEFT and
 * LEFT_TOP the rectangle starts NOSE_SIZE in from the left and the triangle fills that strip with
 * its tip at x 0. NONE fills the whole area, and any other NoseSide paints nothing.
 */
package de.lanteno.swing.plaf.dark.painter;

import de.lanteno.swing.NoseSide;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Painter;

public class NoseBackgroundPainter implements Painter {
    public static final int NOSE_SIZE = DpiScaler.scale(12);

    private final NoseSide nosePosition;

    public NoseBackgroundPainter(NoseSide nosePosition) {
        this.nosePosition = nosePosition;
    }

    public void paintNose(Graphics2D g, JComponent c, int width, int height) {
        Color saveCol = g.getColor();

        g.setColor(c.getBackground());

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (nosePosition == NoseSide.LEFT || nosePosition ==  NoseSide.LEFT_TOP) {
            g.fillRoundRect(NOSE_SIZE, 0, width - NOSE_SIZE, height, DpiScaler.scale(8), DpiScaler.scale(8));

            int noseCenterY;
            // LEFT_TOP puts the tip at a fixed scale(16) + NOSE_SIZE down, while LEFT centers it.
            // If NOSE_SIZE is 12 and height is 40, the LEFT points are (0,20), (12,8) and (12,32).
            switch (nosePosition) {
                case LEFT_TOP:
                    noseCenterY = DpiScaler.scale(16) + NOSE_SIZE;
                    break;
                default:
                    noseCenterY = height / 2;
            }
            g.fillPolygon(new int[] { 0, NOSE_SIZE, NOSE_SIZE},
                    new int[] {noseCenterY, noseCenterY - NOSE_SIZE, noseCenterY + NOSE_SIZE},
                    3);
        }
        else if (nosePosition == NoseSide.NONE) {
            g.fillRoundRect(0, 0, width, height, DpiScaler.scale(8), DpiScaler.scale(8));
        }

        g.setColor(saveCol);
    }

    @Override
    public void paint(Graphics2D g, Object comp, int width, int height) {
        paintNose(g, (JComponent) comp, width, height);
    }

}
