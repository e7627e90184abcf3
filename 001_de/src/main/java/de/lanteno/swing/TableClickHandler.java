/*
 * Starts in-place editing on a table when a single left click lands on the edit component of the
 * already-selected cell. The base class filters the click. startEditAt checks that the clicked
 * view cell is the selected one and that the model reports it editable. It hit-tests against the
 * prepared renderer, then stores the row's element in the dispatcher and starts the delayed
 * dispatch.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

public class TableClickHandler<T> extends AbstractEditOnClickHandler<T> {

    private final DelayedValueDispatcher<T> dispatcher;
    private final JXTable table;
    private final TableModel model;

    TableClickHandler(DelayedValueDispatcher<T> dispatcher, JXTable table, TableModel model, Function<Component, Component> editComponentSelector, Action editAction) {
        super(dispatcher, table, editComponentSelector, editAction);
        this.dispatcher = dispatcher;
        this.table = table;
        this.model = model;
    }

    @Override
    protected int getSelectedCount() {
        return table.getSelectedRowCount();
    }

    @Override
    protected boolean isEditing() {
        return table.isEditing();
    }

    /**
     * {@inheritDoc}
     * 
     * Schedules editing of the clicked cell if it is the selected, editable
     * one and the click hit its edit component.
     */
    @Override
    protected void startEditAt(MouseEvent evt) {
        int selRow = table.getSelectedRow();
        int selColumn = table.getSelectedColumn();
        Point mouse = evt.getPoint();
        int row = table.rowAtPoint(mouse);
        int column = table.columnAtPoint(mouse);

        // Both the row and the column must match the selection, so clicking another column of the
        // selected row does not edit.
        if (row >= 0 && column >= 0 && selRow == row && selColumn == column) {
            // The model indices are used for the editability check and the element lookup; the hit
            // test below keeps the view indices.
            row = table.convertRowIndexToModel(row);
            column = table.convertColumnIndexToModel(column);

            if (model.isCellEditable(row, column)) {
                {
                    if (isPointInCell(mouse,
                            table.getCellRect(selRow, selColumn, false),
                            table.prepareRenderer(selRow, selColumn))) {

                        // ObservableTableModel rows yield their element object; any other model
                        // yields the value in model column 0 of the row.
                        if (model instanceof ObservableTableModel) {
                            T element = (T) ((ObservableTableModel) model).getElement(row);

                            dispatcher.setValue(element);
                        } else {
                            T element = (T) model.getValueAt(row, 0);

                            dispatcher.setValue(element);
                        }

                        // Start the delayed dispatch of the element to be edited.
                        dispatcher.flush();
                    }
                }
            }
        }
    }
}
