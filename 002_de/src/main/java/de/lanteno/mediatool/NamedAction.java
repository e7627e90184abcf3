/*
 * Immutable pairing of a display name and the Swing Action it labels, with no null checks.
 */
package de.lanteno.mediatool;

import javax.swing.Action;

public class NamedAction {

	private final String name;
	private final Action action;

	public NamedAction(final String name, final Action action) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public Action getAction() {
		return action;
	}
}
