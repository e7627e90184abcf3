/*
 * Focus listener that makes the owning DialogHost apply its changes each time the watched
 * component loses focus.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ApplyOnFocusLost extends FocusAdapter {
    final DialogHost owner;

    ApplyOnFocusLost(DialogHost owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent event) {
        owner.applyChanges();
    }
}
