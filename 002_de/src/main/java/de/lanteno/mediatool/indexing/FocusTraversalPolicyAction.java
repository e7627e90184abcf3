/*
 * Prints a description of the keyboard focus manager's permanent focus owner to standard error, or
 * a short notice when no component holds permanent focus, for inspecting focus from the
 * development menu.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.swing.debug.ActionNames;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FocusTraversalPolicyAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    FocusTraversalPolicyAction(DevelopmentMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Component permanentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .getPermanentFocusOwner();
        // Without a permanent focus owner there is no component to describe.
        if (permanentFocusOwner == null) {
            System.err.println("no permanet focus owner");
            return;
        }
        System.err.println(ActionNames.describeComponent(permanentFocusOwner));
    }
}
