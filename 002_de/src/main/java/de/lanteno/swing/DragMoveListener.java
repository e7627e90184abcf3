/*
 * Makes a window follow the mouse while dragging: each drag point is converted from the
 * component's coordinates to screen coordinates, and the window's corner is set to that point
 * minus the stored drag offset.
 */
package de.lanteno.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.SwingUtilities;

class DragMoveListener
    extends MouseMotionAdapter
{

    final DragMover target;

    DragMoveListener(final DragMover target) {
        this.target = target;
    }

    @Override
    public void mouseDragged(final MouseEvent event) {
        Point point = new Point(event.getPoint());
        SwingUtilities.convertPointToScreen(point, this.target.component);

        this.target.window.setLocation(point.x - this.target.dragOffsetX, point.y - this.target.dragOffsetY);
    }

}
