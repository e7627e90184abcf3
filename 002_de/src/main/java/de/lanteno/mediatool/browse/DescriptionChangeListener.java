/*
 * Stores the description area's text on the panel's metadata through setScene and saves it in
 * changed().
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.event.DelayedChangeListener;

import javax.swing.JTextArea;

class DescriptionChangeListener extends DelayedChangeListener {

    final MetaDataPanel view;
    final JTextArea descriptionArea;

    DescriptionChangeListener(MetaDataPanel view, int t0, JTextArea descriptionArea) {
        super(t0);
        this.view = view;
        this.descriptionArea = descriptionArea;
    }

    @Override
    public void changed() {
        view.logger.debug("description changed: {}", descriptionArea.getText());
        this.view.metaData.setScene(descriptionArea.getText());
        // The flag is up only for the save, so ItemsModifiedListener ignores the resulting update;
        // finally lowers it even if the save fails.
        view.modified = true;
        try {
            view.saveDescriptiveMetadata();
        } finally {
            view.modified = false;
        }
    }
}
