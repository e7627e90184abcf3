/*
 * Confirms the owning popup's current selection on an action event, but only when its list exists
 * and a row is selected (index not -1).
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ListActionHandler implements ActionListener {

	final SuggestionPopup owner;

	ListActionHandler(SuggestionPopup owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (owner.list != null && owner.list.getSelectedIndex() != -1) {
			owner.confirmSelection();
		}
	}

}
