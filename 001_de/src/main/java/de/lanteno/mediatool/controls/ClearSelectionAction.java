/*
 * Swing action that clears the player's selection by setting both the in point and the out point
 * of the owner's player to null.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeValue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearSelectionAction extends AbstractAction {

	final MediaPlayerControls owner;


	ClearSelectionAction(MediaPlayerControls owner, String name) {
		super(name);
		this.owner = owner;
	}


	@Override
	public void actionPerformed(ActionEvent source) {
		// The cast makes these calls use the TimeValue parameter type for the null argument.
		owner.player.setInPoint((TimeValue) null);
		owner.player.setOutPoint((TimeValue) null);
	}

}
