/*
 * Forwards a key-bound action to the action stored under the same key in the panel's current view.
 * It does nothing when there is no view, no action map, or no action under that key.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;

import de.lanteno.mediatool.filter.ItemDetailPanel;

class ActionForwarder extends AbstractAction {
	final Object key;
	final ItemDetailPanel panel;

	ActionForwarder(ItemDetailPanel detailPanel, Object bindingForKey) {
		panel = detailPanel;
		key = bindingForKey;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		if(panel.currentView == null) {
			return;
		}
		ActionMap actionMap = panel.currentView.getActionMap();
		if(actionMap != null) {
			Action action = actionMap.get(key);
			if(action != null) {
				action.actionPerformed(ev);
			}
		}
	}
}
