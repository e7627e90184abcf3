/*
 * Runnable that converts the given file to a java.io.File and opens it with the desktop's default
 * application. Any exception is shown in an error dialog through the owning action's reporter.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.EventWindows;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;

class OpenFileTask implements Runnable {
    final OpenFileAction owner;
    final RegularFile item;
    final ActionEvent event;

    OpenFileTask(OpenFileAction owner,
                 RegularFile item,
                 ActionEvent event) {
        this.owner = owner;
        this.item = item;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            // The item is cast to FsNode for the conversion. A failed cast is caught below like
            // any other error.
            File file = FileUtils.fromResource((FsNode) item);
            owner.logger.debug("opening {}", file);
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            ErrorDialogs.showError(owner.errorReporter, EventWindows.windowOf(event), e);
        }
    }
}
