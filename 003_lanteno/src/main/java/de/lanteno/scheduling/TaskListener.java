package de.lanteno.scheduling;

/**
 * Callback for jobs being added to or removed from a holder.
 */
public interface TaskListener {
    void jobAdded(Job<?> job);

    void jobRemoved(Job<?> job);
}
