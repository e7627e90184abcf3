/*
 * A menu action that asks the platform workspace to open one file path with a chosen application.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.applicationservices.ApplicationDesc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

final class OpenWithAction extends AbstractAction {

	final String path;
	final ApplicationDesc application;

	OpenWithAction(String name, String path, ApplicationDesc application) {
		super(name);
		this.path = path;
		this.application = application;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		// The application is passed by display name, whereas the multi-file action passes its
		// identifier.
		NSWorkSpace.sharedWorkspace().openFile_withApplication(path, application.getDisplayName());
	}


	@Override
	public String toString() {
		return "Action<" + getValue(Action.NAME) + ">";
	}
}
