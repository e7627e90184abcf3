/*
 * Starts in-place editing on a list when a single left click lands on the edit component of the
 * already-selected element. The base class filters the click. startEditAt confirms that the
 * clicked view index is the selected one and that the model says the element is editable. It
 * hit-tests against the element's renderer and then stores the element in the dispatcher and
 * starts its delayed dispatch. Selection changes update the action state at once during a press,
 * or later on the event queue otherwise.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class ListClickHandler<T> extends AbstractEditOnClickHandler<T> {

    private final DelayedValueDispatcher<T> dispatcher;
    private final EditableList list;
    private final EditableListModel<T> model;

    ListClickHandler(DelayedValueDispatcher<T> dispatcher, EditableList list, EditableListModel<T> model, Function<Component, Component> editComponentSelector, Action editAction) {
        super(dispatcher, list, editComponentSelector, editAction);
        this.dispatcher = dispatcher;
        this.list = list;
        this.model = model;
    }

    @Override
    protected int getSelectedCount() {
        return list.getSelectedCount();
    }

    @Override
    protected boolean isEditing() {
        return list.isEditing();
    }

    /**
     * {@inheritDoc}
     * 
     * Schedules editing of the clicked element if it is the selected one and
     * the click hit its edit component.
     */
    @Override
    protected void startEditAt(MouseEvent evt) {
        Point mouse = evt.getPoint();
        int selectedRow = list.getSelectedIndex();
        // locationToIndex may return a nearby index for points outside any cell, or -1; the hit
        // test below rejects points outside the edit component.
        int row = list.locationToIndex(mouse);

        // Only a click on the row that was already selected qualifies; view indices are compared
        // before converting to the model.
        if (row >= 0 && selectedRow == row) {
            row = list.convertIndexToModel(row);

            if (model.isCellEditable(row)) {
                final Object element = model.getElementAt(row);

                // The cell bounds and the renderer use the view index, while the element comes
                // from the model index.
                if (isPointInCell(mouse,
                        list.getCellBounds(selectedRow, selectedRow), list.getCellRenderer()
                                .getListCellRendererComponent(list, element, selectedRow, true, true))) {

                    dispatcher.setValue((T) element);
                    // Start the delayed dispatch of the element to be edited.
                    dispatcher.flush();
                }
            }
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        if (evt.getValueIsAdjusting()) {
            return;
        }

        // During a press, the update must run now so that the press flag is still set when it is
        // read. Otherwise the update is queued on the event dispatch thread.
        if (pressed) {
            updateActionState();
        } else {
            SwingUtilities.invokeLater(this::updateActionState);
        }
    }
}
