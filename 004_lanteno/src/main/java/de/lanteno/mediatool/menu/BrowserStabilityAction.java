/*
 * Menu action that checks whether the browser model's size stays stable across indexing runs. It
 * asks how many runs to allow, records the current model size as the expected size, and starts a
 * StabilityRunner with the browse controller.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.filter.BrowseController;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.dialogs.InputDialogs;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class BrowserStabilityAction extends BaseAction {

	final DevelSubmenu submenu;

	/**
	 * Prepare the action
	 */
	BrowserStabilityAction(final DevelSubmenu d, final String key) {
		super(key);
		submenu = d;
	}

    @Override
	public void actionPerformed(final ActionEvent event) {
		submenu.logger.info("testing browser state stability");

		final var w = WindowUtils.getWindow(event);

		// The default is 3. A null answer ends the action before any runner is created.
		final var maxRunStr = InputDialogs.askNumber(w, "Max #runs", "Max #runs", 3);

		if (null == maxRunStr) {
			return;
		}

		final int maxRuns = Integer.parseInt(maxRunStr);

		final BrowseController browse = submenu.injector.getInstance(
				BrowseViewPartState.class).getController();

		// The model size at this moment becomes the runner's expected size, which later size
		// checks compare against.
		final int size = browse.getModel().getSize();

		final var runner = new StabilityRunner(this, maxRuns, size,
                browse);

		runner.start();
	}

}
