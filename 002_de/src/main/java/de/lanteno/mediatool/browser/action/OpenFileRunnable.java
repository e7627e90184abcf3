package de.lanteno.mediatool.browser.action;

import de.lanteno.files.MediaFile;
import de.lanteno.files.ModifiableFile;
import de.lanteno.files.FileUtils;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.swing.SwingEvents;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Opens one media file through Desktop and reports any failure in a dialog.
 */
class OpenFileRunnable implements Runnable {

    final MediaFile item;

    final ActionEvent event;
    final OpenItemActionImpl action;

    OpenFileRunnable(final OpenItemActionImpl openItemActionImpl, final MediaFile item, final ActionEvent event) {
        this.action = openItemActionImpl;
        this.item = item;
        this.event = event;
    }


    @Override
    public void run() {
        try {
            // The item must also be a ModifiableFile. Otherwise the ClassCastException is caught
            // below and shown as an error.
            File f = FileUtils.fileOf((ModifiableFile) item);
            action.log.debug("opening {}", f);
            Desktop.getDesktop().open(f);
        } catch (Exception e) {
            ErrorReporter.showError(action.errorHandler, SwingEvents.findWindow(event), e);
        }
    }

}
