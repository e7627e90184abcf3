/*
 * Composite that makes sure a subclip exists and then opens it for editing. If findSubclip returns
 * null, it first runs the CreateSubclipAction2 member. In every case where a subclip is then
 * present, it hands the same event to the EditSubclipBinding member.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CreateSubclipCompositeActionImpl
        extends CompositePlayerAction
        implements CreateSubclipCompositeAction {

    public CreateSubclipCompositeActionImpl() {
        putValue(Action.NAME, Resources.getString("Player.Actions.CreateSubclip"));
        putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.CreateSubclip"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Marker2 subclip = player.findSubclip();
        if (subclip == null) {
            getRegistered(CreateSubclipAction2.class).actionPerformed(e);
            // Queries the player again, because only the player shows whether the create member
            // actually produced a subclip.
            subclip = player.findSubclip();
        }

        // just check if we now have a selected subclip or not.
        if (subclip == null) {
            this.log.warn("No selected subclip after create. Aborting edit.");
            return;
        }

        // Reached both for a subclip that already existed and for one just created.
        getRegistered(EditSubclipBinding.class).actionPerformed(e);

    }
}
