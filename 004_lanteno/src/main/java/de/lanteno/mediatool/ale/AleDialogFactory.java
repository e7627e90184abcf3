package de.lanteno.mediatool.ale;

import de.lanteno.media.components.core.ComponentBuilder;

import javax.inject.Inject;

public class AleDialogFactory {

    private final ComponentBuilder environment;

    @Inject
    public AleDialogFactory(ComponentBuilder environment) {
        this.environment = environment;
    }

    /**
     * Each call returns a new builder that uses the injected environment.
     */
    public AleDialogBuilder create() {
        return new AleDialogBuilder(environment);
    }

}
