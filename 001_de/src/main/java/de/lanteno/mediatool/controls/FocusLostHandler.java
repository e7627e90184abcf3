/*
 * Focus listener for the time code field: on focus loss it seeks to the typed value unless Escape
 * moved focus or the player is disposed, then always shows the label again.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import de.lanteno.media.player.PlayerState;

class FocusLostHandler extends FocusAdapter {

	final TimeCodePanel panel;
	final MediaPlayerControls owner;


	FocusLostHandler(TimeCodePanel panel, MediaPlayerControls owner) {
		super();
		this.panel = panel;
		this.owner = owner;
	}


	@Override
	public void focusLost(FocusEvent e) {
		if (!this.panel.focusedByKey && (this.panel.owner.player.getState() != PlayerState.DISPOSED)) {
			this.panel.commitValue();
		}
		this.panel.showLabel();
	}

}
