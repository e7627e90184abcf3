/*
 * Closes all open popup menus whenever the watched window moves or resizes, so no popup stays at a
 * stale position.
 */
package de.lanteno.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class PopupHidingListener extends ComponentAdapter {

    @Override
    public void componentMoved(ComponentEvent e) {
        WindowUtils.hideAllPopups();
    }

    @Override
    public void componentResized(ComponentEvent e) {
        WindowUtils.hideAllPopups();
    }
}
