package de.lanteno.scheduling;

/**
 * Callback for tasks being added to or removed from a holder.
 */
public interface JobGroupListener {
    void jobAdded(Job<?> job);

    void jobRemoved(Job<?> job);
}
