package de.lanteno.mediatool.filter;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import org.jdesktop.swingx.JXTable;

/**
 * Scrolls the table's current lead selection into view when the table gains focus.
 */
class ScrollToSelectionOnFocus extends FocusAdapter {
	final JXTable table;
	final AVMetaDataPanel owner;
	
	ScrollToSelectionOnFocus(AVMetaDataPanel owner, JXTable table) {
		this.owner = owner;
		this.table = table;
	}

	@Override
	public void focusGained(FocusEvent e) {
		// The lead index is -1 when nothing is selected, so there is nothing to scroll to.
		int leadRow = table.getSelectionModel().getLeadSelectionIndex();
		if(leadRow >= 0) {
			table.scrollRowToVisible(leadRow);
		}
	}
}
