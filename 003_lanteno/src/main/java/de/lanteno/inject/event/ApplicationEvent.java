/*
 * Event object that carries one Application reference, fixed at construction and returned as is by
 * its getter.
 */
package de.lanteno.inject.event;

import de.lanteno.inject.Application;

/**
 * Event carrying an Application instance.
 */
public class ApplicationEvent {

    private final Application application;

    public ApplicationEvent(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
