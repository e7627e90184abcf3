/*
 * Stores the scene field's text on the panel's metadata through setNotes and saves it in
 * changed().
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.event.DelayedChangeListener;

import javax.swing.JTextField;

class SceneChangeListener extends DelayedChangeListener {

    final MetaDataPanel view;
    final JTextField sceneField;

    SceneChangeListener(MetaDataPanel view, int t0, JTextField sceneField) {
        super(t0);
        this.view = view;
        this.sceneField = sceneField;
    }

    @Override
    public void changed() {
        view.logger.debug("scene changed: {}", sceneField.getText());
        this.view.metaData.setNotes(sceneField.getText());
        // The flag spans only the save, letting ItemsModifiedListener skip the reload it would
        // trigger; finally resets it when saving throws.
        view.modified = true;
        try {
            view.saveDescriptiveMetadata();
        } finally {
            view.modified = false;
        }
    }
}
