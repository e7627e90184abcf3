/*
 * Table model for index status rows built from index queue entries. It has six text columns:
 * category, name, drive root, queue size, next entry and indexing. Null values show as an empty
 * string.
 */
package de.lanteno.mediatool.debugconsole;

import static de.lanteno.mediatool.Resources.getMessage;

import de.lanteno.mediatool.debugconsole.model.IndexQueueEntry;
import de.lanteno.swing.ListTableModel;

/**
 * Rows come from the ListTableModel base.
 */
class IndexStatusTableModel extends ListTableModel<IndexQueueEntry> {
    @SuppressWarnings("FieldCanBeLocal")
    final IndexStatusPanel panel;

    IndexStatusTableModel(IndexStatusPanel panel) {
        this.panel = panel;;
    }

    @Override
    public int getColumnCount() {
        // Six columns. IndexStatusPanel sets widths for indexes 3 to 5, so those widths depend on
        // this count.
        return 6;
    }

    @Override
    protected Object getValue(IndexQueueEntry item, int rowIndex, int columnIndex) {
        // Column index maps to field: 0 category, 1 name, 2 drive root, 3 queue size, 4 next
        // entry, 5 indexing.
        switch (columnIndex) {
            case 0:
                // The category is localized through a key built from its text. A category whose
                // toString is X is looked up as "Navigator.Categories.X".
                return toDisplayText(getMessage("Navigator.Categories." + item.getCategory()));
            case 1:
                return toDisplayText(item.getName());
            case 2:
                // The drive root is shown in lower case. A null root becomes "" first, so lowering
                // it does not fail.
                return toDisplayText(item.getDriveRoot()).toLowerCase();
            case 3:
                return toDisplayText(item.getQueueSize());
            case 4:
                return toDisplayText(item.getNextEntry());
            case 5:
                // A boolean shows as "true" or "false".
                return toDisplayText(item.isIndexing());
        }
        // Any index outside 0 to 5 reaches this throw.
        throw new IndexOutOfBoundsException("Index " + columnIndex);
    }

    /**
     * Null becomes "", unlike the "-" used by IndexQueueTableModel. Other values use toString.
     */
    private String toDisplayText(Object context) {
        if (context == null) {
            return "";
        }
        return context.toString();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // All six columns report String, so the panel's String renderer draws each cell.
        return String.class;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return getMessage("DebugConsole.IndexStatus.Columns.Category");
            case 1:
                return getMessage("DebugConsole.IndexStatus.Columns.Name");
            case 2:
                return getMessage("DebugConsole.IndexStatus.Columns.DriveRoot");
            case 3:
                return getMessage("DebugConsole.IndexStatus.Columns.IndexQueueSize");
            case 4:
                return getMessage("DebugConsole.IndexStatus.Columns.NextEntry");
            case 5:
                return getMessage("DebugConsole.IndexStatus.Columns.Indexing");
        }
        throw new IndexOutOfBoundsException("Index " + columnIndex);
    }

    /**
     * Plain delegation to the base check.
     */
    @Override
    public boolean containsItem(IndexQueueEntry item) {
        return super.containsItem(item);
    }
}
