package de.lanteno.scheduling;

/**
 * Each successful tryAcquire should be matched by exactly one release.
 */
public interface Permit {
    boolean tryAcquire();

    void release();
}
