/*
 * Toggles loop mode and then, when the host's loop count is non-zero, starts playback. Playback
 * runs between the in and out points if the source component's inOutMode client property is true.
 * Otherwise it starts from the selection, but only when the player is READY.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.JComponent;

class InOutLoopAction extends CompositePlayerAction {


    @Inject
    public InOutLoopAction(PlaybackController host) {
        super(host);
        setDescription(Resources.getText("Player.Actions.ToggleLoopMode.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        getAction(ToggleLoopModeAction.class).actionPerformed(event);

        // getLoopCount is read after the toggle has run. A count of zero means no playback is
        // started.
        if (host.getLoopCount() != 0) {
            boolean inOutMode = false;

            // Sources that are not components, and inOutMode values that are missing or not
            // Boolean, all count as false.
            if (event.getSource() instanceof JComponent) {
                Object loopModeState = ((JComponent) event.getSource()).getClientProperty("inOutMode");
                inOutMode = (loopModeState instanceof Boolean ? (Boolean) loopModeState : false);
            }

            if (inOutMode) {
                getAction(PlayInToOutAction.class).actionPerformed(event);
            } else {
                if (host.isInState(PlayerState.READY)) {
                    getAction(PlayOnSelectAction.class).actionPerformed(event);
                }
            }
        }
    }

}
