/*
 * Swing action that logs and then disposes the player dialog it was built with; the dialog binds
 * it to the close-window key.
 */
package de.lanteno.mediatool.actions2;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction {

    final PlayerDialog dialog;

    CloseAction(final PlayerDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        dialog.log.debug("closing {}", dialog);
        dialog.dispose();
    }

}
