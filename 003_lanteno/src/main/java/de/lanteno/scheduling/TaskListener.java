package de.lanteno.scheduling;

/**
 * Callback for tasks being added to or removed from a holder.
 */
public interface TaskListener {
    void onTaskAdded(Task<?> task);

    void onTaskRemoved(Task<?> task);
}
