/*
 * Table model for the rename preview. Each PreviewMapping row supplies an input file, an output
 * file and a validation issue. When the owning panel is compact, the input column is dropped and
 * every view index is shifted up by one before the switch.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.base.Pair;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayTableModel;

import de.lanteno.content.RegularFile;

class NamingPreviewTableModel extends ArrayTableModel<PreviewMapping> {
    NamingPreviewTableModel(PreviewPanel owner) {
        this.owner = owner;
    }

    final PreviewPanel owner;

    @Override
    public int getColumnCount() {
        return owner.compact ? 2 : 3;
    }

    @Override
    public String getColumnName(int i) {
        // Example: in compact mode, index 0 maps to column 1 (output file) and index 1 to column 2
        // (problem). Otherwise indexes map directly. Any other result throws
        // IndexOutOfBoundsException.
        int column = i + (owner.compact ? 1 : 0);
        switch (column) {
            case BOTH_PATHS:
                return Resources.getText("FileNamingPreview.Columns.InputFile");
            // Case 1 is the same column id as DEST.
            case 1:
                return Resources.getText("FileNamingPreview.Columns.OuputFile");
            case ISSUE:
                return Resources.getText("FileNamingPreview.Columns.Problem");
            default:
                throw new IndexOutOfBoundsException("Index " + column);
        }
    }

    @Override
    public Class<?> getColumnClass(int i) {
        int column = i + (owner.compact ? 1 : 0);
        switch (column) {
            case BOTH_PATHS:
                return RegularFile.class;
            case DEST:
                return RegularFile.class;
            case ISSUE:
                return ValidationIssue.class;
            default:
                throw new IndexOutOfBoundsException("Index " + column);
        }
    }

    @Override
    protected Object getCellValue(PreviewMapping rowData, int row, int columnIndex) {
        // Column 0 takes the result pair's first file, column 1 the second, and column 2 the row's
        // issue.
        Pair<RegularFile, RegularFile> result = rowData.getResult();
        int column = columnIndex + (owner.compact ? 1 : 0);
        switch (column) {
            case BOTH_PATHS:
                return result.first;
            case DEST:
                return result.second;
            case ISSUE:
                return rowData.getIssue();
            default:
                throw new IndexOutOfBoundsException("Index " + column);
        }
    }

    /**
     * Column ids before the compact shift: BOTH_PATHS (0) is the input-file column, DEST (1) the
     * output file, ISSUE (2) the validation issue.
     */
    public static final int BOTH_PATHS = 0;
    public static final int DEST = 1;
    public static final int ISSUE = 2;
}
