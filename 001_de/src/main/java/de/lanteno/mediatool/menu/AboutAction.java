/*
 * Help menu action that calls showAbout on the application held by its HelpSubmenu.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class AboutAction extends BaseAction {
	final HelpSubmenu help;

	AboutAction(HelpSubmenu help, String s) {
		super(s);
		this.help = help;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		help.injector.showAbout();
	}
}
