package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.EditableEditor;
import de.lanteno.swing.EditorListener;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.jdesktop.swingx.autocomplete.AutoCompleteDocument;

/**
 * Editor for editable boxes. It keeps the popup list and the combo box selection in step with the
 * typed text and notifies EditorListeners when editing ends.
 */
final class DarkComboBoxUI$DarkComboBoxEditor extends BasicComboBoxEditor implements EditableEditor,
		DocumentListener, javax.swing.plaf.UIResource {

	DarkComboBoxUI$DarkComboBoxEditor(DarkComboBoxUI ui) {
		// the owner is needed by createEditorComponent(), which the super constructor calls
		this.owner = ui;

		super();
	}

	final DarkComboBoxUI owner;

	protected transient EventListenerList listenerList = new EventListenerList();
	protected transient ChangeEvent changeEvent = null;
	transient boolean updatingSelection;

	@Override
	protected JTextField createEditorComponent() {
		final DarkComboBoxUI$DarkCustomComboTextField textField = new DarkComboBoxUI$DarkCustomComboTextField(owner, this);

		textField.addFocusListener(this);
		textField.getDocument().addDocumentListener(this);
		textField.setColumns(20);

		return textField;
	}

	/**
	 * Editor focus changes only repaint the arrow button.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		if (owner.arrowButton != null) {
			owner.arrowButton.repaint();
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (owner.arrowButton != null) {
			owner.arrowButton.repaint();
		}
	}

	@Override
	public void changedUpdate(DocumentEvent documentEvent) {
		syncSelectionWithText();
	}

	@Override
	public void insertUpdate(DocumentEvent documentEvent) {
		syncSelectionWithText();
	}

	@Override
	public void removeUpdate(DocumentEvent documentEvent) {
		syncSelectionWithText();
	}

	/**
	 * Runs on every document change. While the popup is open, it selects the first item whose
	 * toString equals the text exactly, or clears the list selection if none matches.
	 */
	private void syncSelectionWithText() {
		final String text = editor.getText();

		if (owner.popup.isVisible()) {
			ListModel model = owner.listBox.getModel();
			int cnt = model.getSize();

			for (int i = 0; i < cnt; i++) {
				final Object elementAt = model.getElementAt(i);
				if (elementAt != null) {
					final String objStr = elementAt.toString();
					if (objStr != null && objStr.equals(text)) {
						// An exact match returns early, so the combo box selection is not set from
						// the text in that case.
						owner.popup.getList().setSelectedIndex(i);
						return;
					}
				}
			}

			owner.popup.getList().clearSelection();
		}

		// The text becomes the selected item, except for auto-complete documents or text set
		// through setText. updatingSelection blocks re-entry from the events that setSelectedItem
		// fires.
		if (!(((DarkComboBoxUI$DarkCustomComboTextField) editor).getDocument() instanceof AutoCompleteDocument) &&
				!((DarkComboBoxUI$DarkCustomComboTextField) editor).settingText && !updatingSelection) {

			updatingSelection = true;
			owner.comboBox.setSelectedItem(text);
			updatingSelection = false;
		}
	}

	@Override
	public void addEditingListener(EditorListener listener) {
		listenerList.add(EditorListener.class, listener);
	}

	@Override
	public void removeEditingListener(EditorListener listener) {
		listenerList.remove(EditorListener.class, listener);
	}

	@Override
	public EditorListener[] getEditingListeners() {
		return listenerList.getListeners(EditorListener.class);
	}

	/**
	 * Invoked when editing is finished. Unless the text is being set programmatically, an editable combo box
	 * receives a "comboBoxEdited" action, then the editing listeners are notified.
	 */
	@Override
	public void commitEdit() {
		// Skipped while text is set programmatically or the selection is being synced from the
		// text.
		if (!updatingSelection && !((DarkComboBoxUI$DarkCustomComboTextField) editor).settingText) {
			if (owner.comboBox.isEditable()) {
				owner.comboBox.actionPerformed(new ActionEvent(owner.comboBox, 0,
						"comboBoxEdited"));
			}
			fireEditingStopped();
		}
	}

	protected void fireEditingStopped() {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == EditorListener.class) {
				// Lazily create the event:
				if (changeEvent == null)
					changeEvent = new ChangeEvent(this);
				((EditorListener) listeners[i + 1]).editingStopped(changeEvent);
			}
		}
	}


}
