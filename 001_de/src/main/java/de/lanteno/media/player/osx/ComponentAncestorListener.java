/*
 * Keeps a CGLVideoComponent's native view in step with its place in the Swing hierarchy. Being
 * added to an ancestor shows the native view and refreshes its frame, removal hides it, and a move
 * refreshes the frame only while the component is showing.
 */
package de.lanteno.media.player.osx;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

class ComponentAncestorListener implements AncestorListener {
    final CGLVideoComponent component;

    ComponentAncestorListener(CGLVideoComponent component) {
        this.component = component;
    }

    @Override
    public void ancestorAdded(AncestorEvent ancestorEvent) {
        component.show0(component.viewPtr, component.contextPtr);
        component.updateFrame();
    }

    @Override
    public void ancestorRemoved(AncestorEvent ancestorEvent) {
        component.hide0(component.viewPtr, component.contextPtr);
    }

    @Override
    public void ancestorMoved(AncestorEvent ancestorEvent) {
        if (component.isShowing()) {
            component.updateFrame();
        }
    }
}
