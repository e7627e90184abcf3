/*
 * Focus listener that asks the owning DialogHost to validate its input each time the watched
 * component loses focus.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ValidateOnFocusLost extends FocusAdapter {
    final DialogHost owner;

    ValidateOnFocusLost(DialogHost owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        owner.validateInput();
    }
}
