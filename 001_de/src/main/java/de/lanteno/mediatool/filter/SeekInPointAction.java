/*
 * Seeks the panel's player to the selected subclip's primary order.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.SelectionModel;

/**
 * Seeks the player to the items start point.
 */
class SeekInPointAction extends SingleSelectionAction {

	final AVMetaDataPanel subclipPanel;

	SeekInPointAction(AVMetaDataPanel subclipPanel, SelectionModel selectionModel) {
		super(Resources.getText("Player.Actions.SeekInPoint"), selectionModel, subclipPanel.actionFactory);
		this.subclipPanel = subclipPanel;
	}

	@Override
	protected void actOnSelection(MediaItemModel subclip) {
		// Calls the player directly, whereas the out-point action goes through the panel's
		// setPlayerPosition.
		subclipPanel.player.seek(subclip.getPrimaryOrder());
	}
}
