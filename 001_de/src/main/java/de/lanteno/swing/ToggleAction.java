/*
 * Action that flips one boolean of a ToggleOwner, either its visibility or its ease flag, each
 * time it fires.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action for toggling the visibility/ease logic of a {@link ToggleOwner}.
 */
class ToggleAction extends AbstractAction {

    private boolean visibleToggle;

    private boolean easeToggle;

    final ToggleOwner owner;

    public ToggleAction(ToggleOwner owner, boolean visibleToggle, boolean easeToggle) {
        this.owner = owner;
        this.visibleToggle = visibleToggle;
        this.easeToggle = easeToggle;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Visibility wins when both flags are set; with neither set, the action does nothing.
        if (visibleToggle) {

            owner.setVisible(!owner.visible);

        } else if (easeToggle) {

            owner.setEase(!owner.ease);

        }
    }
}
