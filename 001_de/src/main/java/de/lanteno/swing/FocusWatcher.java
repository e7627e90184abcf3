/*
 * Watches keyboard focus while an EditableList edit is open, and ends the edit once focus moves
 * elsewhere in the list's own window. It registers with the current KeyboardFocusManager on
 * construction. Each permanent focus owner change walks from the new owner up through its parents,
 * treating a popup menu as part of whatever invoked it. If the walk reaches the list, the edit
 * continues. If the first window it reaches is the list's window, the edit is committed, or
 * canceled when the editor refuses to stop.
 */
package de.lanteno.swing;

import java.applet.Applet;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

class FocusWatcher implements PropertyChangeListener {

	/**
	 * Kept so that unregister removes the listeners from the same manager they were added to.
	 */
	KeyboardFocusManager focusManager;
	
	final EditableList list;
	
	public FocusWatcher(EditableList list) {
		this.list = list;
		register();
	}

	private void register() {
		focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.addPropertyChangeListener("permanentFocusOwner", this);
		focusManager.addPropertyChangeListener("managingFocus", this);
	}

	public void unregister() {
		focusManager.removePropertyChangeListener("permanentFocusOwner", this);
		focusManager.removePropertyChangeListener("managingFocus", this);
		focusManager = null;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt == null) {
			return;
		}
		if ("permanentFocusOwner".equals(evt.getPropertyName())) {
			checkFocus();
		} else if ("managingFocus".equals(evt.getPropertyName())) {
		}
	}

	private void checkFocus() {
		if (!list.isEditing()) {
			return;
		}

		Component c = focusManager.getPermanentFocusOwner();
		Window editorRoot = null;
		while (c != null) {

			if (c instanceof JPopupMenu) {
				c = ((JPopupMenu) c).getInvoker();
			} else if (c == list) {
				// focus remains inside the list
				return;
			} else if (c instanceof JPopupMenu) {
			} else if ((c instanceof Window) || (c instanceof Applet && c.getParent() == null)) {
				editorRoot = SwingUtilities.getWindowAncestor(list);
				break;
			} else {
				c = c.getParent();
			}
		}

		if (c == null) {
			// the focus owner is not inside a window or applet
			return;
		}

		// Focus that moved into a different window, or into a top-level applet, leaves the edit
		// open.
		if (c == editorRoot) {
			if (!list.getEditor().stopCellEditing()) {
				list.getEditor().cancelCellEditing();
			}
		}
	}

}
