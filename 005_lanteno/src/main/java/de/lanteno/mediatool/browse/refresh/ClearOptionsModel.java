package de.lanteno.mediatool.browse.refresh;

import de.lanteno.app.preferences.PreferenceStore;
import de.lanteno.media.components.cache.MetadataType;
import de.lanteno.media.components.context.ApplicationContext;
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
     * FOLDER_MEDIA_CONTAINER_INFO is not in this set, so unticking the cache box never removes it
     * from the defaults.
     */
    private static final Set<MetadataType> INDEX_TYPES = Set
            .of(MetadataType.TECHNICAL_METADATA,
                    MetadataType.THUMBNAILS,
                    MetadataType.KEYFRAMES);

    private final PreferenceStore preferences;

    private final CacheClearOptions options = CacheClearOptions.defaults();

    private final SimpleBooleanProperty clearIndexProperty = new SimpleBooleanProperty();
    private final SimpleBooleanProperty clearCacheProperty = new SimpleBooleanProperty();
    private final BooleanBinding anyClearSelected;

    @Inject
    public ClearOptionsModel(ApplicationContext settings) {
        preferences = settings.getPreferences().node(RefreshAction.PREFERENCES_NODE_NAME);

        clearIndexProperty.addListener((value, oldValue, newValue) ->
                options.setRefreshIndex(newValue));
        clearCacheProperty.addListener((value, oldValue, newValue) ->
                applyCacheSelection(newValue));

        anyClearSelected = Bindings.createBooleanBinding(() ->
                clearIndexProperty.get() || clearCacheProperty.get(),
                clearIndexProperty, clearCacheProperty);

        // Defaults must be registered before loadSettings reads them. On first run the index then
        // reads true and the cache reads false.
        writeDefaults();
        loadSettings();

        // the index refresh is always selected initially
        clearIndexProperty.setValue(true);
        // Listeners fire only on change, and loading false into a property that is already false
        // fires nothing. Hence both values are pushed into options explicitly. On first run the
        // options end up holding only FOLDER_MEDIA_CONTAINER_INFO.
        options.setRefreshIndex(clearIndexProperty.get());
        applyCacheSelection(clearCacheProperty.get());
    }

    SimpleBooleanProperty getClearCacheProperty() {
        return clearCacheProperty;
    }

    BooleanBinding getAnyClearSelected() {
        return anyClearSelected;
    }

    /**
     * Stores the current checkbox states in preferences every time the options are read.
     */
    CacheClearOptions getOptions() {
        saveSettings();
        return options;
    }

    private void applyCacheSelection(boolean selected) {
        if (selected) {
            options.includeAll(INDEX_TYPES);

            if (Platform.isMac()) {
                options.include(MetadataType.AVFOUNDATION_METADATA);
            }
        } else {
            options.excludeAll(INDEX_TYPES);

            if (Platform.isMac()) {
                options.exclude(MetadataType.AVFOUNDATION_METADATA);
            }
        }
    }

    private void writeDefaults() {
        preferences.setDefault(CLEAR_INDEX_KEY, true);
        preferences.setDefault(CLEAR_CACHE_KEY, false);
    }

    private void loadSettings() {
        clearIndexProperty.setValue(preferences.getBoolean(CLEAR_INDEX_KEY));
        clearCacheProperty.setValue(preferences.getBoolean(CLEAR_CACHE_KEY));
    }

    private void saveSettings() {
        preferences.setBoolean(CLEAR_INDEX_KEY, clearIndexProperty.get());
        preferences.setBoolean(CLEAR_CACHE_KEY, clearCacheProperty.get());
    }
}
