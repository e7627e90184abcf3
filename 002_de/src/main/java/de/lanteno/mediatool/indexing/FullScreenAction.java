/*
 * Action held by the window menu builder whose handler has an empty body, so performing it changes
 * nothing.
 */
package de.lanteno.mediatool.indexing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class FullScreenAction extends AbstractAction {
    final WindowMenuBuilder owner;

    FullScreenAction(WindowMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
    }
}
