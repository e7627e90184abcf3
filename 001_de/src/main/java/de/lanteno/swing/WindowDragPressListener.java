/*
 * On mouse press, records in the shared WindowDragger where the cursor grabbed the window, plus
 * the window's bounds and its current screen's bounds, which the motion listener uses for every
 * following drag step.
 */
package de.lanteno.swing;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class WindowDragPressListener extends MouseAdapter {

    final WindowDragger drag;

    WindowDragPressListener(WindowDragger drag) {
        this.drag = drag;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Point p1 = new Point(e.getPoint());
        SwingUtilities.convertPointToScreen(p1, drag.c);
        // Example: a press at screen x 500 on a window at x 460 stores an offset of 40.
        drag.dragOffsetX = p1.x - drag.w.getX();
        drag.dragOffsetY = p1.y - drag.w.getY();
        drag.windowBounds = drag.w.getBounds();
        // Bounds of the screen the window is on at press time, so a constrained drag stays on that
        // screen.
        drag.screenBounds = drag.w.getGraphicsConfiguration().getBounds();
        if (drag.constrainToScreen) {
            ComponentUtils.LOG.debug("Screen bounds {} for dragging, window bounds {}", drag.screenBounds, drag.windowBounds);
        }
    }
}
