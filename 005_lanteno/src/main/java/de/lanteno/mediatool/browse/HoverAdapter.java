/*
 * Turns raw mouse enter and exit events into one hover-enter and one hover-exit per stay. Repeated
 * enters are ignored while hovered, and an exit counts only when the pointer, converted into the
 * watched component's coordinates, lies outside it, so moving onto a child component keeps the
 * hover. Subclasses override the two hooks.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public abstract class HoverAdapter extends MouseAdapter {

    private final Component component;
    private boolean hovered;

    public HoverAdapter(Component component) {
        this.component = component;
        hovered = false;
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        if (!hovered) {
            hovered = true;
            onHoverEnter(e);
        }
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        if (!component.contains(
            SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), component))) {
            if (hovered) {
                hovered = false;
                onHoverExit(e);
            }
        }
    }

    public void onHoverEnter(MouseEvent e) {
    }

    public void onHoverExit(MouseEvent e) {
    }
}
