/*
 * A two-way binding between the single selected row of a JXTable and a JavaFX property holding
 * that row's element. Rows are converted between view and model indices, so a sorted view still
 * maps to the right element. Elements come from an ObservableTableModel when the model is one, and
 * from column 0 otherwise. On bind the property value selects its row; then each listener copies
 * changes to the other side, checking first so writes do not echo.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

public class TableSelectionBinding<T> extends ComponentBinding implements //
        ChangeListener<T>, ListSelectionListener {

    private final JXTable table;
    private final Property<T> property;

    protected TableSelectionBinding(JXTable table,
            Property<T> property) {

        super(table);

        this.table = table;
        this.property = property;

        // Only one selected row can map to the property's single value.
        if (table.getSelectionModel()
                .getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
            throw new IllegalArgumentException(
                    "Supports lists with single selection only");
        }

        init();
    }

    @Override
    public void onBind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Binding table component {0} to observable property {1}",
                    table.getName(), property.toString()));
        }

        Object selectedValue = getSelectedValue();

        // A null property, or one that already matches the selected row, keeps the table selection
        // as it is.
        if (property.getValue() != null
                && !property.getValue().equals(selectedValue)) {
            int modelIndex = rowIndexOf(property.getValue());
            // An element not in the model leaves the selection untouched here, whereas changed
            // clears it.
            if (modelIndex >= 0) {
                // The selection model works on view rows; for example, with five rows sorted in
                // reverse, model row 0 is view row 4.
                int index = table.convertRowIndexToView(modelIndex);
                table.getSelectionModel()
                        .setSelectionInterval(index, index);
            }
        }

        property.addListener(this);
        table.getSelectionModel().addListSelectionListener(this);
    }

    @Override
    public void onUnbind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Unbinding table component {0} from observable property {1}",
                    table.getName(), property.toString()));
        }

        property.removeListener(this);
        table.getSelectionModel().removeListSelectionListener(this);
    }

    @Override
    public void changed(
            ObservableValue<? extends T> observable,
            T oldValue,
            T newValue) {

        // Compares by reference with the selected element; the row lookup below re-reads the
        // property instead of using newValue.
        if (getSelectedValue() != newValue) {
            int modelIndex = rowIndexOf(property.getValue());
            if (modelIndex < 0) {
                // No row matches a null or absent element, so the selection is cleared; for an
                // absent element the resulting valueChanged then writes null into the property.
                table.clearSelection();
            } else {
                int index = table.convertRowIndexToView(modelIndex);
                table.getSelectionModel()
                        .setSelectionInterval(index, index);
            }
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {

        // Both clearing and moving the selection end up here; with no selected row the value is
        // null.
        Object selectedValue = getSelectedValue();

        if (property.getValue() != selectedValue) {
            // Unchecked cast; the element read from the model is taken as a T.
            property.setValue((T) selectedValue);
        }
    }

    private Object getSelectedValue() {

        // View index of the selected row, or -1 when none is selected.
        int selected = table.getSelectedRow();

        if (selected < 0) {
            return null;
        }

        // Converted to a model index, so the element is read from the underlying model rather than
        // from the sorted view.
        int index = table.convertRowIndexToModel(selected);
        TableModel model = table.getModel();

        if (model instanceof ObservableTableModel) {
            return ((ObservableTableModel) model).getElement(index);
        } else {
            // For plain models the value in column 0 stands for the row's element.
            return model.getValueAt(index, 0);
        }
    }

    /**
     * Inverse of getSelectedValue: returns a model index, or -1 for null or an absent element; the
     * fallback scans column 0 and returns the first row whose value is equal.
     */
    private int rowIndexOf(Object element) {

        if (element == null) {
            return -1;
        }

        TableModel model = table.getModel();

        if (model instanceof ObservableTableModel) {
            return ((ObservableTableModel) model).indexOfElement(element);
        } else {
            for (int row = 0; row < model.getRowCount(); row++) {
                if (element.equals(model.getValueAt(row, 0))) {
                    return row;
                }
            }
        }

        return -1;
    }
}
