/*
 * Injected factory that passes the shared config loader into a new AleDialogBuilder on each
 * create(), so every dialog starts from a fresh builder.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.media.components.config.CustomConfigLoader;

import javax.inject.Inject;

public class AleDialogFactory {

    private final CustomConfigLoader environment;

    @Inject
    public AleDialogFactory(CustomConfigLoader environment) {
        this.environment = environment;
    }

    public AleDialogBuilder create() {
        return new AleDialogBuilder(environment);
    }

}
