/*
 * Table model with start, end and title columns over MediaItemModel rows. The start and end cells
 * return the row object itself, and the title cell returns its subtitle. Only the title column is
 * editable, and an edit stores the value's text as the subtitle.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ObjectTableModel;

class SubclipTableModel extends ObjectTableModel<MediaItemModel> {

    SubclipTableModel() {
        super(
            new String[] {
                Resources.getText("AVMetaDataPanel.Tabs.Subclips.ColumnNames.Start"),
                Resources.getText("AVMetaDataPanel.Tabs.Subclips.ColumnNames.End"),
                Resources.getText("AVMetaDataPanel.Tabs.Subclips.ColumnNames.Title")
            },
            new Class[] { MediaItemModel.class, MediaItemModel.class, String.class }
        );
    }

    @Override
    protected Object getColumnValue(MediaItemModel sc, int rowIndex, int columnIndex) {
        if (columnIndex == 2) {
            return sc.getSubtitle();
        }
        return sc;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 2;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == 2) {
            // A null value throws here, since toString is called on it.
            getRow(rowIndex).setSubtitle(aValue.toString());
        }
    }
}
