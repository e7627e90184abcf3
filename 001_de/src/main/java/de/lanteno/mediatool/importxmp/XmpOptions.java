package de.lanteno.mediatool.importxmp;

import de.lanteno.mediatool.importmetadata.ImportCallback;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * Holds the one XMP import flag as a bindable property, starting false, shared by the config, the
 * dialog and the importer.
 */
public class XmpOptions implements ImportCallback {

    private SimpleBooleanProperty enabled = new SimpleBooleanProperty();

    public boolean isEnabled() {
        return enabled.get();
    }

    public SimpleBooleanProperty enabledProperty() {
        return enabled;
    }

}
