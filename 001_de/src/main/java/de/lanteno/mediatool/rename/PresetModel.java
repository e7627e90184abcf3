/*
 * Loads the presets for a set of variable contexts, picks an initial selection from a per-context
 * history kept in preferences, and moves each new selection to the front of that history. run()
 * must come first: it fixes the history key from the primary context, fills the preset list, sets
 * the selected preset and only then subscribes itself as a change listener, so the initial choice
 * is not recorded. sortedPresets is a live view of presets ordered by the default comparator for
 * display, and reloadPresets refreshes the list while trying to keep a selection.
 */
package de.lanteno.mediatool.rename;

import com.google.common.collect.ImmutableSet;

import de.lanteno.base.ThrowingTask;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import javax.inject.Inject;

import static de.lanteno.listeners.ListenerGroup.addChangeListener;
import static de.lanteno.listeners.ListenerGroup.addListChangeListener;
import static de.lanteno.d.ObservableLists.observableList;
import static de.lanteno.mediatool.rename.FileNamingPresetUtils.defaultComparator;
import static de.lanteno.mediatool.variables.VariableContexts.findPrimary;
import static java.util.stream.Collectors.toMap;

public class PresetModel implements
        ThrowingTask,
        ChangeListener<Preset>
{
    private static final String PRESET_HISTORY_KEY = "fileNamingPresetHistory";

    private final ObservableList<Preset> presets = observableList();
    private final SortedList<Preset> sortedPresets = new SortedList<>(presets, defaultComparator());

    @Inject Property<Preset> selectedPreset;
    @Inject Set<VariableContext> modes;
    @Inject FileNamingPresetService presetStore;
    @Inject VariableRegistry registry;
    @Inject CustomConfigLoader preferences;

    private String historyKey;
    private ListenerGroup listenerSubscription;

    /**
     * The context's string form is appended, for example context X gives
     * "fileNamingPresetHistory.X", so each primary context has its own history.
     */
    static String historyKeyFor(VariableContext context)
    {
        return PRESET_HISTORY_KEY + "." + context;
    }


    @Override
    public void run()
    {
        // A null set becomes an empty one so findPrimary and the store always receive a set.
        if (modes == null)
        {
            modes = ImmutableSet.of();
        }

        historyKey = historyKeyFor(findPrimary(modes));

        presets.addAll(presetStore.findPresetsForTypes(modes));
        final Preset initialValue = findInitialPreset();
        selectedPreset.setValue(initialValue);
        listenerSubscription = addChangeListener(listenerSubscription, selectedPreset, this);
    }


    private Preset findInitialPreset()
    {
        // Stored history is most recent first and is null when nothing has been saved yet.
        String[] presetNames = preferences.getSettings().getStringArray(historyKey);
        if (presetNames == null)
        {
            presetNames = new String[0];
        }
        // Preset ids must be unique in the list, since toMap throws IllegalStateException on a
        // duplicate key.
        final Map<String, Preset> names = presets.stream().collect(toMap(
                Preset::getName,
                Function.identity()));

        // Returns a copy of the first history entry still present, or the store's default; for
        // example, history ["b","a"] with presets {a, c} yields a copy of a.
        return Arrays.stream(presetNames)
                .filter(names::containsKey)
                .findFirst()
                .map(names::get)
                .map(Preset::new)
                .orElseGet(() -> presetStore.getDefaultPreset(modes));
    }


    /**
     * Moves the chosen id to the front without duplicates: history ["a","b","c"] with "b" selected
     * becomes ["b","a","c"], and an unseen "d" becomes ["d","a","b","c"]; a null selection is
     * ignored.
     */
    public void recordHistory(ObservableValue<? extends Preset> observable, Preset oldValue, Preset newValue)
    {
        if (newValue == null)
        {
            return;
        }
        final String selectedPreset = newValue.getName();
        String[] presetList = preferences.getSettings().getStringArray(historyKey);
        if (presetList == null)
        {
            presetList = new String[0];
        }

        final ArrayList<String> history = new ArrayList<>(Arrays.asList(presetList));
        history.remove(selectedPreset);
        history.add(0, selectedPreset);

        final String[] updated = history.toArray(new String[history.size()]);
        preferences.getSettings().putStringArray(historyKey, updated);
    }


    /**
     * Replaces the list contents, then selects the list entry equal to the given preset (matched
     * by id), otherwise the entry for the initial preset; when even that is not in the list, the
     * initial preset object itself is selected.
     */
    public void reloadPresets(Preset selected)
    {
        final List<Preset> presets = presetStore.findPresetsForTypes(modes);
        this.presets.setAll(presets);
        int indexToSelect = -1;
        if (selected != null)
        {
            indexToSelect = this.presets.indexOf(selected);
        }

        if (indexToSelect < 0)
        {
            final Preset initialPreset = findInitialPreset();
            // findInitialPreset returns a copy, so this lookup relies on equals by id to find the
            // listed instance.
            indexToSelect = this.presets.indexOf(initialPreset);
            if (indexToSelect < 0)
            {
                selectedPreset.setValue(initialPreset);
                return;
            }
        }

        selectedPreset.setValue(this.presets.get(indexToSelect));
    }


    public ObservableList<Preset> getSortedPresets() {
        return sortedPresets;
    }


    public Property<Preset> getSelectedPreset() {
        return selectedPreset;
    }


    @Override
    public void changed(ObservableValue<? extends Preset> observable, Preset oldValue, Preset newValue)
    {
        recordHistory(observable, oldValue, newValue);
    }
}
