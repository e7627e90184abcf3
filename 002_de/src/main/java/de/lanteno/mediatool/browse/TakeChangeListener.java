/*
 * Stores the take field's text on the panel's metadata through setAngle and saves it in changed().
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.event.DelayedChangeListener;

import javax.swing.JTextField;

class TakeChangeListener extends DelayedChangeListener {

    final MetaDataPanel view;
    final JTextField takeField;

    TakeChangeListener(MetaDataPanel view, int t0, JTextField takeField) {
        super(t0);
        this.view = view;
        this.takeField = takeField;
    }

    @Override
    public void changed() {
        view.logger.debug("take changed: {}", takeField.getText());
        this.view.metaData.setAngle(takeField.getText());
        // The flag covers just this save so ItemsModifiedListener does not reload; finally clears
        // it whether or not saving succeeds.
        view.modified = true;
        try {
            view.saveDescriptiveMetadata();
        } finally {
            view.modified = false;
        }
    }
}
