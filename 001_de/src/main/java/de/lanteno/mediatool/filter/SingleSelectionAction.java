/*
 * Base class for actions that need exactly one selected media item. The action is enabled only
 * while the new selection holds one element. When invoked, it passes the first selected element,
 * cast to MediaItemModel, to actOnSelection.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;

abstract class SingleSelectionAction extends SelectionBoundAction {
	SingleSelectionAction(String text, SelectionModel selectionSource, SwingApplication factory) {
		super(text, selectionSource, factory);
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// A selected element of another type fails the cast with ClassCastException.
		actOnSelection((MediaItemModel) model.selection().first());
	}
	
	protected abstract void actOnSelection(MediaItemModel selectedItem);
	
	@Override
	public void onSelectionChanged(Sequence oldSelection, Sequence newSelection) {
		// Exactly one item selected?
		setEnabled(newSelection == null ? false : newSelection.size() == 1);
	}

	@Override
	public void changed(Object oldSelection, Object newSelection) {
		// Generic change notifications are cast to Sequence and passed to onSelectionChanged, so a
		// value of another type would throw here.
		onSelectionChanged((Sequence) oldSelection, (Sequence) newSelection);
	}
}
