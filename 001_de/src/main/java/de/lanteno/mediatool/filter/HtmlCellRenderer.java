/*
 * Table cell renderer that wraps each non-null value's text in html tags so Swing renders it as
 * HTML; null stays null.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

import de.lanteno.swing.table.FocusTableCellRenderer;

class HtmlCellRenderer extends FocusTableCellRenderer {

	final AVMetaDataPanel subclipPanel;

	HtmlCellRenderer(AVMetaDataPanel subclipPanel) {
		super();
		this.subclipPanel = subclipPanel;
		// Top alignment keeps the text at the top of rows taller than it.
		setVerticalAlignment(SwingConstants.TOP);
		setAlignmentY(TOP_ALIGNMENT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		return super.getTableCellRendererComponent(table, value != null ? "<html>" + value + "</html>" : null, isSelected, hasFocus, row, column);
	}
}
