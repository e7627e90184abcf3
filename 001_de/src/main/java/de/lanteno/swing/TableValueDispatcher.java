/*
 * Opens a table cell's in-place editor for a value once the delayed dispatcher fires.
 * dispatchValue finds the value's model row with the same element lookup that TableClickHandler
 * uses. If the cell in the configured model column is editable, it cancels any running edit and
 * focuses the table. It then starts editing at the converted view coordinates and customizes and
 * focuses the editor component.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

public class TableValueDispatcher<T> extends DelayedValueDispatcher<T> {

    /**
     * Model index of the edited column; it is converted to a view index before editCellAt.
     */
    private final int column;
    private final JXTable table;
    private final TableModel model;
    private final Consumer<Component> componentCustomizer;

    public TableValueDispatcher(JXTable table, TableModel model, Consumer<Component> componentCustomizer, int column) {
        this.table = table;
        this.model = model;
        this.componentCustomizer = componentCustomizer;
        this.column = column;
    }

    @Override
    public void dispatchValue(T value) {
        int row = indexOf(value);

        // A value that is not in the model, or a cell that is not editable, is dropped without any
        // change to the table.
        if (row >= 0 && model.isCellEditable(row, column)) {
            // Force cell editing to stop by canceling it...
            if (table.isEditing()) {
                // Cancelling rather than stopping discards the previous cell's unsaved input.
                table.getCellEditor().cancelCellEditing();
            }

            if (!table.hasFocus()) {
                table.requestFocus();
            }

            // Start editing the focused row and column.
            table.editCellAt(
                    table.convertRowIndexToView(row),
                    table.convertColumnIndexToView(column));

            // Automatically focus editor components since some components may lose
            // the focus when rendered inside other components.
            Component editor = table.getEditorComponent();

            // editCellAt can leave no editor component, so customizing and focusing are skipped
            // then.
            if (editor != null) {
                if (componentCustomizer != null) {
                    componentCustomizer.accept(editor);
                }

                editor.requestFocus();
            }
        }
    }

    /**
     * Returns the first model row whose element equals o, with null matching null, or -1. It uses
     * the element lookup that TableClickHandler uses, so a value stored by a click is found again.
     */
    private int indexOf(T o) {
        for (int i = 0; i < model.getRowCount(); i++) {
            final Object value;

            if (model instanceof ObservableTableModel) {
                value = ((ObservableTableModel)model).getElement(i);
            } else {
                value = model.getValueAt(i, 0);
            }

            if (o == null ? value == null : o.equals(value)) {
                return i;
            }
        }

        return -1;
    }
}
