/*
 * Opens the preferences dialog on a desktop Preferences request. The dialog is built through the
 * PreferencesModule service on first use and reused until PreferencesWindowCloseListener clears
 * the field after it closes.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.preferences.PreferencesDialog;
import de.lanteno.mediatool.preferences.PreferencesModule;

import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;

class PreferencesOpener implements PreferencesHandler {

    /**
     * Null before the first request and again after the dialog has closed.
     */
    PreferencesDialog preferencesDialog;
    final MediaTool tool;

    PreferencesOpener(MediaTool tool) {
        this.tool = tool;
    }

    @Override
    public void handlePreferences(PreferencesEvent e) {
        // Shown first because the frame becomes the dialog's owner.
        tool.mainFrame.setVisible(true);
        if (preferencesDialog == null) {
            preferencesDialog = ((PreferencesModule) tool.getServices().getService(PreferencesModule.class))
                    .createDialogBuilder().withOwner(tool.mainFrame).build();
            preferencesDialog.addWindowListener(new PreferencesWindowCloseListener(this));
        }
        preferencesDialog.setVisible(true);
    }
}
