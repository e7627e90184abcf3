package de.lanteno.mediatool.actions2;

import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class ToggleSubclipAction extends AbstractPlayerAction implements ToggleSubclipBinding {

    public ToggleSubclipAction() {
        putValue(SHORT_DESCRIPTION,
                Resources.getString("Player.Actions.ToggleSubclip.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Marker2 sc = player.getSubclip();
        // Creates a subclip when none exists. An existing one is removed only if
        // MarkerUtils.isSubclipAt holds; otherwise nothing happens.
        if (sc == null) {
            player.addMarker(player.createSubclip());
        }
        else if (MarkerUtils.isSubclipAt(sc, player)) {
            player.removeMarker(sc);
        }
    }
}
