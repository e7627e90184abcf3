/*
 * Flips the loop flag in the injected PlaybackSettings. Two triggers restore the original value,
 * and every holder of the same settings object sees the change.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.PlaybackSettings;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class ToggleLoopModeAction extends BaseAction {
    private final PlaybackSettings loopMode;

    @Inject
    public ToggleLoopModeAction(PlaybackSettings loopMode) {
        this.loopMode = loopMode;
        setDescription(Resources.getText("Player.Actions.ToggleLoopMode.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        loopMode.setLoop(!loopMode.isLoop());
    }
}
