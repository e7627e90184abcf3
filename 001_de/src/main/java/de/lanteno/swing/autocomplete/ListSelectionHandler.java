/*
 * Mirrors the popup list's selection into the text field: each selection change copies the
 * selected value's toString into the field.
 */
package de.lanteno.swing.autocomplete;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionHandler implements ListSelectionListener {
	final SuggestionPopup owner;

	ListSelectionHandler(SuggestionPopup owner) {
		this.owner = owner;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		Autocomplete.log.debug("value changed: " + owner.list.getSelectedValue() + ", adjusting=" + e.getValueIsAdjusting());
		Object selected = owner.list.getSelectedValue();
		// A cleared selection gives null here and leaves the field text as it is.
		if (selected != null) {
			owner.field.setText(selected.toString());
		}
	}
}
