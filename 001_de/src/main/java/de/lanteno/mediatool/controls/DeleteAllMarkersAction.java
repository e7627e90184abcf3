package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

/**
 * Delete all markers.
 */
class DeleteAllMarkersAction extends BasePlayerAction {
	/**
	 * Construct a fresh action instance.
	 *
	 * @param host the player controls component
	 */
	@Inject
	public DeleteAllMarkersAction(final PlaybackController host) {
		super(host);

		setName(Resources.getText("Player.Actions.DeleteAllMarkers"));
		setDescription(Resources.getText("Player.Actions.DeleteAllMarkers"));
	}

	/**
	 * Removes all markers at once, with no confirmation asked.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		host.removeAllMarkers();
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled() && host.hasMarkers();
	}
}
