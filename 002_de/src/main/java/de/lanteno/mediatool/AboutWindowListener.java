/*
 * Sets the handler's aboutDialog back to null once the About dialog has closed, so the next About
 * request creates a fresh dialog.
 */
package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AboutWindowListener extends WindowAdapter {

    final AboutHandlerImpl aboutHandler;

    AboutWindowListener(final AboutHandlerImpl aboutHandlerImpl) {
        super();
        aboutHandler = aboutHandlerImpl;
    }

    @Override
    public void windowClosed(final WindowEvent e) {
        aboutHandler.aboutDialog = null;
    }
}
