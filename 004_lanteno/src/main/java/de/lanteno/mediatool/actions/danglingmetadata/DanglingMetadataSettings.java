/*
 * Holds the dangling-metadata dialog's one option, delete disconnected files, as a JavaFX boolean
 * property backed by a preferences namespace. The constructor registers a transient default of
 * false and then loads the stored value into the property. The dialog binds its checkbox to the
 * property. createOptions writes the value back and turns it into ExportOptions.
 */
package de.lanteno.mediatool.actions.danglingmetadata;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.navigator.ViewNode;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.inject.Inject;

public class DanglingMetadataSettings {
    private final static String preferencesNodeName = "findDanglingMetadataDialog";
    private final static String deleteDisconnectedKey = "deleteDisconnected";

    private final DataStore preferences;
    /**
     * Starts false; loadSettings replaces it with the stored value.
     */
    private final BooleanProperty deleteDisconnected = new SimpleBooleanProperty(false);
    private final ViewNode project;

    @Inject
    public DanglingMetadataSettings(CustomConfigLoader storage, ViewNode project) {
        preferences = storage.getSettings().namespace(preferencesNodeName);
        this.project = project;
        // The default is registered before loading, so getBoolean has a value to return when
        // nothing was saved yet.
        applyDefaults();
        loadSettings();
    }

    private void applyDefaults() {
        preferences.putTransientBoolean(deleteDisconnectedKey, false);
    }

    private void loadSettings() {
        deleteDisconnected.set(preferences.getBoolean(deleteDisconnectedKey));
    }

    private void saveSettings() {
        preferences.putBoolean(deleteDisconnectedKey, deleteDisconnected.get());
    }

    BooleanProperty deleteDisconnectedProperty() {
        return deleteDisconnected;
    }

    ExportOptions createOptions() {
        // Saving here is the only write to the preferences, so the value persists only when
        // options are created.
        saveSettings();
        return new ExportOptions(deleteDisconnected.get());
    }

    public String getTitle() {
        // Used by the dialog header to name the project.
        return project.getName();
    }
}
