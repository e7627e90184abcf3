/*
 * Keeps the editable list of metadata presets, loaded from and saved to a
 * DescriptiveMetadataStore. Edits are recorded rather than saved at once. Adding, copying,
 * removing or changing a preset puts it in changedPresets and marks the DirtyTracker. apply then
 * saves each changed preset still listed, deletes changed ones no longer listed, reloads and
 * clears the record. run must be called before the change listener and hasSelection exist.
 */
package de.lanteno.mediatool.export2;

import com.google.common.base.Strings;

import de.lanteno.base.Comparators;
import de.lanteno.base.UniqueNames;
import de.lanteno.base.ThrowingTask;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.DirtyTracker;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User interface state for managing multiple meta data presets.
 */
public class PresetManager implements ThrowingTask {

    private static final Logger LOG = LoggerFactory.getLogger(PresetManager.class.getName());

    /**
     * The list is built with an extractor, so a change to any listed property of a preset fires an
     * update event for that element, which run's listener turns into a change mark.
     */
    private final ObservableList<MetaDataPreset> presets;
    private final DirtyTracker changeTracker = new DirtyTracker(true, false);
    private final Set<MetaDataPreset> changedPresets = new HashSet<>();
    /**
     * This sorted view is what callers get. The indexes used to pick a new selection after a
     * removal refer to this view, not to presets.
     */
    private final SortedList<MetaDataPreset> sortedPresets;
    private final Property<MetaDataPreset> selected;
    private final DescriptiveMetadataStore store;
    private ObservableValue<Boolean> hasSelection;

    @Inject
    public PresetManager(DescriptiveMetadataStore store) {
        this.store = store;
        this.selected = new SimpleObjectProperty<>();
        this.presets = FXCollections.observableArrayList(preset -> new Observable[] {
                preset.nameProperty(),
                preset.descriptionProperty(),
                preset.sourceProperty(),
                preset.notesProperty(),
                preset.keywordsProperty(),
                preset.formatProperty(),
                preset.titleProperty(),
                preset.creatorProperty(),
                preset.copyrightProperty(),
                preset.getEntries()
        });
        this.sortedPresets = new SortedList<>(presets, Comparators.ascendingOrder());
    }

    @Override
    public void run() {
        // When the store holds no presets, a demo preset is added and selected but not marked
        // changed, so apply saves it only once it has been edited.
        reload();
        if (sortedPresets.size() > 0) {
            this.selected.setValue(sortedPresets.get(0));
        } else {
            MetaDataPreset preset = MetaDataPreset.create();
            preset.setName(Resources.getText("ManageMetaDataPresetsDialog.DemoPreset.Name"));
            presets.add(preset);
            select(preset);
        }
        hasSelection = Bindings.createBooleanBinding(() -> selected.getValue() != null, selected);
        // The listener is registered after the first load, so the presets reload added here count
        // as no change. Later reloads use setAll, which reports replacements rather than updates,
        // so they mark nothing either.
        presets.addListener((ListChangeListener<MetaDataPreset>) change -> {
            while (change.next()) {
                if (change.wasUpdated()) {
                    for (int i = change.getFrom(); i < change.getTo(); i++) {
                        MetaDataPreset changed = presets.get(i);
                        markChanged(changed);
                        LOG.debug(MessageFormat.format("Preset ''{0}'' changed at index {1}", changed, i));
                    }
                }
            }
        });
    }

    private void markChanged(MetaDataPreset preset) {
        changedPresets.add(preset);
        changeTracker.setDirty(true);
    }

    private void clearChanged() {
        changedPresets.clear();
        changeTracker.setDirty(false);
    }

    /**
     * The index comes from the sorted view before removal, so the preset that moves into that slot
     * is selected, or else the new last one. Removing index 2 of 3 selects index 1, and removing
     * the only preset selects nothing.
     */
    public void removeSelected() {
        MetaDataPreset value = this.selected.getValue();
        if (value != null) {
            int index = sortedPresets.indexOf(value);
            presets.remove(value);
            if (index >= 0) {
                markChanged(value);
                int newIndex = Math.min(index, sortedPresets.size() - 1);
                if (newIndex >= 0) {
                    select(sortedPresets.get(newIndex));
                } else {
                    select(null);
                }
            }
        }
    }

    public void addPreset() {
        MetaDataPreset preset = MetaDataPreset.create();
        preset.setName(UniqueNames.uniqueName(Resources.getText("ManageMetaDataPresetsDialog.DemoPreset.Name"), presets));
        presets.add(preset);
        select(preset);
        markChanged(preset);
    }

    public void copySelected() {
        MetaDataPreset selected = this.selected.getValue();
        MetaDataPreset preset;
        if (selected == null) {
            preset = MetaDataPreset.create();
        } else {
            // A preset with a null or empty name is copied with a null name instead of a derived
            // unique one.
            String name = Strings.isNullOrEmpty(selected.getName())
                    ? null
                    : UniqueNames.uniqueName(selected.getName(), presets);
            preset = MetaDataPreset.copy(selected, name);
        }
        presets.add(preset);
        select(preset);
        markChanged(preset);
    }

    /**
     * The selection is read first because reload may clear it. reselect restores it only if the
     * reloaded list contains it. Saves and deletes both run before reload, so the reloaded list
     * reflects them.
     */
    public void apply() {
        MetaDataPreset selected = getSelected();

        presets.stream()
                .filter(this::isChanged)
                .forEach(preset -> store.savePreset(preset.toSettings()));
        changedPresets.stream()
                .filter(preset -> !presets.contains(preset))
                .forEach(preset -> store.deletePreset(preset.toSettings()));

        reload();
        reselect(selected);
        clearChanged();
    }

    private MetaDataPreset getSelected() {
        return selected.getValue();
    }

    private void reselect(MetaDataPreset selected) {
        if (presets.contains(selected)) {
            select(selected);
        }
    }

    /**
     * Replaces every element with fresh presets built from the store's settings. It then selects
     * the element at the old selection's indexOf position, or clears the selection when that
     * lookup fails.
     */
    private void reload() {
        // refresh presets
        presets.setAll(store.getPresets().stream().map(MetaDataPreset::fromSettings).collect(Collectors.toList()));
        if (selected.getValue() != null) {
            int index = presets.indexOf(selected.getValue());
            if (index >= 0) {
                select(presets.get(index));
            } else {
                select(null);
            }
        }
    }

    public Property<MetaDataPreset> selectedProperty() {
        return selected;
    }

    private void select(@Nullable MetaDataPreset preset) {
        this.selected.setValue(preset);
    }

    public ObservableList<MetaDataPreset> getPresets() {
        return sortedPresets;
    }

    public ObservableValue<Boolean> hasSelectionValue() {
        return hasSelection;
    }

    /**
     * Returns the same binding as hasSelectionValue; both are null until run has been called.
     */
    public ObservableValue<Boolean> hasSelectionBinding() {
        return hasSelection;
    }

    public DirtyTracker getChangeTracker() {
        return changeTracker;
    }

    public boolean isChanged(MetaDataPreset preset) {
        return changedPresets.contains(preset);
    }

    @SuppressWarnings("unused")
    public DescriptiveMetadataStore getStore() {
        return store;
    }
}
