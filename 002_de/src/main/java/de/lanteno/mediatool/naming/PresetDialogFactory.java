/*
 * Builds PresetDialog instances from its injected preset service and variable registry; each
 * create call returns a new dialog that shares these two objects.
 */
package de.lanteno.mediatool.naming;

import javax.inject.Inject;

import de.lanteno.mediatool.variables.VariableRegistry;

public class PresetDialogFactory {
    @Inject
    PresetService presetStore;
    
    @Inject
    VariableRegistry variableResolver;
    
    public PresetDialog create() {
        return new PresetDialog(presetStore, variableResolver);
    }
}
