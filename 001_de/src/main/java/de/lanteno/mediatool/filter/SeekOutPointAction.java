/*
 * Moves the player to the last frame of the selected subclip, one frame before primary plus
 * secondary order.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.av.time.TimeValue;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.SelectionModel;

/**
 * Seeks the player to the frame before the items end point.
 */
class SeekOutPointAction extends SingleSelectionAction {

	final AVMetaDataPanel subclipPanel;

	SeekOutPointAction(final AVMetaDataPanel subclipPanel, final SelectionModel selectionModel) {
		super(Resources.getText("Player.Actions.SeekOutPoint"), selectionModel, subclipPanel.actionFactory);
		this.subclipPanel = subclipPanel;
	}

	@Override
	protected void actOnSelection(MediaItemModel subclip) {
		// One frame is one tick at the video stream's rate: a clip at 10 s lasting 2 s at 25 fps
		// lands on 11.96 s.
		subclipPanel.setPlayerPosition(subclip.getPrimaryOrder().plus(subclip.getSecondaryOrder()).minus(TimeValue.ofRate(1, subclipPanel.player.getVideoStream().getFrameRate())));
	}
}
