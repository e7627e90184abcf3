/*
 * Developer menu action that stops the debug listener held in MediaTool's static debugListener
 * field.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class StopDebugListenerAction extends BaseAction {

	StopDebugListenerAction(final DevelSubmenu submenu, final String name) {
		super(name);
		this.submenu = submenu;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MediaTool.debugListener.stop();
	}

	final DevelSubmenu submenu;
}
