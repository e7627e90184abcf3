/*
 * A list whose rows can be edited in place. editCellAt lays a ListCellEditor's component over the
 * cell, and the list listens to that editor, its model and its row sorter. When the editor stops,
 * the value is written back through EditableListModel.setValueAt and removeEditor takes the
 * component down; when the editor cancels, only removeEditor runs. Model and sort changes carry
 * the editing row along through its model index, or cancel the edit once that row is gone.
 * editCellAt sets the shared state (editor, its component, the editing row and the FocusWatcher)
 * and removeEditor clears it.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

import org.jdesktop.swingx.JXList;

public class EditableList<E> extends JXList implements CellEditorListener,
		ListDataListener, RowSorterListener {

	private boolean keepEditing;
	private ListCellEditor editor;
	private FocusWatcher focusWatcher;
	private Component editorComponent;
	/**
	 * View row of the cell being edited. getItem sets it, and removeEditor resets it to -1 through
	 * getItem(-1).
	 */
	private int editingRow;
	private ListCellEditor defaultEditor;

	public EditableList() {
		super();
		initialize();
	}

	public EditableList(ListModel<E> dataModel) {
		super(dataModel);
		// Registers this list as the model's ListDataListener. setModel first detaches from the
		// current model, so calling it again with the same model does not add a second
		// subscription.
		setModel(dataModel);
		initialize();
	}

	private void initialize() {
		// Handle Escape Key events
		getActionMap().put("cancel", createCancelAction());

		// Register Escape map
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");

		final ListSelectionModel selectionModel = getSelectionModel();

		// Any selection change tries to commit the running edit first, so the editor does not stay
		// over a row after the selection moves.
		selectionModel.addListSelectionListener(e -> {
			if (isEditing()) {
				getEditor().stopCellEditing();
			}
		});
	}

	@Override
	public void setRowSorter(RowSorter<? extends ListModel> sorter) {
		// Moves the listener from the old sorter to the new one, so sort events keep reaching
		// sorterChanged.
		RowSorter previousRowSorter = getRowSorter();
		if (previousRowSorter != null) {
			previousRowSorter.removeRowSorterListener(this);
		}
		super.setRowSorter(sorter);
		if (sorter != null) {
			sorter.addRowSorterListener(this);
		}
	}

	@Override
	public void setModel(@SuppressWarnings("rawtypes") ListModel model) {
		ListModel previousModel = getModel();
		if (previousModel != null) {
			previousModel.removeListDataListener(this);
		}
		super.setModel(model);
		if (model != null) {
			model.addListDataListener(this);
		}
	}

	public int getSelectedCount() {
		final ListSelectionModel selectionModel = getSelectionModel();

		final int minSelectionIndex = selectionModel.getMinSelectionIndex();
		final int maxSelectionIndex = selectionModel.getMaxSelectionIndex();
		int count = 0;
		// Scans every index between the selection's ends. For example, the selection {2, 3, 5}
		// checks 2..5 and counts 3.
		for (int i = minSelectionIndex; i <= maxSelectionIndex; ++i) {
			if (selectionModel.isSelectedIndex(i)) {
				count++;
			}
		}
		return count;
	}

	public void setKeepEditing(boolean keep) {
		keepEditing = keep;
	}

	public boolean getKeepEditing() {
		return keepEditing;
	}

	public boolean editCellAt(int row) {
		return editCellAt(row, (EventObject) null);
	}

	public boolean editCellAt(int row, EventObject e) {
		// An edit already in progress must commit first; if its editor refuses to stop, the new
		// edit is not started.
		if ((editor != null) && !editor.stopCellEditing()) {
			return false;
		}

		// row is a view index, so it is checked against the sorter's view row count when a sorter
		// is set.
		if ((row < 0) || (row >= getRowCount())) {
			return false;
		}

		if (!isRowEditable(row)) {
			return false;
		}

		// The watcher is reused across edits until removeEditor drops it; constructing it
		// registers it with the keyboard focus manager.
		if (focusWatcher == null) {
			focusWatcher = new FocusWatcher(this);
		}

		// passesFilter picks the editor for the row. A null editor, or one that rejects the
		// triggering event (null when called from editCellAt(int)), aborts the edit.
		ListCellEditor eigentlicherEditor = passesFilter(row);
		if ((eigentlicherEditor == null) || !eigentlicherEditor.isCellEditable(e)) {
			return false;
		}

		editorComponent = prepareEditor(eigentlicherEditor, row);
		if (editorComponent == null) {
			// Undoes the focus-watcher setup before reporting failure.
			removeEditor();
			return false;
		}

		// The editor component becomes a child of the list, sized to the cell, so it paints over
		// the rendered cell.
		Rectangle bounds = getCellBounds(row, row);
		editorComponent.setBounds(bounds);
		add(editorComponent);
		editorComponent.validate();
		editorComponent.repaint();

		// Setting the editor is what makes isEditing true. getItem records the view row that
		// editingStopped and removeEditor later read.
		setEditor(eigentlicherEditor);
		getItem(row);

		// Subscribing makes the editor's stop and cancel events arrive at editingStopped and
		// editingCanceled.
		eigentlicherEditor.addCellEditorListener(this);

		return true;
	}

	public int getRowCount() {
		RowSorter sorter = getRowSorter();
		return sorter != null ? sorter.getViewRowCount() : getModel().getSize();
	}

	private boolean isRowEditable(int row) {
		// Models other than EditableListModel are treated as read-only. The view row is converted
		// to a model index before the model is asked.
		if (!(getModel() instanceof EditableListModel)) {
			return false;
		}

		return ((EditableListModel) getModel()).isCellEditable(convertIndexToModel(row));
	}

	public ListCellEditor getEditor() {
		return editor;
	}

	public void cancelEditing() {
		if (isEditing()) {
			getEditor().cancelCellEditing();
		}
	}

	public ListCellEditor passesFilter(int row) {
		// Returns the default editor for every row; until setDefaultEditor is called this is null,
		// and editCellAt then returns false.
		return defaultEditor;
	}

	public Component prepareEditor(ListCellEditor editor, int row) {
		int index = convertIndexToModel(row);
		boolean selected = this.isSelectedIndex(index);
		// The editor receives the model element but the view row as its index argument.
		Component comp = editor.getEditorComponent(this, getModel().getElementAt(index), selected, row);
		if (comp instanceof JComponent) {
			JComponent jComp = (JComponent) comp;

			// Focus traversal from the editor leads back to the list, unless the component already
			// names a next component.
			if (jComp.getNextFocusableComponent() == null) {
				jComp.setNextFocusableComponent(this);
			}
		}

		return comp;
	}

	public void removeEditor() {
		// Detaches the watcher from permanentFocusOwner events and drops it, so the next
		// editCellAt creates a new one.
		if (focusWatcher != null) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.removePropertyChangeListener("permanentFocusOwner", focusWatcher);
			focusWatcher = null;
		}

		ListCellEditor editor = getEditor();

		if (editor != null) {
			editor.removeCellEditorListener(this);
			if (editorComponent != null) {

				Component focusOwner = KeyboardFocusManager
						.getCurrentKeyboardFocusManager().getFocusOwner();
				// If focus sat inside the list, usually in the editor component, the list takes it
				// back after the component is removed.
				boolean includesFocus = (focusOwner != null)
						&& SwingUtilities.isDescendingFrom(focusOwner, this);
				remove(editorComponent);
				if (includesFocus) {
					requestFocusInWindow();
				}
			}

			// The bounds are read before getItem(-1) resets the editing row, so the repaint still
			// covers the edited cell.
			Rectangle cellRect = getCellBounds(editingRow, editingRow);

			setEditor(null);
			getItem(-1);

			editorComponent = null;

			if (cellRect != null) {
				repaint(cellRect);
			}
		}
	}

	public void setEditor(ListCellEditor editor) {
		this.editor = editor;
	}

	public void getItem(int row) {
		this.editingRow = row;
	}

	public Component getEditorComponent() {
		return editorComponent;
	}

	public int getEditingRow() {
		return editingRow;
	}

	public boolean isEditing() {
		return (editor != null);
	}

	public void editingStopped(ChangeEvent e) {
		ListCellEditor editor = getEditor();


		if (editor != null) {
			// The value is written back only with an EditableListModel and an editing row below
			// the model size; otherwise the edit ends without storing.
			if (getModel() instanceof EditableListModel && getModel().getSize() > editingRow) {
				// Index and value are captured before removeEditor resets editingRow to -1; the
				// value is then stored at that model index.
				int index = convertIndexToModel(editingRow);
				Object value = editor.getCellEditorValue();
				removeEditor();
				((EditableListModel) getModel()).setValueAt(value, index);
			}
			removeEditor();
		}
	}

	public void editingCanceled(ChangeEvent e) {
		// A canceled edit only removes the editor and leaves the model untouched.
		removeEditor();
	}

	public void setDefaultEditor(ListCellEditor defaultEditor) {
		this.defaultEditor = defaultEditor;
	}

	public void removeNotify() {
		// Leaving the component hierarchy drops the focus watcher's registration, so focus changes
		// no longer call into this list.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removePropertyChangeListener("permanentFocusOwner", focusWatcher);
		focusWatcher = null;
		super.removeNotify();
	}

	private Action createCancelAction() {
		return new CancelEditingAction(this);
	}

	private void updateEditingRow(int row) {
		// -1 means the edited row no longer exists, so the edit is canceled. If the editor's
		// cancel did not end the edit through editingCanceled, the editor is removed directly.
		if (row == -1) {
			ListCellEditor editor = getEditor();
			if (editor != null) {
				editor.cancelCellEditing();
				if (getEditor() != null) {
					removeEditor(); // forcefully
					repaint();
				}
			}
		} else {
			editingRow = row;
			repaint();
		}
	}

	public void sorterChanged(RowSorterEvent e) {
		// Only completed sorts move the editing row; other sorter events are ignored.
		if (e.getType() == RowSorterEvent.Type.SORTED) {
			handleModelChange(e, null);
		}
	}

	private void handleModelChange(RowSorterEvent sortEvent, ListDataEvent listEvent) {

		int newRow = -1;
		ChangeInfo info = null;

		if (listEvent != null) {
			info = new ChangeInfo(this, listEvent);
		}

		// An open-ended data change leaves newRow at -1, which cancels the edit. convertRow yields
		// a model index: for a sort event it uses the sorter's previous mapping, for a data event
		// the current one.
		if ((info == null || !info.openEnded) && editingRow != -1) {
			newRow = convertRow(sortEvent, editingRow);
		}

		// update the editing indices if editing
		// Note that we don't do this if the change is open-ended
		// as it should result in cancellation of editing in that case
		if (editingRow != -1) {
			// convertRowAfterChange shifts that model index past the changed interval and maps it
			// back to a view row, or gives -1.
			newRow = (newRow == -1) ? -1
					: convertRowAfterChange(newRow, info);
			updateEditingRow(newRow);
		}

		// sorter events and added or removed intervals need a new layout
		if (listEvent == null || info.changeType != ListDataEvent.CONTENTS_CHANGED) {
			revalidate();
			repaint();
		}
	}

	private int convertRow(RowSorterEvent e, int row) {
		if (e != null) {
			// With a previous row count of 0 the sorter had no earlier mapping, so the row is
			// taken as it is.
			return (e.getPreviousRowCount() == 0) ? row
					: e.convertPreviousRowIndexToModel(row);
		} else {
			if (row < 0 || row >= getRowCount()) {
				return -1;
			} else {
				return convertIndexToModel(row);
			}
		}
	}

	private int convertRowAfterChange(int row, ChangeInfo info) {
		if (row < 0) {
			return -1;
		}
		// For a sort event, or a row before the changed interval, the index keeps its value and is
		// only mapped to the view, or gives -1 if it is past the model size.
		if ((info == null) || (row < info.startIndex)) {

			if (row >= getModel().getSize()) {
				return -1;
			} else {
				return convertIndexToView(row);
			}
		}
		// Example: two rows are inserted at 3..4 and the model now has 10 rows. Editing model row
		// 5 moves to 7, which is then mapped to its view row; a result at or past the size gives
		// -1.
		if (info.changeType == ListDataEvent.INTERVAL_ADDED) {
			// Adjust the row if there were inserts before it
			if (row + info.length >= info.modelSize) {
				return -1;
			} else {
				return convertIndexToView(row + info.length);
			}
		}
		// Example: rows 3..4 are removed. An editing row of 3 or 4 was deleted and gives -1, while
		// row 6 becomes 4.
		if (info.changeType == ListDataEvent.INTERVAL_REMOVED) {
			// Adjust the row if there were deletes before it
			if (row <= info.endIndex) {
				return -1;
			} else if ((row - info.length) >= info.modelSize) {
				return -1;
			} else {
				return convertIndexToView(row - info.length);
			}
		} else {
			// A contents change inside the interval keeps the row index, as long as it is still
			// within the model.
			if (row >= getModel().getSize()) {
				return -1;
			} else {
				return (convertIndexToView(row));
			}
		}
	}

	@Override
	public void intervalAdded(ListDataEvent e) {
		handleDataChange(e);
	}

	@Override
	public void intervalRemoved(ListDataEvent e) {
		handleDataChange(e);
	}

	@Override
	public void contentsChanged(ListDataEvent e) {
		handleDataChange(e);
	}

	/**
	 * All three ListDataListener callbacks end here, so overriding this method changes how every
	 * data change is handled.
	 */
	protected void handleDataChange(ListDataEvent e) {
		handleModelChange(null, e);
	}

}
