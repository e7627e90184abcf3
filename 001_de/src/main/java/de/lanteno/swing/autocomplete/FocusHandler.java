package de.lanteno.swing.autocomplete;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * Selects the field's text when it gains focus and hides the popup when focus is lost permanently.
 */
class FocusHandler
extends FocusAdapter {
    final JTextField field;
    final SuggestionPopup owner;

    FocusHandler(SuggestionPopup owner, JTextField field) {
        this.owner = owner;
        this.field = field;
    }

    /** when the field gains focus, and it wasn't through our own focus request
     * or a return after a temporary focus loss, then select all of its text.
     */
    @Override
    public void focusGained(FocusEvent e) {
        Autocomplete.log.debug("focus gained {}", e);

        // A fresh focus gain selects all text. Our own request skips this, and so does the first
        // gain after a temporary loss such as switching windows.
        if (!owner.requestingFocus && !suppressSelectAll) {
            field.selectAll();
        }

        // Reset on every gain, so a temporary loss suppresses the selection only once.
        suppressSelectAll = false;
    }

    boolean suppressSelectAll;

    @Override
    public void focusLost(FocusEvent e) {
        // Only hide the popup on a permanent focus loss; a temporary one keeps it open.
        Autocomplete.log.debug("focus lost {}", e);
        if (!e.isTemporary()) {
            owner.hidePopup();
        } else {
            // Remembers the temporary loss so the next focus gain keeps the caret and selection.
            suppressSelectAll = true;
        }
    }
}
