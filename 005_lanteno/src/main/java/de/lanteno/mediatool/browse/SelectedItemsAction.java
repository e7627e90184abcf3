/*
 * Action that is enabled only while the owning panel has a selection; performing it resets the
 * panel's detail iteration.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class SelectedItemsAction extends BaseAction {
	final BrowsePanel owner;

	SelectedItemsAction(BrowsePanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.owner.resetDetailIteration();
	}

	@Override
	public boolean isEnabled() {
		return !this.owner.selection().isEmpty();
	}
}
