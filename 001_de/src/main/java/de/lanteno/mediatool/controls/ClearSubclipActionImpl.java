/*
 * A player action that removes the subclip the host finds, after the user confirms. It keeps the
 * base class's enabled state and does nothing when no subclip is found.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.Action;

public class ClearSubclipActionImpl
		extends BasePlayerAction
		implements ClearSubclipAction {

	@Inject
	public ClearSubclipActionImpl(PlaybackController player) {
		super(player);
		putValue(Action.NAME, Resources.getText("Player.Actions.DeleteSubclip"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getText("Player.Actions.DeleteSubclip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Marker m = host.findSubclip();
		if(m != null) {
			if(PlayerActionFactory.confirmDelete(m, host)) {
				host.removeMarker(m);
			}
		}
	}
}
