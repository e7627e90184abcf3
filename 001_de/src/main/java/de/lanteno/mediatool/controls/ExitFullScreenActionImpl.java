/*
 * Full-screen exit action. When triggered, it calls activate() on the bound component, but only
 * when that component is a Toggleable that reports itself active; in every other case nothing
 * happens.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.render.Toggleable;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class ExitFullScreenActionImpl extends AbstractComponentAction implements ExitFullScreenAction {

    public ExitFullScreenActionImpl() {
        putValue(SHORT_DESCRIPTION, Resources.getText("GLComponent.Actions.ExitFullScreen.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (component instanceof Toggleable && ((Toggleable) component).isActive()) {
            ((Toggleable) component).activate();
        }
    }
}
