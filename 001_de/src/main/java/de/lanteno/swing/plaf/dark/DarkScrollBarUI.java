/*
 * Scroll bar UI that draws only a flat track and a narrow, translucent white thumb. It has no
 * arrow buttons and paints no highlight when the track is clicked. The thumb is 8 scaled pixels
 * thick, rounded on Mac and square elsewhere, and it gets brighter while under the mouse. Both
 * paint methods assert that they run on the event dispatch thread.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.process.Platform;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class DarkScrollBarUI extends BasicScrollBarUI {

    /**
     * Width of a vertical thumb or height of a horizontal one, scaled to the screen DPI.
     */
    static final int thumbThickness = DpiScaler.scale(8);
    /**
     * Gap left at each end of the thumb along the track.
     */
    private static final int thumbInset = DpiScaler.scale(1);
    /**
     * An arc of 0 makes paintThumb take the plain rectangle branch.
     */
    private static final int thumbArc = Platform.isMac() ? DpiScaler.scale(8) : 0;
    /**
     * Alpha 80 of 255; the rollover color raises it to 120, so the thumb brightens under the
     * mouse.
     */
    private static final Color thumbColor = new Color(255, 255, 255, 80);
    private static final Color thumbRolloverColor = new Color(255, 255, 255, 120);

    public static ComponentUI createUI(JComponent c) {
        return new DarkScrollBarUI();
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return new DummyButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return new DummyButton();
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        ThreadChecks.assertEventDispatchThread();
        // The track takes the background of the scrolled view, or the scroll bar's own without one
        Color background = c.getBackground();
        if (c.getParent() instanceof JScrollPane) {
            JScrollPane pane = (JScrollPane) c.getParent();
            if (pane.getViewport() != null && pane.getViewport().getView() != null) {
                // Filling with the view's color makes the track blend with the scrolled content.
                background = pane.getViewport().getView().getBackground();
            }
        }
        g.setColor(background);
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    }

    @Override
    protected void paintDecreaseHighlight(Graphics g) {
        // No highlights.
    }

    @Override
    protected void paintIncreaseHighlight(Graphics g) {
        // No highlights.
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        ThreadChecks.assertEventDispatchThread();
        int orientation = scrollbar.getOrientation();

        // The thumb is centered across the track and inset along it
        int w = orientation == JScrollBar.VERTICAL ? thumbThickness : thumbBounds.width - thumbInset * 2;
        int h = orientation == JScrollBar.HORIZONTAL ? thumbThickness : thumbBounds.height - thumbInset * 2;
        int x = orientation == JScrollBar.VERTICAL ? thumbBounds.x + (thumbBounds.width - w) / 2 : thumbBounds.x + thumbInset;
        int y = orientation == JScrollBar.HORIZONTAL ? thumbBounds.y + (thumbBounds.height - h) / 2 : thumbBounds.y + thumbInset;

        // Drawing happens on a copy that is disposed at the end, so the antialiasing hint and
        // color stay out of the caller's Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(isThumbRollover() ? thumbRolloverColor : thumbColor);
        if (thumbArc > 0) {
            g2.fillRoundRect(x, y, w, h, thumbArc, thumbArc);
        } else {
            g2.fillRect(x, y, w, h);
        }
        g2.dispose();
    }
}
