/*
 * Focus listener that calls the owning DialogHost's refresh each time the watched component loses
 * focus.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class RefreshOnFocusLost extends FocusAdapter {
    final DialogHost owner;

    RefreshOnFocusLost(DialogHost owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(FocusEvent e) {
        owner.refresh();
    }
}
