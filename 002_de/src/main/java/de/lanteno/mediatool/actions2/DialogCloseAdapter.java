/*
 * Window listener that disposes the dialog's player after the dialog window has closed; the dialog
 * registers it during init.
 */
package de.lanteno.mediatool.actions2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogCloseAdapter extends WindowAdapter {

    final PlayerDialog dialog;

    DialogCloseAdapter(final PlayerDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void windowClosed(final WindowEvent e) {
        // clean up old stuff
        dialog.player.dispose();
    }

}
