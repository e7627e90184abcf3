/*
 * Asks the owning dialog to refresh its OK button each time a field's edit option combo gets a new
 * selection.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EditOptionChangeListener implements ItemListener {
    final MultiEditField field;

    EditOptionChangeListener(final MultiEditField field) {
        this.field = field;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A combo change also fires DESELECTED for the old item, so filtering on SELECTED gives
        // one refresh per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            field.owner.updateOkButton();
        }
    }
}
