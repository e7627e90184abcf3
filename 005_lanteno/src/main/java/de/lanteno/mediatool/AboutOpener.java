/*
 * Opens the About dialog on a desktop About request. It is created on first use, gets a close
 * listener at that point, and is reused afterwards.
 */
package de.lanteno.mediatool;

import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;

class AboutOpener implements AboutHandler {
    final MediaTool tool;
    AboutDialog aboutDialog;

    AboutOpener(MediaTool tool) {
        this.tool = tool;
    }

    @Override
    public void handleAbout(AboutEvent e) {
        // Shown first because the main frame is passed as the dialog's owner.
        tool.mainFrame.setVisible(true);
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(
                    tool.mainFrame, tool, tool.settings.getCurrent(),
                    tool.fileSystemService, tool.volumeService, tool.licenseService, tool.licenseFeatures);
            aboutDialog.addWindowListener(new AboutDialogCloseListener(this));
        }

        // Packing before every show resizes the dialog to fit its current content.
        aboutDialog.pack();
        aboutDialog.setVisible(true);
    }
}
