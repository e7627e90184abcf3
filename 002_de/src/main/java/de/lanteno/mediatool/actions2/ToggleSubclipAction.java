package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.controls.BasePlayerAction;
import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.controls.ToggleSubclipActionApi;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class ToggleSubclipAction extends BasePlayerAction implements ToggleSubclipActionApi {

    @Inject
    public ToggleSubclipAction(PlaybackController player) {
        super(player);
        putValue(SHORT_DESCRIPTION,
                Resources.getText("Player.Actions.ToggleSubclip.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Marker sc = host.findSubclip();
        // Creates a subclip when none exists at the in and out points; else removes it.
        if (sc == null) {
            // createSubclip gives null without both points; then nothing is added.
            sc = host.createSubclip();
            if (sc != null) {
                host.addMarker(sc);
            }
        }
        else {
            host.removeMarker(sc);
        }
    }
}
