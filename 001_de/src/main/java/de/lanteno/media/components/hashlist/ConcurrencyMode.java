package de.lanteno.media.components.hashlist;

/**
 * How offloading tasks share destinations: with DESTINATION_LOCKING each task holds the lock of its
 * destination's mount point while it copies; with NONE tasks run unlocked.
 */
public enum ConcurrencyMode {
    NONE, DESTINATION_LOCKING
}
