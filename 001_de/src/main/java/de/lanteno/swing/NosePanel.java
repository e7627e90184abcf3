/*
 * Panel whose whole background is painted by a NoseBackgroundPainter for the given NoseSide. It is
 * non-opaque. Its empty border gives 22 DPI-scaled pixels of padding on each side, plus
 * NoseBackgroundPainter.NOSE_SIZE on the left for LEFT and LEFT_TOP, so content clears the nose.
 */
package de.lanteno.swing;

import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.painter.NoseBackgroundPainter;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class NosePanel extends JPanel {

    private final NoseBackgroundPainter nosePainter;

    public NosePanel(NoseSide nose) {
        this(new FlowLayout(), nose);
    }

    public NosePanel(LayoutManager layout, NoseSide nose) {
        super(layout);
        setOpaque(false);
        Insets insets = DpiScaler.scaledInsets(22, 22, 22, 22);
        if (nose == NoseSide.LEFT || nose == NoseSide.LEFT_TOP) {
            insets.left += NoseBackgroundPainter.NOSE_SIZE;
        }
        setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        nosePainter = new NoseBackgroundPainter(nose);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // super.paintComponent is not called, so the painter alone draws the background over the
        // full panel size.
        nosePainter.paintNose((Graphics2D) g, this, getWidth(), getHeight());
    }

}
