/*
 * Opens a clicked link in the system's default browser through Desktop instead of loading it in
 * the panel; a malformed URI or a failed browser launch is only logged.
 */
package de.lanteno.mediatool.announcements;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

class HyperlinkListener extends LinkListener {

    final AnnouncementDialog dialog;

    HyperlinkListener(AnnouncementDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void linkClicked(BasicPanel panel, String uri) {
        try {
            Desktop.getDesktop().browse(new URI(uri));
        } catch (IOException | URISyntaxException e) {
            AnnouncementAction.log.warn("Couldn't open hyperlink {}", uri, e);
        }
    }
}
