/*
 * Mouse handling for the popup list: a press confirms the selection, and moving the pointer
 * selects the row under it.
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseAdapter extends MouseAdapter {

	final SuggestionPopup owner;

	PopupMouseAdapter(SuggestionPopup owner) {
		this.owner = owner;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		owner.confirmSelection();
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		Autocomplete.log.debug("mouse moved: {}", me);
		int i = owner.list.locationToIndex(me.getPoint());
		// The selection is set only when the pointed row differs, and the owner's navigating flag
		// is set first.
		if (i != owner.list.getSelectedIndex()) {
			owner.navigating = true;
			owner.list.setSelectedIndex(i);
		}
	}
}
