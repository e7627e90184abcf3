/*
 * Clears the opener's cached preferences dialog once it has closed, so the next request builds a
 * new one.
 */
package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PreferencesWindowCloseListener extends WindowAdapter {

    final PreferencesOpener opener;

    PreferencesWindowCloseListener(PreferencesOpener opener) {
        this.opener = opener;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // windowClosed fires only after the dialog is disposed.
        opener.preferencesDialog = null;
    }
}
