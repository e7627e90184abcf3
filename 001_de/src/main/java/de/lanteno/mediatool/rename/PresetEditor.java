/*
 * Component provider that pairs PresetModel with PresetComboBox and holds the values that are
 * handed to the model through its @InjectedField fields. The preset store, variable registry and
 * preferences are fixed by the constructor, while the variable contexts and the selected-preset
 * property are set through setters that return this for chaining.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableRegistry;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.util.Set;

import javafx.beans.property.Property;

public class PresetEditor extends ComponentProvider<PresetModel, PresetComboBox>
{
    @InjectedField
    private final FileNamingPresetService presetStore;

    @InjectedField
    private final VariableRegistry registry;

    @InjectedField
    private final CustomConfigLoader preferences;

    /**
     * Stays null until setModes is called; PresetModel.run treats a null set as empty.
     */
    @InjectedField
    private Set<VariableContext> modes;

    /**
     * Stays null until setSelectedPreset is called; the model writes its chosen preset into this
     * property.
     */
    @InjectedField
    private Property<Preset> selectedPreset;

    PresetEditor(FileNamingPresetService presetStore, VariableRegistry registry, CustomConfigLoader preferences) {
        super(PresetModel.class, PresetComboBox.class);
        this.presetStore = presetStore;
        this.registry = registry;
        this.preferences = preferences;
    }

    public Set<VariableContext> getModes()
    {
        return modes;
    }

    public PresetEditor setSelectedPreset(Property<Preset> selectedPreset)
    {
        this.selectedPreset = selectedPreset;
        return this;
    }

    public PresetEditor setModes(Set<VariableContext> modes)
    {
        this.modes = modes;
        return this;
    }

    public Property<Preset> getSelectedPreset()
    {
        return selectedPreset;
    }

    public FileNamingPresetService getPresetStore()
    {
        return presetStore;
    }

    public VariableRegistry getRegistry()
    {
        return registry;
    }

    public CustomConfigLoader getPreferences()
    {
        return preferences;
    }
}
