/*
 * Renders list entries for the metadata panel, showing negative integer values as the text "Entire
 * file" and every other value through the default list rendering.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class EntireFileCellRenderer extends DefaultListCellRenderer {

	final AVMetaDataPanel owner;

	EntireFileCellRenderer(AVMetaDataPanel owner) {
		this.owner = owner;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Null passes straight through, and any other value must be an Integer or the cast throws.
		return super.getListCellRendererComponent(list,
			value != null && ((Integer) value).intValue() < 0
			? "Entire file"
			: value,
			index, isSelected, cellHasFocus);
	}

}
