package de.lanteno.mediatool.browse;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener that requests the keyboard focus for the {@link de.lanteno.mediatool.browse.AVMetaDataPanel} when
 * the mouse is pressed.
 */
class FocusOnPressListener extends MouseAdapter {

    final AVMetaDataPanel component;

    FocusOnPressListener(AVMetaDataPanel panel) {
        component = panel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Focus moves only within the already focused window; if the request fails, the result is
        // ignored.
        component.requestFocusInWindow();
    }

}
