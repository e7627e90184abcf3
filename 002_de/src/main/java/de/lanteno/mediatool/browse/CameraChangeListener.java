/*
 * Stores the camera field's text on the panel's metadata through setLocation and saves it in
 * changed().
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.event.DelayedChangeListener;

import javax.swing.JTextField;

class CameraChangeListener extends DelayedChangeListener {

    final MetaDataPanel view;
    final JTextField cameraField;

    CameraChangeListener(MetaDataPanel view, int t0, JTextField cameraField) {
        super(t0);
        this.view = view;
        this.cameraField = cameraField;
    }

    @Override
    public void changed() {
        view.logger.debug("camera changed: {}", cameraField.getText());
        this.view.metaData.setLocation(cameraField.getText());
        // While the flag is set, ItemsModifiedListener does not reload the metadata; the finally
        // block resets it even if the save throws.
        view.modified = true;
        try {
            view.saveDescriptiveMetadata();
        } finally {
            view.modified = false;
        }
    }
}
