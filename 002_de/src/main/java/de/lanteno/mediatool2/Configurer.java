package de.lanteno.mediatool2;

/**
 * Configures the view created for a component.
 */
public interface Configurer<V> {
    /**
     * Called by InjectingProvider.get once both the view and the component exist.
     */
    void configure(V view);
}
