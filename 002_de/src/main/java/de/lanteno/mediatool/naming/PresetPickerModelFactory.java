/*
 * Builds PresetPickerModel instances from injected services. The registry held as variableCatalog
 * is passed in as the model's variables.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.storage.AppStorage;
import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class PresetPickerModelFactory {

    @Inject
    PresetService presetService;

    @Inject
    VariableRegistry variableCatalog;

    @Inject
    AppStorage preferences;

    public PresetPickerModel createPresetPickerModel(){
        return new PresetPickerModel(presetService, variableCatalog, preferences);
    }
}
