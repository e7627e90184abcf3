/*
 * Leaves full-screen mode when the player's video renderer is a GLVideoCanvas that is currently
 * full screen; for any other renderer or state the action does nothing.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.osx.GLVideoCanvas;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class ExitFullScreenAction extends AbstractPlayerAction implements ExitFullScreenBinding {

    public ExitFullScreenAction() {
        putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.ExitFullScreen.Description"));
    }

    public void actionPerformed(ActionEvent event) {
        PlaybackController renderer = player.getVideoRenderer();
        // toggleFullScreen is called only after isFullScreen returns true, so this action can
        // leave full screen but never enter it.
        if (renderer instanceof GLVideoCanvas)
            if (((GLVideoCanvas) renderer).isFullScreen())
                ((GLVideoCanvas) renderer).toggleFullScreen();
    }
}
