package de.lanteno.swing.plaf.dark;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Drops the cached geometry of its DarkButtonUI when the size, text, icon, font or potential text
 * of the button changes.
 */
class InvalidationListener implements ComponentListener, PropertyChangeListener {

    final DarkButtonUI ui;

    InvalidationListener(DarkButtonUI ui) {
        this.ui = ui;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // A resize keeps the geometry while it is still valid for the new size. A displayable
        // button repaints either way.
        if (ui.geometry != null && !ui.geometry.matchesButtonSize(ui.button)) {
            ui.resetGeometry();
        }

        if (ui.button.isDisplayable()) {
            ui.button.repaint();
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {

    }

    @Override
    public void componentShown(ComponentEvent e) {

    }

    @Override
    public void componentHidden(ComponentEvent e) {

    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Text, icon, font and potential text alter the computed size, so they always reset the
        // geometry.
        if (e.getPropertyName().equals("text") || e.getPropertyName().equals("icon") ||
                e.getPropertyName().equals("font") ||
                e.getPropertyName().equals("de.lanteno.ui.potentialText")) {
            ui.resetGeometry();
        }
    }

}
