/*
 * Opens one selected item with the desktop's default application on the event queue, and reports
 * any failure through the owning action's error handler.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.SwingEvents;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;

class OpenFileRunnable implements Runnable {

    final RegularFile item;

    final ActionEvent event;
    final OpenItemActionImpl action;

    OpenFileRunnable(final OpenItemActionImpl openItemActionImpl, final RegularFile item, final ActionEvent event) {
        this.action = openItemActionImpl;
        this.item = item;
        this.event = event;
    }


    @Override
    public void run() {
        try {
            // The item must also be a RegularFile. Otherwise the ClassCastException is caught
            // below and shown as an error.
            File f = FileUtils.fromContent((RegularFile) item);
            action.log.debug("opening {}", f);
            // Desktop.open throws when the file does not exist or has no associated application;
            // the catch below turns that into an error dialog.
            Desktop.getDesktop().open(f);
        } catch (Exception e) {
            // The window is found from the original event, because this runs later from the event
            // queue.
            ErrorDialogs.showError(action.errorHandler, SwingEvents.findWindow(event), e);
        }
    }

}
