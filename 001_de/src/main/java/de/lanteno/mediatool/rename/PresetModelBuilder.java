/*
 * Gathers what a PresetManager and its ManageFileNamingPresetsDialog are built with. The
 * constructor fixes the preset store and variable registry, and chaining setters add a selection
 * property and an owner window. The @InjectedField fields hold these values, and the getters
 * expose them.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;

import javafx.beans.property.Property;

public class PresetModelBuilder extends ComponentProvider<PresetManager, ManageFileNamingPresetsDialog> {

	@InjectedField
	private final FileNamingPresetService presetStore;
	@InjectedField
	private final VariableRegistry actions;

	@InjectedField
	private Property<Preset> selection;
	@InjectedField
	private Window owner;

	/**
	 * Package-private; PresetModelFactory calls it with its injected store and registry.
	 */
	PresetModelBuilder(FileNamingPresetService componentLoader, VariableRegistry actions) {
		super(PresetManager.class, ManageFileNamingPresetsDialog.class);
		this.presetStore = componentLoader;
		this.actions = actions;
	}
	
	public Property<Preset> getSelection() {
		return selection;
	}
	
	public PresetModelBuilder setSelection(Property<Preset> selection) {
		this.selection = selection;
		return this;
	}
	
	public Window getOwner() {
		return owner;
	}
	
	public PresetModelBuilder setOwner(Window owner) {
		this.owner = owner;
		return this;
	}

	public FileNamingPresetService getPresetStore() {
		return presetStore;
	}
	
	public VariableRegistry getActions() {
		return actions;
	}
}
