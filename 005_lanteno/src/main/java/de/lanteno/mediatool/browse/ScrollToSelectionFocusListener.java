/*
 * Scrolls a table so its lead selected row is visible whenever the table gains focus.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import org.jdesktop.swingx.JXTable;

class ScrollToSelectionFocusListener extends FocusAdapter {

	final JXTable table;

	ScrollToSelectionFocusListener(MediaPanel ownerp, JXTable tablep) {
		this.table = tablep;
	}

	@Override
	public void focusGained(FocusEvent arg0) {
		int index = table.getSelectionModel().getLeadSelectionIndex();
		// The lead index is -1 when nothing is selected, and then no scrolling happens.
		if (index >= 0) {
			table.scrollRowToVisible(index);
		}
	}

}
