/*
 * On press, stores the pointer's screen offset from the owning window's top-left corner.
 */
package de.lanteno.swing;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class DragPressListener extends MouseAdapter
{
    final DragMover owner;

    DragPressListener(DragMover owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Point point = new Point(e.getPoint());
        SwingUtilities.convertPointToScreen(point, owner.component);
        // E.g. screen point (500, 300) with the window at (400, 250) gives offsets 100 and 50.
        owner.dragOffsetX = point.x - owner.window.getX();
        owner.dragOffsetY = point.y - owner.window.getY();
    }
}
