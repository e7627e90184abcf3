/*
 * Holds the refresh dialog's two choices as boolean properties, stored in the refreshDialog
 * preference namespace, and mirrors them into one CacheClearOptions built from its defaults.
 * Listeners keep the two in step: the index flag sets refreshIndex, and the cache flag adds or
 * removes extraction kinds. getOptions writes the choices back before it returns the shared
 * options object.
 */
package de.lanteno.mediatool.browse.refresh;

import de.lanteno.datastore.AppStorage;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.process.Platform;

import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;

import javax.inject.Inject;

public class ClearOptionsModel {

    private static final String CLEAR_INDEX_KEY = "clearIndex";
    private static final String CLEAR_CACHE_KEY = "clearCache";

    /**
     * Kinds switched by the cache flag. FOLDER_MEDIA_CONTAINER_INFO comes from the defaults and is
     * not in this set, so it stays selected whichever way the flag is set.
     */
    private static final Set<ExtractionKind> INDEX_TYPES = Set
            .of(ExtractionKind.TECHNICAL_METADATA,
                    ExtractionKind.THUMBNAILS,
                    ExtractionKind.KEYFRAMES);

    private final DataStore preferences;

    private final CacheClearOptions options = CacheClearOptions.defaults();

    private final SimpleBooleanProperty clearIndexProperty = new SimpleBooleanProperty();
    private final SimpleBooleanProperty clearCacheProperty = new SimpleBooleanProperty();
    private final BooleanBinding anyClearSelected;

    @Inject
    public ClearOptionsModel(AppStorage settings) {
        preferences = settings.getDataStore().namespace(RefreshAction.PREFERENCES_NODE_NAME);

        clearIndexProperty.addListener((value, oldValue, newValue) ->
                options.setRefreshIndex(newValue));
        clearCacheProperty.addListener((value, oldValue, newValue) ->
                applyCacheSelection(newValue));

        anyClearSelected = Bindings.createBooleanBinding(() ->
                clearIndexProperty.get() || clearCacheProperty.get(),
                clearIndexProperty, clearCacheProperty);

        // The defaults are written first, so that loadSettings finds both keys on a first run:
        // index true, cache false.
        writeDefaults();
        loadSettings();

        // the index refresh is always selected initially
        clearIndexProperty.setValue(true);
        // The stored index flag is overridden here. refreshIndex is set directly because
        // setValue(true) raises no change event when the loaded value was already true.
        options.setRefreshIndex(clearIndexProperty.get());
        // A listener fires only on a change. A stored cache flag of false leaves the property
        // false with no event, so this call removes the three kinds (and the AVFoundation kind on
        // Mac), leaving FOLDER_MEDIA_CONTAINER_INFO.
        applyCacheSelection(clearCacheProperty.get());
    }

    SimpleBooleanProperty getClearCacheProperty() {
        return clearCacheProperty;
    }

    BooleanBinding getAnyClearSelected() {
        return anyClearSelected;
    }

    /**
     * Each call saves the current choices and returns the same mutable instance.
     */
    CacheClearOptions getOptions() {
        saveSettings();
        return options;
    }

    private void applyCacheSelection(boolean selected) {
        if (selected) {
            options.includeAll(INDEX_TYPES);

            if (Platform.isMac()) {
                options.include(ExtractionKind.AVFOUNDATION_METADATA);
            }
        } else {
            options.excludeAll(INDEX_TYPES);

            if (Platform.isMac()) {
                options.exclude(ExtractionKind.AVFOUNDATION_METADATA);
            }
        }
    }

    private void writeDefaults() {
        if (!preferences.contains(CLEAR_INDEX_KEY)) {
            preferences.putBoolean(CLEAR_INDEX_KEY, true);
        }
        if (!preferences.contains(CLEAR_CACHE_KEY)) {
            preferences.putBoolean(CLEAR_CACHE_KEY, false);
        }
    }

    private void loadSettings() {
        clearIndexProperty.setValue(preferences.getBoolean(CLEAR_INDEX_KEY));
        clearCacheProperty.setValue(preferences.getBoolean(CLEAR_CACHE_KEY));
    }

    private void saveSettings() {
        preferences.putBoolean(CLEAR_INDEX_KEY, clearIndexProperty.get());
        preferences.putBoolean(CLEAR_CACHE_KEY, clearCacheProperty.get());
    }
}
