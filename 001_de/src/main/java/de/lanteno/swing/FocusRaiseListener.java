/*
 * Moves whichever component gains focus to z-order 0 in the panel, so it paints above the
 * neighbours it overlaps.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusRaiseListener implements FocusListener {

    final FocusRaisePanel panel;

    FocusRaiseListener(FocusRaisePanel panel) {
        this.panel = panel;
    }

    @Override
    public void focusGained(FocusEvent event) {
        if(event.getSource() instanceof Component) {
            panel.setComponentZOrder((Component)event.getSource(), 0);
        }
    }

    @Override
    public void focusLost(FocusEvent event) {

    }
}
