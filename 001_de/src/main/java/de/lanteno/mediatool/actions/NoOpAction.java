/*
 * Named action that does nothing when performed, and unlike DisabledAction it keeps the normal
 * enabled state.
 */
package de.lanteno.mediatool.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NoOpAction extends AbstractAction {
    NoOpAction(String name) {
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        /* no-op */
    }
}
