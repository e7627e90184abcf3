/*
 * Placeholder action that is always reported as disabled, whatever setEnabled was given, and does
 * nothing when performed.
 */
package de.lanteno.mediatool.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DisabledAction extends AbstractAction {
    DisabledAction(String name) {
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
