/*
 * Swing action that clears the player's in and out points. Its label comes from resource strings,
 * and it is enabled only while a controller has at least one of the two points set.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ClearInAndOutActionImpl
		extends AbstractPlayerAction
		implements ClearInAndOutAction {

	public ClearInAndOutActionImpl() {
		putValue(Action.NAME, Resources.getString("Player.Actions.ClearInAndOut"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.ClearInAndOut.Description"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		player.clearInOutPoints();
	}

	@Override
	public boolean isEnabled() {
		// The super check runs first and short-circuits, so getInPoint is never called on a null
		// controller.
		return super.isEnabled() && (player.getInPoint() != null || player.getOutPoint() != null);
	}
}
