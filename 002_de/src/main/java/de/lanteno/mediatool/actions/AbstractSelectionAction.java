/*
 * Base for Swing actions whose enabled state follows a selection rather than a stored flag.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.support.DeprecatedMarker;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;

import javax.swing.AbstractAction;

public abstract class AbstractSelectionAction<T> extends AbstractAction {

	@DeprecatedMarker
	public Selectable<T> selection;

	@DeprecatedMarker
	public SwingApplication actionFactory;

	
	public AbstractSelectionAction() {
		super();
	}


	public AbstractSelectionAction(String name) {
		super(name);
	}


	/**
	 * Enabled only when the selection field yields a non-null, non-empty selection, so the field
	 * must be set before Swing first asks.
	 */
	@Override
	public boolean isEnabled() {
		Selection<T> sel = selection.selection();
		return sel != null && !sel.isEmpty();
	}
}
