/*
 * Forwards each resize of the component it listens to to its owner's updateSize.
 */
package de.lanteno.swing.g;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
    final AutoSizedComponent owner;

    ResizeListener(AutoSizedComponent owner) {
        this.owner = owner;
    }

    @Override
    public void componentResized(ComponentEvent evt) {
        owner.updateSize();
    }

}
