/*
 * A menu action that hands a fixed list of files to the platform workspace to open with one
 * application, which it names by bundle identifier.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.applicationservices.ApplicationDesc;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;

final class OpenFilesWithAction extends AbstractAction {

	/**
	 * Holds the list passed in by reference; MenuBuilder fills it with File objects and shares one
	 * list across all entries of a menu.
	 */
	final ArrayList paths;
	final ApplicationDesc application;

	OpenFilesWithAction(String name, ArrayList files, ApplicationDesc application) {
		super(name);
		this.paths = files;
		this.application = application;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		NSWorkSpace.sharedWorkspace().openFiles_withAppBundleIdentifier(paths, application.getIdentifier());
	}


	@Override
	public String toString() {
		return "Action<" + getValue(Action.NAME) + ">";
	}
}
