/*
 * Menu action that forwards its event to the action the player registered under the
 * export-still-frame label, so the menu item runs that same action.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExportStillFrameMenuAction extends AbstractAction {

	final MediaPlayerControls owner;


	ExportStillFrameMenuAction(MediaPlayerControls owner, String name) {
		super(name);
		this.owner = owner;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		owner.player.getActionRegistration().getAction(PlayerAction.EXPORT_STILL_FRAME.getLabel()).actionPerformed(e);
	}

}
