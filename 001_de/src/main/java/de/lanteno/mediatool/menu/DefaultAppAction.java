/*
 * Selection-bound menu action that runs the open-with action registered under one fixed key for
 * the items currently selected in the view.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.actions.ActionMenus;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.mediatool.services.EditingAppProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import org.slf4j.LoggerFactory;

/**
 * Looks up the action registered under the given key for the current selection and runs it.
 */
class DefaultAppAction extends SelectionBoundAction<ViewItem> {
	private final EditingAppProvider services;
	private final String actionKey;

	DefaultAppAction(String actionKey, String name, SelectionModel<ViewItem> selectionModel, SwingApplication application, EditingAppProvider services) {
		super(name, selectionModel, application);
		this.services = services;
		this.actionKey = actionKey;
	}

	@Override
	public void actionPerformed(ActionEvent source) {
		// The open-with map is built again on every invocation from the selection at that moment.
		// When no action is registered under the key, nothing runs and only a debug message is
		// logged.
		Action action = ActionMenus.openWithActions(services, ViewUtils.selectionSupplier(model).selection()).get(actionKey);
		if(action != null) {
			action.actionPerformed(source);
		} else {
			LoggerFactory.getLogger(FileSubmenu.class).debug("No default app found for selection");
		}
	}
}
