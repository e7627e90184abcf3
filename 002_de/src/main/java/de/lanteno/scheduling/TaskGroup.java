/*
 * Named, identifiable set of tasks with its own completion queries and group listeners.
 */
package de.lanteno.scheduling;

import de.lanteno.base.Named2;

public interface TaskGroup extends Named2, Identifiable, Completable {

    @Override
    boolean isDone();

    @Override
    boolean isCancelled();

    void addGroupListener(TaskGroupListener listener);

    boolean removeGroupListener(TaskGroupListener listener);

    GroupId getGroupId();

    Iterable<Task<?>> getTasks();

    @Override
    default Id getId() {
        return getGroupId();
    }
}
