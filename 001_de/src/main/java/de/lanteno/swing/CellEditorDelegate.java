package de.lanteno.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.EventObject;

/**
 * Holds the cell value and turns action and item events from the editing component into an end of
 * editing on the TextAreaCellEditor.
 */
public class CellEditorDelegate implements ActionListener, ItemListener, Serializable {
    /**
     * The value of this cell.
     */
    protected Object value;

    final TextAreaCellEditor editor;

    protected CellEditorDelegate(TextAreaCellEditor editor) {
        this.editor = editor;
    }

    /**
     * Returns the value of this cell.
     *
     * @return the value of this cell
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets the value of this cell.
     *
     * @param value the new value of this cell
     */
    public void setValue(Object value) {
        this.value = value;
    }

    //
    // Modifying
    //

    /**
     * Returns true if <code>anEvent</code> is <b>not</b> a
     * <code>MouseEvent</code>.  Otherwise, it returns true
     * if the necessary number of clicks have occurred, and
     * returns false otherwise.
     *
     * @param anEvent the event
     * @return true  if cell is ready for editing, false otherwise
     * @see #shouldSelectCell
     */
    public boolean isCellEditable(EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {
            // For example, with clickCountToStart 2 a single click does not start editing, but a
            // double click does.
            return ((MouseEvent) anEvent).getClickCount() >= editor.clickCountToStart;
        }
        return true;
    }

    /**
     * Returns true to indicate that the editing cell may be selected.
     *
     * @param anEvent the event
     * @return true
     * @see #isCellEditable
     */
    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    /**
     * Returns true to indicate that editing has begun.
     *
     * @param anEvent the event
     */
    public boolean startCellEditing(EventObject anEvent) {
        return true;
    }

    /**
     * Stops editing and
     * returns true to indicate that editing has stopped.
     * This method calls <code>fireEditingStopped</code>.
     *
     * @return true
     */
    public boolean stopCellEditing() {
        // Always reports success, because no validation runs before editing stops.
        editor.fireEditingStopped();
        return true;
    }

    /**
     * Cancels editing.  This method calls <code>fireEditingCanceled</code>.
     */
    public void cancelCellEditing() {
        editor.fireEditingCanceled();
    }

    /**
     * When an action is performed, editing is ended.
     *
     * @param e the action event
     * @see #stopCellEditing
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Goes through the editor's stopCellEditing rather than this delegate's, so the editor's
        // own handling applies.
        editor.stopCellEditing();
    }

    /**
     * When an item's state changes, editing is ended.
     *
     * @param e the item event
     * @see #stopCellEditing
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // An item state change ends editing in the same way as an action.
        editor.stopCellEditing();
    }
}
