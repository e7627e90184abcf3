package de.lanteno.mediatool.licensing;

import de.lanteno.swing.components.DelayedDocumentListener;

/**
 * Forwards delayed document edits to the owning state's refreshState.
 */
class DelayedChangeListener extends DelayedDocumentListener {

    final OfflineActivationState owner;

    DelayedChangeListener(OfflineActivationState owner, int millis) {
        super(millis);
        this.owner = owner;
    }

    @Override
    protected void onChange() {
        owner.refreshState();
    }
}
