package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.swing2.SelectionModel;

/**
 * Adjusts a subclips start to match the players current position.
 * The clip is aligned to have the startpoint on the current player position.
 * The duration of the clip is reduced by the difference between the
 * player's position and the markers start position, so the end point stays
 * where it was. Nothing changes unless the new duration is positive.
 */
class SetInPointAction extends SingleSelectionAction {

	final AVMetaDataPanel subclipPanel;

	SetInPointAction(final AVMetaDataPanel subclipPanel, final SelectionModel selectionModel) {
		super(Resources.getText("Player.Actions.SetInPoint"), selectionModel, subclipPanel.actionFactory);
		this.subclipPanel = subclipPanel;
	}

	@Override
	protected void actOnSelection(MediaItemModel subclip) {

		TimeValue playerPosition = subclipPanel.player.getCurrentPosition();

		// Positive when the player is after the start; a position before the start makes the clip
		// longer.
		TimeValue adjustmentWindow = playerPosition.minus(subclip.getPrimaryOrder());
		TimeValue newDuration = subclip.getSecondaryOrder().minus(adjustmentWindow);

		// Example: start 100, duration 50, position 120 gives an adjustment of 20 and a duration
		// of 30, so the end stays at 150. A position of 150 or later is ignored.
		if (newDuration.isGreaterThan(TimeValue.ZERO)) {
			subclip.setPrimaryOrder(playerPosition);
			subclip.setSecondaryOrder(newDuration);
		}
	}

}
