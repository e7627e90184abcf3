package de.lanteno.mediatool.actions2;

import de.lanteno.media.player.PlayerState;

import java.awt.event.ActionEvent;

import javax.swing.JToggleButton;

/**
 * Action implementation (based on javax.swing.Action) to initiate playback.
 */
public class PlayActionImpl extends AbstractPlayerAction implements PlayAction {

	
	@Override
	public void actionPerformed(ActionEvent e) {

		// A toggle button fires when it is deselected too. Playback starts only when the button
		// became selected.
		if (e.getSource() instanceof JToggleButton) {
			JToggleButton t = (JToggleButton)e.getSource();
			if (!t.isSelected()) {
				return;
			}
		}
		
		// play only when the player is ready
		if (player.isState(PlayerState.READY)) {
			player.play();
		}
	}
		
}
