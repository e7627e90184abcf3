/*
 * Marker for per-reader state that a read-size policy keeps between calls.
 */
package de.lanteno.readahead;

public interface ReadContext {
}
