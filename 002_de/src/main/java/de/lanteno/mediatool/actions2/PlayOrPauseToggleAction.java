/*
 * Composite action that forwards each event either to the in-to-out play action or to the plain
 * play/pause action, chosen by the event's source component.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;

public class PlayOrPauseToggleAction extends CompositePlayerAction implements PlayOrPauseToggleBinding {

    public PlayOrPauseToggleAction() {
        putValue(SHORT_DESCRIPTION,
                Resources.getString("Player.Actions.PlayOrPause.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        boolean inOut = false;
        // A JComponent source whose client property inOutMode is Boolean true selects the
        // in-to-out action; any other source or value falls back to play/pause.
        if (evt.getSource() instanceof JComponent) {
            Object m = ((JComponent)evt.getSource()).getClientProperty("inOutMode");
            inOut = m instanceof Boolean && ((Boolean)m).booleanValue();
        }
        final Action a;
        if (inOut) {
            a = getRegistered(PlayIn2OutBinding.class);
        }
        else {
            a = getRegistered(PlayOrPauseBinding.class);
        }
        a.actionPerformed(evt);
    }

}
