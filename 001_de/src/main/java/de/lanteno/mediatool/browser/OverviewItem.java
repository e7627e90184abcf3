package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.controls.PlaybackController;

/**
 * What the detail view's overview shows: the item's player.
 */
public class OverviewItem {
	private final PlaybackController player;

	public OverviewItem(PlaybackController player) {
		this.player = player;
	}

	public PlaybackController getPlayer() {
		return player;
	}
}
