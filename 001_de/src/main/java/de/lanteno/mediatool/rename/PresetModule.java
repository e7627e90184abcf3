/*
 * Injected holder that creates a new PreviewDialogBuilder on each call, all sharing the injected
 * PreviewComponents.
 */
package de.lanteno.mediatool.rename;

import javax.inject.Inject;

public class PresetModule {
    @Inject
    private PreviewComponents dependencies;

    public PreviewDialogBuilder createBuilder() {
        return new PreviewDialogBuilder(dependencies);
    }
}
