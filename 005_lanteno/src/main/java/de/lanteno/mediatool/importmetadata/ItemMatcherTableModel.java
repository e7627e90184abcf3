package de.lanteno.mediatool.importmetadata;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ArrayTableModel;

/**
 * Three columns: a selection checkbox, the source file name and the name of the matched item.
 */
public class ItemMatcherTableModel extends ArrayTableModel<ItemMatcherViewModel> {

    public ItemMatcherTableModel() {
        // Column 0 has an empty header. The column classes must agree with what getCellValue returns
        // per column.
        super(
                new String[]{
                        "",
                        Resources.getText("ImportMetadataDialog.ItemMatcherTable.SourceFile"),
                        Resources.getText("ImportMetadataDialog.ItemMatcherTable.MatchedFile")
                },
                new Class<?>[]{
                        Boolean.class,
                        String.class,
                        String.class
                });
    }

    /**
     * @param item     the view model of the row
     * @param rowIndex the index of the row
     * @param colIndex the index of the column
     * @return the value shown in the cell
     */
    @Override
    protected Object getCellValue(ItemMatcherViewModel item, int rowIndex, int colIndex) {
        return switch (colIndex) {
            case 0 -> item.isSelected();
            // Shows only the last path segment. A null source path, or a root path with no file
            // name, throws here.
            case 1 -> item.getSourceFilename().getFileName().toString();
            // Unmatched rows show an empty cell.
            case 2 -> item.getMatchedItem() != null ? item.getMatchedItem().getName() : null;
            // Only reached for a column index beyond the three declared.
            default -> item;
        };
    }

    /**
     * Sets the object value for the cell at <code>column</code> and
     * <code>row</code>.  <code>aValue</code> is the new value.
     *
     * @param rowIndex    the row whose value is to be changed
     * @param columnIndex the column whose value is to be changed
     * @see #getCellValue
     * @see #isCellEditable
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        switch (columnIndex) {
            // Only the checkbox column is writable, matching isCellEditable. A null value fails on
            // unboxing.
            case 0 -> getElement(rowIndex).setSelected((Boolean) aValue);
            default -> throw new IllegalStateException("Value at column " + columnIndex + " can't be set");
        }
    }

    /**
     * Returns true if the cell at <code>rowIndex</code> and
     * <code>columnIndex</code>
     * is editable.  Otherwise, <code>setValueAt</code> on the cell will not
     * change the value of that cell.
     *
     * @param rowIndex    the row whose value to be queried
     * @param columnIndex the column whose value to be queried
     * @return true if the cell is editable
     * @see #setValueAt
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 0;
    }

}
