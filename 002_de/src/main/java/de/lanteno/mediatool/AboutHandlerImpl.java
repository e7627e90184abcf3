/*
 * Answers the macOS About menu event by first showing the main frame. It creates the About dialog
 * on first use and re-shows that same instance afterwards. AboutWindowListener clears aboutDialog
 * when the dialog closes, so the next request builds a new one.
 */
package de.lanteno.mediatool;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent.AboutEvent;

class AboutHandlerImpl implements AboutHandler {

    final MediaTool mediaTool;
    AboutDialog aboutDialog;

    AboutHandlerImpl(final MediaTool mediaTool) {
        this.mediaTool = mediaTool;
    }

    @Override
    public void handleAbout(final AboutEvent e) {
        mediaTool.mainFrame.setVisible(true);

        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(mediaTool.mainFrame, mediaTool, mediaTool.preferences.getDataStore());
            aboutDialog.addWindowListener(new AboutWindowListener(this));
        }

        aboutDialog.pack();
        aboutDialog.setVisible(true);
    }
}
