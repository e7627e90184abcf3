package de.lanteno.scheduling;

import java.util.ListIterator;
import java.util.concurrent.Future;

/**
 A convenient class for accessing and changing internal state of the task.
 Subtypes should limit access to the methods appropriate to their use.
 */
public interface Execution<V> extends Completable, ListIterator<Execution<V>>, Future<V> {

    /**
     * Besides its own state, an Execution is a Future for the result and a ListIterator over other
     * executions.
     */
    ExecutionState getState();

    @Override
    boolean isDone();

    @Override
    boolean isCancelled();

    boolean isWaiting();

    Task<V> getTask();

    Exception getException();

    boolean isRunning();

    boolean isPaused();

    boolean isCancelRequested();

    boolean isFailed();

    ExecutionTimes getTimes();

    String describe();

}
