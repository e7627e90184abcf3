/*
 * Sets the out point to the player's current position. In PlayerController, setOutPoint resets the
 * in point to zero when the in point is missing or not before the new out point.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

/**
 * Action implementation (based on javax.swing.Action) to implement
 * "set outpoint" actions.
 */
public class SetOutPointActionImpl extends AbstractPlayerAction implements SetOutPointAction {


	public SetOutPointActionImpl() {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.SetOutPoint.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent actionevent) {
		player.setOutPoint(player.getPosition());
	}
	
}
