/*
 * Stores the angle field's text on the panel's metadata through setCamera and saves it in
 * changed().
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.event.DelayedChangeListener;

import javax.swing.JTextField;

class AngleChangeListener extends DelayedChangeListener {

    final MetaDataPanel view;
    final JTextField angleField;

    AngleChangeListener(MetaDataPanel view, int t0, JTextField angleField) {
        super(t0);
        this.view = view;
        this.angleField = angleField;
    }

    @Override
    public void changed() {
        view.logger.debug("angle changed: {}", angleField.getText());
        this.view.metaData.setCamera(angleField.getText());
        // Raising the flag lets ItemsModifiedListener skip reloading during this save; the finally
        // block clears it even when saving throws.
        view.modified = true;
        try {
            view.saveDescriptiveMetadata();
        } finally {
            view.modified = false;
        }
    }
}
