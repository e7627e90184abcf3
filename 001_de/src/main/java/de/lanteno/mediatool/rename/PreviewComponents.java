/*
 * Holds four injected services and passes them, in constructor order, to a new
 * PresetPresenterBuilder on each create call. The three package-private fields can be read by
 * other classes in this package.
 */
package de.lanteno.mediatool.rename;

import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.variables.VariableRegistry;

import javax.inject.Inject;

public class PreviewComponents {

    @Inject
    PresetEditorFactory presets;
    @Inject
    VariableRegistry fileSource;
    @Inject
    Renamer outputOptions;
    @Inject
    private CustomConfigLoader mediaComponents;

    public PresetPresenterBuilder create() {
        return new PresetPresenterBuilder(presets,
                fileSource,
                outputOptions,
                mediaComponents);
    }
}
