/*
 * Something whose state can be returned to its starting point.
 */
package de.lanteno.media.av.pipeline;

public interface Resettable {
    void reset();
}
