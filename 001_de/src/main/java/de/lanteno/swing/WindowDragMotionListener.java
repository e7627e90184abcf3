/*
 * Moves the window while the mouse drags over the watched component, keeping the grab point under
 * the cursor. The position is optionally clamped to the bounds of the screen seen at press time,
 * less the insets. The offsets and bounds used here are stored in the shared WindowDragger by
 * WindowDragPressListener on each press.
 */
package de.lanteno.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.SwingUtilities;

class WindowDragMotionListener extends MouseMotionAdapter {

    final WindowDragger drag;

    WindowDragMotionListener(WindowDragger drag) {
        this.drag = drag;
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
        Point p1 = new Point(e.getPoint());
        // Screen coordinates keep the result independent of the window moving under the cursor.
        SwingUtilities.convertPointToScreen(p1, drag.c);
        // Example: the cursor at screen x 500 with an offset of 40 puts the window's left edge at
        // 460.
        int x = p1.x - drag.dragOffsetX;
        int y = p1.y - drag.dragOffsetY;
        if (drag.constrainToScreen) {
            if (x < drag.screenBounds.x + drag.dragInset.left) {
                x = drag.screenBounds.x + drag.dragInset.left;
            } else if (x > drag.screenBounds.x + drag.screenBounds.width - drag.windowBounds.width - drag.dragInset.right) {
                x = drag.screenBounds.x + drag.screenBounds.width - drag.windowBounds.width - drag.dragInset.right;
            }
            if (y < drag.screenBounds.y + drag.dragInset.top) {
                y = drag.screenBounds.y + drag.dragInset.top;
            } else if (y > drag.screenBounds.y + drag.screenBounds.height - drag.windowBounds.height - drag.dragInset.bottom) {
                y = drag.screenBounds.y + drag.screenBounds.height - drag.windowBounds.height - drag.dragInset.bottom;
            }
        }
        drag.w.setLocation(x, y);
    }
}
