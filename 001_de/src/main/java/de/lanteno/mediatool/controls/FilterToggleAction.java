/*
 * Swing action that flips an ExtensionFilter on each trigger by reading its current state from the
 * player and applying the opposite.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FilterToggleAction extends AbstractAction {

    private final ExtensionFilter filter;
    final PlayerViewControls controls;

    FilterToggleAction(PlayerViewControls controls, ExtensionFilter filter) {
        this.controls = controls;
        this.filter = filter;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        filter.setActive(!filter.isActive());
    }
}
