/*
 * Forwards each resize event from the component it listens on to the owning ScaledComponent's
 * updateSize method.
 */
package de.lanteno.swing.form;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {

    final ScaledComponent owner;
    
    ResizeListener(ScaledComponent owner) {
        this.owner = owner;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        owner.updateSize();
    }
}
