/*
 * Slot-style limit; in BoundedLimit only a true tryAcquire needs a matching release.
 */
package de.lanteno.scheduling;

public interface ConcurrencyLimit {

    boolean tryAcquire();

    void release();

}
