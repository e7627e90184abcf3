/*
 * Document listener that calls the host's applyChanges from onTimeout, which its debounced base
 * runs after the given millisecond delay.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.swing.autocomplete.DebouncedDocumentListener;

class DelayedAction extends DebouncedDocumentListener {
    final DialogHost owner;

    DelayedAction(DialogHost owner, int delayInMilliSeconds) {
        super(delayInMilliSeconds);
        this.owner = owner;
    }

    @Override
    protected void onTimeout() {
        owner.applyChanges();
    }
}
