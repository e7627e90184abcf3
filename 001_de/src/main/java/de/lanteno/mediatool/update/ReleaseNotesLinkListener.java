/*
 * Opens links clicked in the rendered release notes in the system browser, and logs a warning if
 * the URI is malformed or the browser cannot be launched.
 */
package de.lanteno.mediatool.update;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;

class ReleaseNotesLinkListener extends LinkListener {

	final UpdateAvailableDialog dialog;

	ReleaseNotesLinkListener(UpdateAvailableDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void linkClicked(BasicPanel panel, String uri) {
		try {
			Desktop.getDesktop().browse(new URI(uri));
		} catch (IOException | URISyntaxException e) {
			UpdateAvailableDialog.log.warn("Couldn't open hyperlink {}", uri, e);
		}
	}
}
