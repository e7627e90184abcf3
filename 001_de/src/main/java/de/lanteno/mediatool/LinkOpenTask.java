/*
 * Opens a hyperlink from an OptionDialog in the system browser on a SwingWorker background thread,
 * so the dialog stays responsive.
 */
package de.lanteno.mediatool;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;

import org.slf4j.LoggerFactory;

class LinkOpenTask extends SwingWorker {
	final HyperlinkEvent event;
	final OptionDialog dialog;

	LinkOpenTask(OptionDialog dialog, HyperlinkEvent e) {
		super();
		this.dialog = dialog;
		this.event = e;
	}

	protected Void browse2() throws IOException, URISyntaxException {
		// Converting the URL to a URI may throw URISyntaxException, and browse may throw
		// IOException.
		Desktop.getDesktop().browse(event.getURL().toURI());
		return null;
	}

	@Override
	protected void done() {
		try {
			// get() rethrows any failure from the background step, so failures are caught here,
			// logged as warnings and never surface in the dialog.
			this.get();
		} catch (Exception ex) {
			LoggerFactory.getLogger(StartupErrorDialogs.class)
					.warn("Could not parse and open link {}", event.getURL());
		}
	}

	@Override
	protected Object doInBackground() throws IOException, URISyntaxException {
		return browse2();
	}
}
