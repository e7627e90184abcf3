package de.lanteno.inject.task;

import de.lanteno.inject.Application;
import de.lanteno.inject.Container;

import jakarta.inject.Inject;

/**
 * Runnable that gets the Container instance injected into a field.
 */
public abstract class InjectedTask implements Application, Runnable {

    /**
     * Filled by field injection after construction; getContainer returns null until then.
     */
    @Inject
    private Container container;

    @Override
    public Container getContainer() {
        return container;
    }
}
