/*
 * Clears the owner panel's overview whenever the panel is hidden, logging the panel at debug level
 * first.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class PanelHiddenListener extends ComponentAdapter {

	final AVMetaDataPanel owner;

	PanelHiddenListener(AVMetaDataPanel owner) {
		this.owner = owner;
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		// data panel is now not visible
		AVMetaDataPanel.LOG.debug("Hiding {}", owner);
		owner.clearOverview();
	}
}
