/*
 * Passes each event straight to the owning MetadataPanel's focusRequester action.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ForwardingAction extends AbstractAction {

    final MetadataPanel owner;

    ForwardingAction(MetadataPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.focusRequester.actionPerformed(e);
    }
}
