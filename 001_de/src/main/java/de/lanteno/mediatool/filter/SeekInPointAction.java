package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.selection.SelectionModel;

/**
 * Seeks the player to the items start point.
 */
class SeekInPointAction extends SingleSelectionAction {

	final SubclipPanel subclipPanel;

	SeekInPointAction(SubclipPanel subclipPanel, SelectionModel selectionModel) {
		super(Resources.getText("Player.Actions.SeekInPoint"), selectionModel, subclipPanel.actionContext);
		this.subclipPanel = subclipPanel;
	}

	@Override
	protected void actOnSelection(MediaItemModel subclip) {
		// Requires a player; there is no null check here, so a null player throws.
		subclipPanel.player.setPlayerPosition(subclip.getStart());
	}
}
