/*
 * Drives a preset picker. run() loads the presets that fit the injected contexts, selects the most
 * recently chosen one that is still available (or else the service default), and only then starts
 * listening to the selection. Each later selection change moves that preset's id to the front of a
 * history stored per primary context in the app's data store. refreshPresets reloads the list and
 * reselects, and sortedPresets offers a name-ordered view for display.
 */
package de.lanteno.mediatool.naming;

import com.google.common.collect.ImmutableSet;

import de.lanteno.storage.AppStorage;
import de.lanteno.base.ThrowingRunnable;
import de.lanteno.listeners.ListenerGroup;
import de.lanteno.observable.ObservableLists;
import de.lanteno.mediatool.variables.Context;
import de.lanteno.mediatool.variables.ContextUtils;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import javax.inject.Inject;

public class PresetPickerController implements ThrowingRunnable, ChangeListener<NamingPreset> {

    private static final String HISTORY_KEY_PREFIX = "fileNamingPresetHistory";
    private final ObservableList<NamingPreset> presets = ObservableLists.emptyList();
    /**
     * A live view over presets, kept sorted by the preset comparator, which orders by name.
     */
    private final SortedList<NamingPreset> sortedPresets = new SortedList<>(presets, PresetUtils.getPresetComparator());
    @Inject Property<NamingPreset> selectedPreset;
    @Inject Set<Context> contexts;
    @Inject PresetService presetService;
    @Inject VariableRegistry variables;
    @Inject AppStorage preferences;

    private String historyKey;
    private ListenerGroup binding;

    /**
     * Builds the storage key from the prefix, a dot and the context's string form, so each primary
     * context has its own history.
     */
    static String historyKeyFor(Context context){
        return HISTORY_KEY_PREFIX + "." + context;
    }

    @Override
    public void run() {
        // A null context set is treated as empty, so the primary context lookup and the preset
        // lookup still get a non-null set.
        if (contexts == null) {
            contexts = ImmutableSet.of();
        }
        historyKey = historyKeyFor(ContextUtils.primaryContext(contexts));
        presets.addAll(presetService.findPresetsFor(contexts));
        NamingPreset setAfterBindingSettle = resolveInitialPreset();
        selectedPreset.setValue(setAfterBindingSettle);
        // The listener is attached after the initial value is set, so the automatic initial
        // selection is not recorded in the history.
        binding =
                ListenerGroup.addChangeListener(
                        binding,
                        selectedPreset,
                        this);
    }

    private NamingPreset resolveInitialPreset(){
        String[] history = preferences.getDataStore().getStringArray(historyKey);
        if (history == null) {
            history = new String[0];
        }
        Map<String, NamingPreset> index = presets.stream().collect(Collectors.toMap(NamingPreset::getId, p -> p));
        // Takes the first history id that still names a loaded preset and returns a copy of that
        // preset. For history [x, y] where only y is loaded, y wins; with no match the service
        // default is used.
        return Arrays.stream(history).filter(index::containsKey).findFirst().map(index::get).map(NamingPreset::new)
                .orElseGet(() -> presetService.getDefaultPreset(contexts));
    }

    public void recordSelection(ObservableValue<? extends NamingPreset> observable, NamingPreset oldValue, NamingPreset newValue){
        if (newValue == null) {
            return;
        }
        String id = newValue.getId();
        String[] history = preferences.getDataStore().getStringArray(historyKey);
        if (history == null) {
            history = new String[0];
        }
        // Moves the id to the front without duplicates. History [b, a, c] with a selected becomes
        // [a, b, c]; a new id d gives [d, b, a, c].
        ArrayList<String> tmp = new ArrayList<>(Arrays.asList(history));
        tmp.remove(id);
        tmp.add(0, id);
        preferences.getDataStore().putStringArray(historyKey, tmp.toArray(new String[tmp.size()]));
    }

    public void refreshPresets(NamingPreset setAfterwards){
        List<NamingPreset> freshPresets = presetService.findPresetsFor(contexts);
        presets.setAll(freshPresets);
        int index = -1;
        if(setAfterwards != null){
            // indexOf matches by id, so a stale copy of a preset finds its freshly loaded
            // counterpart, and that fresh object is the one selected.
            index = presets.indexOf(setAfterwards);
        }
        if(index < 0){
            index = presets.indexOf(resolveInitialPreset());
        }
        selectedPreset.setValue(presets.get(index));
    }

    public ObservableList<NamingPreset> getSortedPresets() {
        return sortedPresets;
    }

    public Property<NamingPreset> getSelectedPresetProperty() {
        return selectedPreset;
    }

    @Override
    public void changed(ObservableValue<? extends NamingPreset> observable, NamingPreset oldValue, NamingPreset newValue) {
        recordSelection(observable, oldValue, newValue);
    }
}
