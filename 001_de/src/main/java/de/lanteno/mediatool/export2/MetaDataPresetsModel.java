/*
 * Holds the selectable list of metadata presets, the chosen preset and a time range for the assign
 * dialog. Every list built here starts with the shared EMPTY_PRESET, followed by the store's
 * presets sorted ascending. The last chosen preset id is kept in settings under one key: the
 * constructor restores it and createSelection writes it.
 */
package de.lanteno.mediatool.export2;

import com.google.common.base.Strings;

import de.lanteno.base.Comparators;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;

public class MetaDataPresetsModel {

    private static final String LAST_USED_PRESET_KEY = "lastUsedMetaDataPreset";
    /**
     * Marker for "no preset". createSelection compares against it by identity.
     */
    public static final MetaDataPreset EMPTY_PRESET = MetaDataPreset.create();

    private final Property<MetaDataPreset> selectedPreset;
    private final ObservableList<MetaDataPreset> presets;
    private final DescriptiveMetadataStore metaDataService;
    private final DataStore settings;
    private Instant rangeStart;
    private Instant rangeEnd;

    @Inject
    public MetaDataPresetsModel(DescriptiveMetadataStore metaDataService, CustomConfigLoader settingsLoader) {
        // The range starts as the widest Instant span until setRangeStart or setRangeEnd narrows
        // it.
        this.rangeStart = Instant.MIN;
        this.rangeEnd = Instant.MAX;
        this.metaDataService = metaDataService;
        selectedPreset = new SimpleObjectProperty<MetaDataPreset>(EMPTY_PRESET);
        presets = FXCollections.observableArrayList();
        presets.addAll(buildPresetList());
        settings = settingsLoader.getSettings();
        // A missing key or an empty id keeps EMPTY_PRESET, and an id the store no longer returns
        // also falls back to EMPTY_PRESET.
        if (settings.contains(LAST_USED_PRESET_KEY)) {
            String lastUsed = settings.getString(LAST_USED_PRESET_KEY);
            if (!Strings.isNullOrEmpty(lastUsed)) {
                selectedPreset.setValue(metaDataService.getPreset(lastUsed)
                .map(MetaDataPreset::fromSettings).orElse(EMPTY_PRESET));
            }
        }
    }

    public Property<MetaDataPreset> selectedPresetProperty() {
        return selectedPreset;
    }

    public ObservableList<MetaDataPreset> getPresets() {
        return presets;
    }

    public MarkerTimeRange createSelection() {
        MetaDataPreset value = selectedPreset.getValue();
        // For example, choosing a preset with id X stores X and returns a range that carries that
        // preset's settings. Choosing EMPTY_PRESET stores an empty string and returns null
        // settings, so nothing is restored next time.
        if (value != EMPTY_PRESET) {
            settings.putString(LAST_USED_PRESET_KEY, value.getId());
            return new MarkerTimeRange(value.toSettings(), rangeStart, rangeEnd);
        }
        settings.putString(LAST_USED_PRESET_KEY, "");
        return new MarkerTimeRange(null, rangeStart, rangeEnd);

    }

    public void setRangeStart(Instant rangeStart) {
        this.rangeStart = rangeStart;
    }

    public void setRangeEnd(Instant rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public void refresh() {
        presets.setAll(buildPresetList());
        // If the selected preset is not in the rebuilt list by equals, the selection resets to
        // EMPTY_PRESET.
        if (!presets.contains(selectedPreset.getValue())) {
            selectedPreset.setValue(EMPTY_PRESET);
        }
    }

    private List<MetaDataPreset> buildPresetList() {
        ArrayList<MetaDataPreset> list = new ArrayList<>();
        list.add(EMPTY_PRESET);
        list.addAll(metaDataService.getPresets().stream()
                .map(MetaDataPreset::fromSettings)
                .sorted(Comparators.ascendingOrder())
                .collect(Collectors.toList()));
        return list;
    }

}
