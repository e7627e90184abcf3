/*
 * Action labelled from the View.Actions.Focus.Navigator resource string; firing it only calls
 * focus on the injected navigator view part.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.shared.actions.SimpleAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class FocusNavigatorAction extends SimpleAction {

	private final NavigatorViewPart navigator;

	@Inject
	public FocusNavigatorAction(NavigatorViewPart navigator) {
		super(Resources.getString("View.Actions.Focus.Navigator"));
		this.navigator = navigator;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		navigator.focus();
	}
}
