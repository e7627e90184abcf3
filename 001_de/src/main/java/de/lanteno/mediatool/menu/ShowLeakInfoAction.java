package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

/**
 * Logs the media buffers that are still referenced, as the leak tracker in MediaTool holds them.
 */
class ShowLeakInfoAction extends BaseAction {

	final DevelSubmenu submenu;

	ShowLeakInfoAction(final DevelSubmenu submenu, final String name) {
		super(name);
		this.submenu = submenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MediaTool.debugListener.logLeaks();
	}
}
