/*
 * Builds a PresetEditor from the injected preset store, variable registry and preferences, so
 * callers need not inject those themselves.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class PresetEditorFactory
{
    @Inject FileNamingPresetService presetStore;
    @Inject VariableRegistry registry;
    @Inject CustomConfigLoader preferences;

    public PresetEditor createEditor()
    {
        return new PresetEditor(presetStore, registry, preferences);
    }
}
