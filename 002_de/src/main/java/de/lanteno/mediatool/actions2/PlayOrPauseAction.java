/*
 * Starts playback when the player is in the READY state and calls pause in every other state,
 * including while playing.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class PlayOrPauseAction extends AbstractPlayerAction implements PlayOrPauseBinding {

    public PlayOrPauseAction() {
        putValue(SHORT_DESCRIPTION,
                Resources.getString("Player.Actions.PlayOrPause.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (player.isState(PlayerState.READY))
            player.play();
        else
            player.pause();
    }
}
