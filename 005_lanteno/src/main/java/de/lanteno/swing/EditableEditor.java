package de.lanteno.swing;

/**
 * An editor that tells its listeners when editing has stopped.
 */
public interface EditableEditor {

    void addEditingListener(CellEditingListener listener);

    void removeEditingListener(CellEditingListener listener);

    CellEditingListener[] getEditingListeners();
}
