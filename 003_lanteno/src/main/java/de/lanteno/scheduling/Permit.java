package de.lanteno.scheduling;

/**
 * Each successful tryAcquire should be matched by exactly one release. As a run Constraint,
 * acquire is tryAcquire.
 */
public interface Permit extends Constraint {
    boolean tryAcquire();

    @Override
    default boolean acquire() {
        return tryAcquire();
    }

    void release();
}
