package de.lanteno.mediatool.tagedit;

import de.lanteno.mediatool.Resources;

import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The tags of a SampleInfoDialog as a two-column table, name and value, one row per tag in the
 * dialog's key order. Cells are edited through EditTagDialog, not in place.
 */
class SampleInfoTableModel extends AbstractTableModel {

    final SampleInfoDialog dialog;

    SampleInfoTableModel(SampleInfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int getRowCount() {
        return dialog.tags.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return Resources.getText(column == 0 ? "SampleDbInfoDialog.EditTagDialog.Labels.Name"
                : "SampleDbInfoDialog.EditTagDialog.Labels.Value");
    }

    @Override
    public Object getValueAt(int row, int column) {
        Map.Entry<String, String> entry = dialog.entryAt(row);
        return column == 0 ? entry.getKey() : entry.getValue();
    }
}
