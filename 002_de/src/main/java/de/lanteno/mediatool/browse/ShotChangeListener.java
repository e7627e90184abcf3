/*
 * Stores the shot field's text on the panel's metadata through setTake and saves it in changed().
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.event.DelayedChangeListener;

import javax.swing.JTextField;

class ShotChangeListener extends DelayedChangeListener {

    final MetaDataPanel view;
    final JTextField shotField;

    ShotChangeListener(MetaDataPanel view, int t0, JTextField shotField) {
        super(t0);
        this.view = view;
        this.shotField = shotField;
    }

    @Override
    public void changed() {
        view.logger.debug("shot changed: {}", shotField.getText());
        this.view.metaData.setTake(shotField.getText());
        // ItemsModifiedListener skips reloading while this flag is set; finally puts it back to
        // false even when the save throws.
        view.modified = true;
        try {
            view.saveDescriptiveMetadata();
        } finally {
            view.modified = false;
        }
    }
}
