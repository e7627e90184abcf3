/*
 * Declares the completion queries shared by executions, tasks and task groups.
 */
package de.lanteno.scheduling;

public interface Completable {

    boolean isDone();

    boolean isCancelled();

}
