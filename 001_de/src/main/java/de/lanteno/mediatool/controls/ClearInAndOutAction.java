package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

/**
 * Clears the in-point and out-point in the host.
 */
class ClearInAndOutAction extends BasePlayerAction {
	/**
	 * Constructs an action whose enabledness depends
	 * on whether the host has in or out points.
	 * @param host the multimedia actions host
	 */
	@Inject
	public ClearInAndOutAction(final PlaybackController host) {
		super(host);

		setName(Resources.getText("Player.Actions.ClearInAndOut"));
		setDescription(Resources.getText("Player.Actions.ClearInAndOut.Description"));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		host.clearInOutPoints();
	}

	/**
	 * Enabled when either point is set; clearing with just one point set is allowed.
	 */
	@Override
	public boolean isEnabled() {
		return super.isEnabled() && (host.getInPoint()!=null || host.getOutPoint()!=null);
	}
}
