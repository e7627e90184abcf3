package de.lanteno.app;

import de.lanteno.inject.Container2;

/**
 * A class that AppLauncher starts: it is built by a container and can reach that container.
 */
public interface Aggressiveness {

    Container2 getInjector();
}
