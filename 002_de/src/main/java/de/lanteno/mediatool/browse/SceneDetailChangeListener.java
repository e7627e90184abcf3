/*
 * Stores the scene detail field's text on the panel's metadata through setShot and saves it in
 * changed().
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.event.DelayedChangeListener;

import javax.swing.JTextField;

class SceneDetailChangeListener extends DelayedChangeListener {

    final MetaDataPanel view;
    final JTextField sceneDetailField;

    SceneDetailChangeListener(MetaDataPanel view, int t0, JTextField sceneDetailField) {
        super(t0);
        this.view = view;
        this.sceneDetailField = sceneDetailField;
    }

    @Override
    public void changed() {
        view.logger.debug("scene changed: {}", sceneDetailField.getText());
        view.metaData.setShot(sceneDetailField.getText());
        // Setting the flag makes ItemsModifiedListener skip reloading while this save runs; the
        // finally block clears it even on failure.
        view.modified = true;
        try {
            view.saveDescriptiveMetadata();
        } finally {
            view.modified = false;
        }
    }
}
