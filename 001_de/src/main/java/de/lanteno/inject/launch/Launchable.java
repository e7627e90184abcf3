package de.lanteno.inject.launch;

import de.lanteno.app.Aggressiveness;
import de.lanteno.inject.Container2;

import javax.inject.Inject;

/**
 * A task that AppLauncher builds in a container and runs, such as a command-line command.
 */
public abstract class Launchable implements Aggressiveness, Runnable {

    @Inject
    private Container2 injector;

    @Override
    public Container2 getInjector() {
        return injector;
    }
}
