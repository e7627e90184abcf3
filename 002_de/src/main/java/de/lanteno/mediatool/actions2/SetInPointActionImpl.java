/*
 * Sets the in point to the player's current position. In PlayerController, setInPoint moves the
 * out point to the media end when the out point is missing or not after the new in point.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

/**
 * Action implementation (based on javax.swing.Action) to implement
 * "set inpoint" actions.
 */
public class SetInPointActionImpl extends AbstractPlayerAction implements SetInPointAction {


	public SetInPointActionImpl() {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.SetInPoint.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent actionevent) {
		player.setInPoint(player.getPosition());
	}
	
}
