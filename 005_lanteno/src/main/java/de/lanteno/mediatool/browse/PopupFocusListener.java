/*
 * Requests keyboard focus for the media panel once a popup menu closes, so focus returns there
 * after a menu is used or dismissed.
 */
package de.lanteno.mediatool.browse;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupFocusListener implements PopupMenuListener {

	final MediaPanel owner;

	PopupFocusListener(MediaPanel ownerp) {
		this.owner = ownerp;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// nothing
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// invokeLater defers the request until the current event has finished, after the popup has
		// been hidden.
		SwingUtilities.invokeLater(owner::requestFocusInWindow);
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		// nothing
	}

}
