/*
 * Button listener that flips a CollapsiblePanel: visible content collapses, hidden content
 * expands.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleListener implements ActionListener {

    final CollapsiblePanel panel;

    ToggleListener(CollapsiblePanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Content visibility is the only collapse state the panel keeps.
        this.panel.setCollapsed(this.panel.content.isVisible());
    }

}
