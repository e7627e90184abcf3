/*
 * Full-screen toggle. Each trigger calls activate() on the bound component when it is a
 * Toggleable, whatever its current state; other components are ignored.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.render.Toggleable;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class ToggleFullScreenActionImpl extends AbstractComponentAction implements ToggleFullScreenAction {

    public ToggleFullScreenActionImpl() {
        putValue(SHORT_DESCRIPTION, Resources.getText("GLComponent.Actions.ToggleFullScreen.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (component instanceof Toggleable) {
            ((Toggleable) component).activate();
        }
    }
}
