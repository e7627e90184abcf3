/*
 * Opens hyperlinks clicked in a rendered XHTML panel in the system's default browser. A malformed
 * URI or a failure to open it is logged as a warning through the update dialog's logger.
 */
package de.lanteno.mediatool.update;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

class LinkOpener extends LinkListener {

    LinkOpener(UpdateAvailableDialog dialog) {
    }

    @Override
    public void linkClicked(BasicPanel panel, String uri) {

        try {
            Desktop.getDesktop().browse(new URI(uri));
        }
        catch (IOException | URISyntaxException e) {
            UpdateAvailableDialog.log.warn("Couldn't open hyperlink {}", uri, e);
        }
    }
}
