/*
 * Action that opens the settings dialog for the player's media with a locked playback window
 * state. When fired from a PlayerDialog, the state copies that dialog's size, is placed next to it
 * using the positions right, left, above, underneath and over in that order, and starts at the
 * dialog's current position in milliseconds; otherwise the state keeps its defaults apart from the
 * lock.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.PlaybackWindowState;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.Position;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowSettingsDialogAction extends AbstractAction {

	final MediaPlayerControls owner;


	ShowSettingsDialogAction(MediaPlayerControls owner, String name) {
		super(name);
		this.owner = owner;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		// A locked state opens a second window even though one shows the file already.
		PlaybackWindowState state = new PlaybackWindowState();
		state.setLocked(true);

		// Found from the event, so for a source outside a PlayerDialog no size, location or
		// position is copied.
		Window parentWindow = EventWindows.getWindow(e);
		if (parentWindow instanceof PlayerDialog) {
			MediaPlayerControls.log.debug("setting dialog defaults from originating player");
			PlayerDialog owningDialog = (PlayerDialog) parentWindow;
			Dimension size = owningDialog.getSize();
			state.setSize(size);
			state.setLocation(
					WindowUtils.computePosition(
							owningDialog.getBounds(),
							size,
							Position.RIGHT, Position.LEFT, Position.ABOVE, Position.UNDERNEATH, Position.OVER));

			state.setPosition(owningDialog.getContext().getCurrentPosition().toMillis());
		}

		owner.host.openSettingsDialog(
				parentWindow,
				owner.player.reset(),
				owner.actionFactory,
				state);
	}

}
