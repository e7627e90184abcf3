/*
 * Document listener that, once its superclass's delay of the given milliseconds expires, makes the
 * owning offline activation state revalidate its form.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.swing.autocomplete.DebouncedDocumentListener;

class DelayedChangeListener extends DebouncedDocumentListener {

    final OfflineActivationState owner;

    DelayedChangeListener(OfflineActivationState owner, int millis) {
        super(millis);
        this.owner = owner;
    }

    @Override
    protected void onTimeout() {
        owner.refreshState();
    }
}
