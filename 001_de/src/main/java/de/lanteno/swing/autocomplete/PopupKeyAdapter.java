/*
 * Key handling for the suggestion popup: arrows move the list selection, Enter confirms it, and
 * any other key is forwarded to the text field.
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PopupKeyAdapter extends KeyAdapter {
	final SuggestionPopup owner;

	PopupKeyAdapter(SuggestionPopup owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		Autocomplete.log.debug("selection list key event: {}", e);
		if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			Autocomplete.log.debug("textfield key down");
			// From no selection (-1) Down picks row 0; from the last row, e.g. index 2 of 3, it
			// gives 3, so the selection clears and restoreText runs.
			int selectedIndex = owner.list.getSelectedIndex() + 1;
			if (selectedIndex < owner.model.getSize()) {
				owner.list.setSelectedIndex(selectedIndex);
			} else {
				owner.list.clearSelection();
				owner.restoreText();
			}
		} else if (e.getKeyCode() == KeyEvent.VK_UP) {
			Autocomplete.log.debug("textfield key up");
			// Up with no selection jumps to the last row; Up from row 0 gives -1, which clears the
			// selection and restores the text, as does an empty model.
			int selectedIndex = owner.list.getSelectedIndex() >= 0 ? owner.list.getSelectedIndex() - 1 : owner.model.getSize() - 1;
			if (selectedIndex >= 0) {
				owner.list.setSelectedIndex(selectedIndex);
			} else {
				owner.list.clearSelection();
				owner.restoreText();
			}
		} else if (KeyEvent.VK_ENTER == e.getKeyCode()) {
			owner.confirmSelection();
		} else {
			owner.field.dispatchEvent(e);
		}
	}
}
