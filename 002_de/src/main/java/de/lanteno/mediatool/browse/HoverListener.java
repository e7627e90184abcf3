/*
 * Turns raw mouse enter and exit events into onEnter and onExit callbacks for one tracked
 * component. The hovered flag reports an enter only once, and an exit is reported only when the
 * pointer is really outside the component's bounds.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A mouse listener that tracks hovering of the mouse over a component.
 */
public abstract class HoverListener extends MouseAdapter {
    private final Component component;

    private boolean hovered;


    public HoverListener(Component component) {
        this.component = component;
        hovered = false;

    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        // Repeated enter events, for example from child components, are ignored until an exit has
        // been reported.
        if (!hovered) {
            hovered = true;
            onEnter(e);
        }
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        // The point is converted into the tracked component's coordinates because the event's
        // source may be another component. Moving onto a child therefore stays inside the bounds
        // and does not count as leaving.
        Point mouse = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), component);
        Rectangle bounds = new Rectangle(component.getSize());
        boolean onComponent = bounds.contains(mouse);

        if (!onComponent && hovered) {
            hovered = false;
            onExit(e);
        }
    }


    public void onEnter(MouseEvent e) {}
    public void onExit(MouseEvent e) {}
}
