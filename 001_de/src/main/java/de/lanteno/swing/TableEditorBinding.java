package de.lanteno.swing;

import de.lanteno.swing2.Sequence;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class TableEditorBinding<T> extends AbstractEditorBinding<T> {

    private final JXTable table;
    private final int column;
    private final TableCellEditor cellEditor;

    /**
     * Handles click events on the associated table component.
     */
    private final TableClickHandler<T> clickHandler;

    public TableEditorBinding(JXTable table, TableModel model, Supplier<Sequence<T>> editValue, Function<Component, Component> editComponentSelector, Consumer<Component> componentCustomizer, TableCellEditor cellEditor, int column) {
        // The column is a model index and must match the one given to the dispatcher.
        super(new TableValueDispatcher<>(table, model, componentCustomizer, column), editValue);
        this.table = table;
        this.column = column;

        this.clickHandler = new TableClickHandler<T>(dispatcher, table, model, editComponentSelector, editAction);

        if (cellEditor == null) {
            this.cellEditor = EditorBinding.createTextFieldEditor();
        } else {
            this.cellEditor = cellEditor;
        }
    }

    @Override
    public void install() {
        // Register to all selection changes.
        table.getSelectionModel().addListSelectionListener(clickHandler);
        // Add a mouse listener to the table that will trigger the edit handler
        // action.
        table.addMouseListener(clickHandler);

        // Install the cell editor on the edited column.
        {
            // The model column is converted to a view index to find the column; the cast requires
            // a TableColumnExt.
            TableColumnExt col = (TableColumnExt) table.getColumn(table.convertColumnIndexToView(column));

            col.setCellEditor(cellEditor);
            // Marks the column editable on the table side, in addition to the model's own
            // editability.
            col.setEditable(true);
        }
        // Register the edit action by the newly defined key.
        table.getActionMap().put("startEditing", editAction);
        // Add a key-to-action mapping for the Enter key when pressed on this
        // table.
        final InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "startEditing");
    }

    @Override
    public void uninstall() {
        {
            TableColumnExt col = (TableColumnExt) table.getColumn(table.convertColumnIndexToView(column));

            // The cell editor stays on the column; only editing through the column is switched
            // off.
            col.setEditable(false);
        }
        // Removing the entry brings back the look and feel's own Enter binding from the parent
        // map.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        table.getActionMap().remove("startEditing");
        // Remove the selection listener to handle all selection changes.
        table.getSelectionModel().removeListSelectionListener(clickHandler);
        // Remove the mouse listener from the table that was responsible to
        // trigger the edit handler if needed.
        table.removeMouseListener(clickHandler);
    }

    @Override
    public void stopEditing() {
        cellEditor.stopCellEditing();
    }

    @Override
    public void cancelEditing() {
        cellEditor.cancelCellEditing();
    }
}
