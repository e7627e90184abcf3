/*
 * Supplies a three-column table of subclip markers from an internal copy of the list set through
 * setSubclips. Columns 0 and 1 return the whole marker so that a renderer can pick the start or
 * end; only column 2 returns the title.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.mediatool.Resources;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import de.lanteno.media.components.metadata.Marker2;

/**
 *
 * Table model for subclip table.
 */
class SubclipTableModel extends AbstractTableModel {
    private final List<Marker2> subclips = new ArrayList<>();

    private final static String[] columnNames = new String[] {
        Resources.getString("AVMetaDataPanel.Tabs.Subclips.ColumnNames.Start"),
        Resources.getString("AVMetaDataPanel.Tabs.Subclips.ColumnNames.End"),
        Resources.getString("AVMetaDataPanel.Tabs.Subclips.ColumnNames.Title")
    };

    Marker2 getSubclip(int row) { return subclips.get(row); }

    /**
     * Copies into the internal list, so later changes to the caller's list do not reach the table,
     * then reports that the whole table changed. A null argument throws.
     */
    void setSubclips(final List<Marker2> subclips) {
        this.subclips.clear();
        this.subclips.addAll(subclips);
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return subclips.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Any column other than 2, including 0 and 1, gets the Marker2 itself, and
        // ThumbnailCellRenderer casts the value to Marker2 for those columns.
        Marker2 s = subclips.get(rowIndex);
        switch (columnIndex) {
            case 2: return s.getTitle();
            default: return s;
        }
    }

}
