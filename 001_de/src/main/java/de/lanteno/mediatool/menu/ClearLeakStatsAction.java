package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

/**
 * Forgets the media buffers the leak tracker in MediaTool holds so far.
 */
class ClearLeakStatsAction extends BaseAction {

	final DevelSubmenu submenu;

	ClearLeakStatsAction(final DevelSubmenu submenu, final String name) {
		super(name);
		this.submenu = submenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MediaTool.debugListener.clear();
	}
}
