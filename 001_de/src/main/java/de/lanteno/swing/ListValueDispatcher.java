/*
 * Opens the list's in-place editor for a given value once the delayed dispatcher fires.
 * dispatchValue finds the value's model index by equality and cancels any running edit. It focuses
 * the list, starts editing the matching view row, and then customizes and focuses the new editor
 * component.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.util.function.Consumer;
import java.util.function.Function;

public class ListValueDispatcher<T> extends DelayedValueDispatcher<T> {

    private final EditableList list;
    private final EditableListModel<T> model;
    private final Consumer<Component> componentCustomizer;

    public ListValueDispatcher(EditableList list, EditableListModel<T> listModel, Function<Component, Component> editComponentSelector, Consumer<Component> componentCustomizer) {
        this.list = list;
        this.model = listModel;
        this.componentCustomizer = componentCustomizer;
    }

    @Override
    public void dispatchValue(T value) {
        int row = indexOf(value);

        // Force cell editing to stop by canceling it...
        if (list.isEditing()) {
            // Cancelling discards whatever the previous editor held, so a new edit never commits
            // it.
            list.getEditor().cancelCellEditing();
        }

        if (!list.hasFocus()) {
            list.requestFocus();
        }

        // Start editing the focused row.
        list.editCellAt(list.convertIndexToView(row));

        // Automatically focus editor components since some components may lose
        // the focus when rendered inside other components.
        Component editor = list.getEditorComponent();

        // editCellAt may not create an editor, for example when the row is not editable, so the
        // component can be null.
        if (editor != null) {
            if (componentCustomizer != null) {
                componentCustomizer.accept(editor);
            }

            editor.requestFocus();
        }
    }

    /**
     * Linear scan that returns the first model index whose element equals o, with null matching a
     * null element, or -1 when none matches.
     */
    private int indexOf(T o) {
        for (int i = 0; i < model.getSize(); i++) {
            if (o == null ? model.getElementAt(i) == null : o.equals(model.getElementAt(i))) {
                return i;
            }
        }

        return -1;
    }
}
