/*
 * When a player dialog closes, logs it and removes the dialog's entry from the service's
 * open-dialog map by the worker's key, so a later open builds a new dialog.
 */
package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PlayerDialogWindowListener extends WindowAdapter {
    final PlayerDialogWorker worker;

    PlayerDialogWindowListener(PlayerDialogWorker worker) {
        this.worker = worker;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        worker.service.log.debug("closed player dialog for {}", worker.file);
        worker.service.openDialogs.remove(worker.key);
    }
}
