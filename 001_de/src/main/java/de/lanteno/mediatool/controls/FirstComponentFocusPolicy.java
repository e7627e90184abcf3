/*
 * Focus policy that names one fixed component as the first to focus in any container. PlayerDialog
 * uses it so the video renderer takes focus first.
 */
package de.lanteno.mediatool.controls;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;

class FirstComponentFocusPolicy extends DefaultFocusTraversalPolicy {

	final Component firstComponent;
	final PlayerDialog dialog;

	FirstComponentFocusPolicy(PlayerDialog dialog, Component firstComponent) {
		super();
		this.dialog = dialog;
		this.firstComponent = firstComponent;
	}

	@Override
	public Component getFirstComponent(Container aContainer) {
		return firstComponent;
	}
}
