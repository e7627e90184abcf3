/*
 * Re-lays out the navigator panel each time the component this adapter is attached to is resized.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeRevalidator extends ComponentAdapter {

    final NavigatorPanel2 navigator;

    ResizeRevalidator(NavigatorPanel2 navigator) {
        this.navigator = navigator;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        navigator.panel.validate();
    }

}
