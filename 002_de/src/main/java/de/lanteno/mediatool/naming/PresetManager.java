/*
 * Keeps the state for editing naming presets. It loads them from PresetService into an observable
 * list, exposes them sorted, tracks which presets were edited, added or deleted, and writes the
 * whole list back on save. The fields marked @Inject must be filled before run is called. run
 * loads the list, builds the canDelete and hasSelection bindings and starts listening for edits,
 * so those two getters return null until then. changedPresets and changeTracker move together:
 * markChanged enables apply and clearChanged disables it.
 */
package de.lanteno.mediatool.naming;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingRunnable;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mediatool.variables.Variables;
import de.lanteno.swing.builder.WritableDialogEnablement;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresetManager implements ThrowingRunnable {
    private static final Logger logger = LoggerFactory.getLogger(PresetManager.class.getName());

    /**
     * Backing list in store order; this is the list that is edited and saved, while sortedPresets
     * is only a view of it.
     */
    private final ObservableList<NamingPreset> presets;
    private final WritableDialogEnablement changeTracker = new WritableDialogEnablement(true, false);
    private final Set<NamingPreset> changedPresets = new HashSet<>();
    private final SortedList<NamingPreset> sortedPresets;

    private ObservableValue<Boolean> canDelete;
    private ObservableValue<Boolean> hasSelection;
    
    @Inject
    private Property<NamingPreset> selected;
    @Inject
    private PresetService presetStore;
    @Inject
    protected VariableRegistry variableResolver;
    
    public PresetManager() {
        // The extractor makes the list fire update changes whenever a preset's title or file-name
        // pattern property changes; the listener added in run turns these into change marks.
        presets = FXCollections.observableArrayList(p -> new Observable[] {p.titleProperty(), p.fileNamePatternProperty()});
        // A live sorted view over presets, ordered by PresetUtils' comparator; positions in it
        // differ from positions in presets.
        sortedPresets = new SortedList<>(presets, PresetUtils.getPresetComparator());
    }

    @Override
    public void run() {
        Preconditions.checkNotNull(presetStore);
        Preconditions.checkNotNull(selected);

        // setAll in reloadPresets produces replace changes, not updates, so neither this load nor
        // later reloads mark presets as changed.
        reloadPresets();
    
        // Recomputed whenever selected changes: only a non-null, user-defined preset may be
        // deleted, matching the check in deleteSelected.
        canDelete = Bindings.createBooleanBinding(() -> {
            NamingPreset ph = selected.getValue();
            return ph != null && ph.isUserDefined();
        }, selected);
    
        hasSelection = Bindings.createBooleanBinding(() -> 
                selected.getValue() != null, selected);
        
        presets.addListener((ListChangeListener.Change<? extends NamingPreset> chg) -> {
            while(chg.next()) {
                if(chg.wasUpdated()) {
                    // The range getFrom to getTo is half-open, so each updated index is visited
                    // once; the indexes refer to presets, not to the sorted view.
                    for(int i = chg.getFrom(); i < chg.getTo(); i++) {
                        NamingPreset chp = presets.get(i);
                        markChanged(chp);
                        logger.debug(MessageFormat.format("Preset ''{0}'' changed at index {1}", chp, i));
                    }
                }
            }
        });
    }

    private void markChanged(NamingPreset preset) {
        changedPresets.add(preset);
        changeTracker.setApplyEnabled(true);
    }
    
    private void clearChanged() {
        changedPresets.clear();
        changeTracker.setApplyEnabled(false);
    }
    
    public void deleteSelected() {
        NamingPreset preset = selected.getValue();
        if(preset != null && preset.isUserDefined()) {
            // The position is taken in the sorted view before removal, so the next selection stays
            // at the same position. Example: deleting index 3 of 5 selects the preset that moves
            // up to index 3; deleting index 4, the last, selects the new last at index 3.
            int index = sortedPresets.indexOf(preset);
            presets.remove(preset);
            if(index >= 0) {
                // The removed preset is still marked, so apply becomes enabled for the deletion.
                markChanged(preset);
                selected.setValue(sortedPresets.get(Math.min(index, sortedPresets.size()-1)));
            }
        }
    }
    
    public void duplicateSelected() {
        NamingPreset ph = selected.getValue();
        // The copy gets a name unique among the current presets and is always user-defined, so it
        // can be deleted later even when its source could not.
        NamingPreset duplicated = PresetUtils.createUniquePreset(ph.getName(), presets);
        duplicated.setDescription(ph.getDescription());
        duplicated.setFileNamePattern(ph.getFileNamePattern());
        duplicated.setUserDefined(true);
        
        presets.add(duplicated);
        selected.setValue(duplicated);
        markChanged(duplicated);
    }
    
    public void save() {
        // The selection is remembered first, because reloadPresets may replace it with the
        // reloaded equal instance or with null.
        NamingPreset ph = currentPreset();
        presetStore.replacePresets(presets);
        reloadPresets();
        // contains uses equals, so a preset in the reloaded list that equals the remembered one
        // becomes selected again.
        selectIfPresent(ph);
        clearChanged();
    }

    private NamingPreset currentPreset() {
        return selected.getValue();
    }

    private void selectIfPresent(NamingPreset p) {
        if(presets.contains(p)) {
            selected.setValue(p);
        }
    }
    
    private void reloadPresets() {
        presets.setAll(presetStore.getAllPresets());

        // Re-points the selection at the equal object in the fresh list, so the selection and the
        // list share instances; when no equal preset exists, the selection is cleared.
        if(selected.getValue() != null) {
            int index = presets.indexOf(selected.getValue());
            if(index >= 0) {
                selected.setValue(presets.get(index));
            } else {
                selected.setValue(null);
            }
        }
    }

    public Set<Variable> getSupportedKinds() {

        Set<Variable> result = variableResolver.findWithAnyFlag(Variables.ALL_KINDS);

        return result;
    }
    
    public Property<NamingPreset> getSelected() {
        return selected;
    }
    
    public ObservableList<NamingPreset> getSortedPresets() {
        return sortedPresets;
    }

    public ObservableValue<Boolean> getCanDelete() {
        return canDelete;
    }
    
    public ObservableValue<Boolean> getHasSelection() {
        return hasSelection;
    }

    public WritableDialogEnablement getChangeTracker() {
        return changeTracker;
    }
    
    public boolean isChanged(NamingPreset preset) {
        return changedPresets.contains(preset);
    }
}
