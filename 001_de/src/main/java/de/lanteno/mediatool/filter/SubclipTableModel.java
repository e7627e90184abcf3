/*
 * Table model with start, end and title columns over MediaItemModel rows. Start and end cells
 * yield the whole item for a renderer to read; the title cell yields its description.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayTableModel;

class SubclipTableModel extends ArrayTableModel<MediaItemModel> {

	SubclipTableModel() {
		super(
			new String[]{
				Resources.getText("AVMetaDataPanel.Tabs.Subclips.ColumnNames.Start"),
				Resources.getText("AVMetaDataPanel.Tabs.Subclips.ColumnNames.End"),
				Resources.getText("AVMetaDataPanel.Tabs.Subclips.ColumnNames.Title")
			},
			new Class[]{
				MediaItemModel.class,
				MediaItemModel.class,
				String.class
			}
		);
	}

	@Override
	protected Object getCellValue(MediaItemModel row, int rowLogical, int colLogical) {
		switch(colLogical) {
			case 0: // Timestamp
			case 1: // Timestamp
				return row;
			case 2: // Description
				return row.getDescription();
			default:
				// Unknown columns also yield the whole item.
				return row;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 2;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch(columnIndex) {
			case 2: // Description
				MediaItemModel item = getElement(rowIndex);
				// Writes the value's string form as the description; edits to any other column are
				// ignored.
				item.setDescription(aValue.toString());
		}
	}

}
