/*
 * Holds the editable list of naming presets, a sorted view of it, the current selection, and the
 * presets changed since the last save. run loads the presets from the store, builds the canDelete
 * and hasSelection bindings from the selection and starts listening for property changes. It needs
 * the injected store and selection, and the binding getters return null until it has run. Delete,
 * duplicate and property edits mark presets dirty; save writes the whole list back, reloads it and
 * clears the dirty state.
 */
package de.lanteno.mediatool.rename;

import com.google.common.base.Preconditions;

import de.lanteno.base.ThrowingTask;
import de.lanteno.mediatool.variables.Variable;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.mediatool.variables.Variables;
import de.lanteno.swing.dialog.DirtyTracker;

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

public class PresetManager implements ThrowingTask {

	private static final Logger LOG = LoggerFactory.getLogger(PresetManager.class.getName());
	
	private final ObservableList<Preset> presets;
	private final DirtyTracker dirtyTracker = new DirtyTracker(true, false);
	private final Set<Preset> dirtyPresets = new HashSet<>();
	
	private final SortedList<Preset> sortedPresets;

	private ObservableValue<Boolean> canDelete;
	private ObservableValue<Boolean> hasSelection;

	@Inject
	private Property<Preset> selection;
	
	@Inject
	private FileNamingPresetService presetStore;
	
	@Inject
	protected VariableRegistry actions;
	
	public PresetManager() {
		// Observable list will automaticaly update the internal state of SortedList if observable properties change.
		presets = FXCollections.observableArrayList(p -> new Observable[] { p.getNameProperty(), p.getFilePatternProperty() });
		sortedPresets = new SortedList<>(presets, FileNamingPresetUtils.defaultComparator());
	}
	
	@Override
	public void run() {
		Preconditions.checkNotNull(presetStore);
		Preconditions.checkNotNull(selection);
		reload();
		
		canDelete = Bindings.createBooleanBinding(() -> {
			Preset p = selection.getValue();
			return p != null && p.getEnabled();
		}, selection);
		
		hasSelection = Bindings.createBooleanBinding(() -> selection.getValue() != null, selection);

		// Only update events count; the setAll in reload is a replacement, not an update, so
		// loading never marks presets dirty.
		presets.addListener((ListChangeListener<Preset>) c -> {
			while (c.next()) {
				if (c.wasUpdated()) {
					for (int i = c.getFrom(); i < c.getTo(); i++) {
						Preset p = presets.get(i);
						markDirty(p);

						LOG.debug(MessageFormat.format("Preset ''{0}'' changed at index {1}", p, i));
					}
				}
			}
		});
	}
	
	private void markDirty(Preset preset) {
		dirtyPresets.add(preset);
		dirtyTracker.setDirty(true);
	}
	
	private void clearDirty() {
		dirtyPresets.clear();
		dirtyTracker.setDirty(false);
	}
	
	public void deleteSelected() {
		Preset p = selection.getValue();
		if(p != null && p.getEnabled()) {
			// Example: sorted [A, B, C]; deleting C at index 2 selects B, and deleting B at index
			// 1 selects C, which moves into that slot. An empty list selects null.
			int i = sortedPresets.indexOf(p);
			presets.remove(p);
			if(i >= 0) {
				markDirty(p);
				selection.setValue(sortedPresets.isEmpty() ? null : sortedPresets.get(Math.min(i, sortedPresets.size() - 1)));
			}
		}
	}
	
	public void duplicateSelected() {
		Preset old = selection.getValue();
		// Throws NullPointerException when nothing is selected.
		Preset o = FileNamingPresetUtils.createPreset(old.getName(), presets);
		o.setTag(old.getTag());
		o.setFilePattern(old.getFilePattern());
		o.setEnabled(true);
		presets.add(o);
		selection.setValue(o);
		markDirty(o);
	}
	
	public void save() {
		Preset s = getSelected();
		presetStore.replacePresets(presets);
		reload();
		selectIfPresent(s);
		clearDirty();
	}

	private Preset getSelected() {
		return selection.getValue();
	}

	/**
	 * Looks up by equals, so the selection becomes the instance held in the reloaded list.
	 */
	private void selectIfPresent(Preset s) {
		int i = presets.indexOf(s);
		if(i >= 0) {
			selection.setValue(presets.get(i));
		}
	}

	private void reload() {
		// The selection is swapped for the equal instance in the fresh list, or cleared when the
		// store no longer has one, so it never points at an object outside the list.
		presets.setAll(presetStore.getPresets());
		if(selection.getValue() != null) {
			int i = presets.indexOf(selection.getValue());
			if(i >= 0) {
				selection.setValue(presets.get(i));	
			} else {
				selection.setValue(null);
			}
		}
	}
	
	public Set<Variable> getMenuActions() {
		return actions.findWithAnyFlag(Variables.ALL_KINDS);
	}
	
	public Property<Preset> getSelection() {
		return selection;
	}
	
	public ObservableList<Preset> getSortedPresets() {
		return sortedPresets;
	}
	
	public ObservableValue<Boolean> getCanDelete() {
		return canDelete;
	}
	
	public ObservableValue<Boolean> getHasSelection() {
		return hasSelection;
	}
	
	public DirtyTracker getDirtyTracker() {
		return dirtyTracker;
	}
	
	/**
	 * Membership goes through a HashSet, so it relies on the preset's equals and hashCode.
	 */
	public boolean isDirty(Preset preset) {
		return dirtyPresets.contains(preset);
	}
}
