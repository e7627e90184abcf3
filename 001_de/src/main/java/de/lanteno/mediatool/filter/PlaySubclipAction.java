/*
 * Plays the selected subclip in the panel's player, doing nothing while no player exists.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.Resources;
import de.lanteno.media.av.time.TimeRange;
import de.lanteno.swing2.SelectionModel;

/**
 * Plays a subclip from the start time to the specified duration.
 */
class PlaySubclipAction extends SingleSelectionAction {

	final AVMetaDataPanel subclipPanel;

	PlaySubclipAction(AVMetaDataPanel subclipPanel, SelectionModel selectionModel) {
		super(Resources.getText("Player.Actions.Play"), selectionModel, subclipPanel.actionFactory);
		this.subclipPanel = subclipPanel;
	}

	@Override
	protected void actOnSelection(MediaItemModel subclip) {
		AVMetaDataPanel.LOG.debug("playing subclip {}", subclip);
		if (subclipPanel.player != null) {
			// The second value is the secondary order less one panel timebase step; for example, a
			// secondary order of 4 s with a 0.04 s step gives 3.96 s.
			subclipPanel.player.playRange(TimeRange.of(subclip.getPrimaryOrder(), subclip.getSecondaryOrder().minus(subclipPanel.getTimebase())));
		}
	}
}
