/*
 * Player action that turns the current in/out selection into a subclip marker and adds it to the
 * player's markers.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class CreateSubclipAction extends AbstractPlayerAction implements CreateSubclipBinding {

    public CreateSubclipAction() {
        putValue(NAME, Resources.getString("Player.Actions.CreateSubclip"));
        putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.CreateSubclip"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        player.addMarker(player.createSubclip());
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when the base action is enabled and at least one of the in or out points is
        // set.
        return super.isEnabled() && (player.getInPoint() != null || player.getOutPoint() != null);
    }

}
