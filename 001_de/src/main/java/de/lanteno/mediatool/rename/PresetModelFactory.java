/*
 * Builds a new PresetModelBuilder per call from its field-injected preset store and variable
 * registry.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class PresetModelFactory {
	@Inject
	FileNamingPresetService presetStore;
	@Inject
	VariableRegistry actions;
	
	public PresetModelBuilder create() {
		return new PresetModelBuilder(presetStore, actions);
	}
}
