/*
 * Refreshes the native frame of a CGLVideoComponent every time AWT reports that the component was
 * resized, so the native view follows the Swing bounds.
 */
package de.lanteno.media.player.osx;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentResizeListener extends ComponentAdapter {
    final CGLVideoComponent component;

    ComponentResizeListener(CGLVideoComponent component) {
        this.component = component;
    }

    @Override
    public void componentResized(ComponentEvent componentEvent) {
        component.updateFrame();
    }
}
