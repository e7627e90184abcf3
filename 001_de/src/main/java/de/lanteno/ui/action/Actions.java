package de.lanteno.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Shared actions.
 */
public final class Actions {

    /** A disabled action that does nothing: bound to a key or name, it swallows it. */
    public static final Action DISABLED = new AbstractAction() {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    };

    private Actions() {
    }
}
