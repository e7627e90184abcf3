/*
 * Gives keyboard focus back to the metadata panel after a popup menu closes; the other two
 * callbacks do nothing.
 */
package de.lanteno.mediatool.browse;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupFocusRestorer implements PopupMenuListener {

	final AVMetaDataPanel component;

	PopupFocusRestorer(AVMetaDataPanel component) {
		this.component = component;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// restore focus once the popup disappears
		SwingUtilities.invokeLater(() -> component.requestFocusInWindow());
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}

}
