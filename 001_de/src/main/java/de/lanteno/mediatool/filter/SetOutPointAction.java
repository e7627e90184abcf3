package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.swing2.SelectionModel;

/**
 * Adjusts the subclips duration so that it ends one frame after the players current position.
 * The start point is invariant, the clips duration becomes the difference between
 * the players current position and the clip's start point plus 1 frame. The
 * player's position is therefore included in the clip. Nothing changes unless
 * the new duration is positive.
 */
class SetOutPointAction extends SingleSelectionAction {

	final AVMetaDataPanel subclipPanel;

	SetOutPointAction(final AVMetaDataPanel subclipPanel, final SelectionModel selectionModel) {
		super(Resources.getText("Player.Actions.SetOutPoint"), selectionModel, subclipPanel.actionFactory);
		this.subclipPanel = subclipPanel;
	}

	@Override
	protected void actOnSelection(MediaItemModel subclip) {
		// Example: start 100, player at 129, frame 1 gives duration 30, so the clip ends at 130
		// and includes frame 129.
		TimeValue newDuration = subclipPanel.player.getCurrentPosition().minus(subclip.getPrimaryOrder()).plus(TimeValue.ofRate(1, subclipPanel.player.getVideoStream().getFrameRate()));
		// A position before the start gives a zero or negative duration, which is rejected.
		if (newDuration.isGreaterThan(TimeValue.ZERO)) {
			subclip.setSecondaryOrder(newDuration);
		}
	}
}
