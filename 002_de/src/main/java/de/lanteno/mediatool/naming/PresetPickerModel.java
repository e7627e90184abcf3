/*
 * Carries the inputs a preset picker is built from: the preset service, variable registry and app
 * storage passed in at construction, plus the context set and selected-preset property set
 * afterwards. Its field names match PresetPickerController's @Inject fields, and the provider is
 * typed on that controller and PresetSelector. Setters return this for chaining.
 */
package de.lanteno.mediatool.naming;

import de.lanteno.storage.AppStorage;
import de.lanteno.mediatool2.ComponentField;
import de.lanteno.mediatool2.InjectingProvider;
import de.lanteno.mediatool.variables.Context;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.util.Set;

import javafx.beans.property.Property;

public class PresetPickerModel extends InjectingProvider<PresetPickerController, PresetSelector> {
    @ComponentField private final PresetService presetService;

    @ComponentField private final VariableRegistry variables;

    @ComponentField private final AppStorage preferences;

    @ComponentField private Set<Context> contexts;

    @ComponentField private Property<NamingPreset> selectedPreset;

    /**
     * Package-private; PresetPickerModelFactory supplies the three services from its own injected
     * fields.
     */
    PresetPickerModel(
            PresetService presetService, VariableRegistry variables, AppStorage preferences) {
        super(PresetPickerController.class, PresetSelector.class);
        this.presetService = presetService;
        this.variables = variables;
        this.preferences = preferences;
    }

    public Set<Context> getContexts() {
        return contexts;
    }

    public PresetPickerModel setContexts(Set<Context> contexts) {
        this.contexts = contexts;
        return this;
    }

    public Property<NamingPreset> getSelectedPreset() {
        return selectedPreset;
    }

    public PresetPickerModel setSelectedPreset(Property<NamingPreset> selectedPreset) {
        this.selectedPreset = selectedPreset;
        return this;
    }

    public PresetService getPresetService() {
        return presetService;
    }

    public VariableRegistry getVariables() {
        return variables;
    }

    public AppStorage getPreferences() {
        return preferences;
    }
}
