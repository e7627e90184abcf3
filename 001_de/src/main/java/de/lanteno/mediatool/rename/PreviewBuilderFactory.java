/*
 * Injectable factory that returns a new PresetSelectionBuilder on each create call, all sharing
 * the one injected PreviewComponents.
 */
package de.lanteno.mediatool.rename;

import javax.inject.Inject;

public class PreviewBuilderFactory {

    private PreviewComponents dependencies;

    @Inject
    public PreviewBuilderFactory(PreviewComponents dependencies) {
        this.dependencies = dependencies;
    }

    public PresetSelectionBuilder create() {
        return new PresetSelectionBuilder(dependencies);
    }
}
