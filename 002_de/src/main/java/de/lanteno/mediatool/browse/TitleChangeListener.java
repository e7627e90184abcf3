/*
 * Writes the title field's text into the metadata as its description and saves it, with the
 * panel's modified flag raised only for the duration of the save.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.event.DelayedChangeListener;

import javax.swing.JTextField;

class TitleChangeListener extends DelayedChangeListener {

    final MetaDataPanel view;
    final JTextField titleField;

    TitleChangeListener(MetaDataPanel view, int t0, JTextField titleField) {
        super(t0);
        this.view = view;
        this.titleField = titleField;
    }

    @Override
    public void changed() {
        String newTitle = titleField.getText();
        view.logger.debug("title changed: {}", newTitle);
        this.view.metaData.setDescription(newTitle);
        view.modified = true;
        try {
            view.saveDescriptiveMetadata();
        } finally {
            view.modified = false;
        }
        // Runs after the flag is cleared and puts the text read before saving into
        // view.titleField.
        this.view.titleField.setText(newTitle);
    }
}
