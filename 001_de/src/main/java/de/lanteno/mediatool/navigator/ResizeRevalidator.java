/*
 * Re-validates the panel's content panel each time the listened component is resized, so its
 * layout follows the new size.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeRevalidator extends ComponentAdapter {

    final NavigatorPanel2 panel;

    ResizeRevalidator(NavigatorPanel2 panel) {
        this.panel = panel;
    }

    @Override
    public void componentResized(ComponentEvent ce) {
        panel.contentPanel.validate();
    }
}
